/*
 * Reacts to tax type changes on ReportParamForm, forcing the subject type and the retention fields
 * to fit the chosen tax type.
 */
package app.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class TaxTypeListener implements ChangeListener {

    final ReportParamForm form;

    TaxTypeListener(ReportParamForm reportForm) {
        this.form = reportForm;
    }

    @Override
    public void stateChanged(ChangeEvent event) {
        String subjectType = (String) form.subjectTypeCombo.get();
        String taxType = (String) form.taxTypeCombo.get();
        // IVAREP allows only clients: the subject type becomes C with its code and name cleared,
        // and the retention fields are disabled and emptied.
        if ("IVAREP".equals(taxType)) {
            if (!"C".equals(subjectType)) {
                form.subjectTypeCombo.set((Object) "C");
                form.subjectCode.set((Object) null);
                form.subjectName.set((Object) null);
            }
            form.retentionType.setEnabled(false);
            form.retentionType.set((Object) null);
            form.retentionName.set((Object) null);
        } else if ("IVASOP".equals(taxType)) {
            // IVASOP excludes clients, so a C subject type is cleared rather than replaced, and
            // retention becomes editable; any other value, null included, throws.
            if ("C".equals(subjectType)) {
                form.subjectTypeCombo.set((Object) null);
                form.subjectCode.set((Object) null);
                form.subjectName.set((Object) null);
            }
            form.retentionType.setEnabled(true);
        } else {
            throw new AssertionError();
        }
    }
}
