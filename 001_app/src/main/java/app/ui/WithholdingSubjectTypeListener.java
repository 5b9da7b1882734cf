/*
 * Reacts to subject type changes on ReportParamForm, moving the tax type to IVAREP for clients and
 * to IVASOP for P or A.
 */
package app.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class WithholdingSubjectTypeListener implements ChangeListener {

    final ReportParamForm form;

    WithholdingSubjectTypeListener(ReportParamForm reportForm) {
        this.form = reportForm;
    }

    @Override
    public void stateChanged(ChangeEvent event) {
        String subjectType = (String) form.subjectTypeCombo.get();
        String taxType = (String) form.taxTypeCombo.get();
        if ("C".equals(subjectType)) {
            if (!"IVAREP".equals(taxType)) {
                form.taxTypeCombo.set((Object) "IVAREP");
            }
        } else if ("P".equals(subjectType) || "A".equals(subjectType)) {
            if (!"IVASOP".equals(taxType)) {
                form.taxTypeCombo.set((Object) "IVASOP");
            }
        } else {
            assert subjectType == null;
        }
        // Contacts are keyed on type and code, so the old code and name are always cleared rather
        // than checked under the new type; the code is enabled only while a type is chosen.
        form.subjectCode.setEnabled(subjectType != null);
        form.subjectCode.set((Object) null);
        form.subjectName.set((Object) null);
    }
}
