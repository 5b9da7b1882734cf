/*
 * Verifier on the card's start date that decides whether accumulated amortization may be typed. It
 * allows it only for a new card whose start date is before the company date at index 0 and whose
 * planned end date is not before that date. It always accepts the input.
 */
package app.ui;

import lib.util.Holder;
import lib.util.XDate;

class ClosedAmortToggle extends FieldVerifier {

    final AmortFichaPanel fichaPanel;

    ClosedAmortToggle(AmortFichaPanel panel) {
        this.fichaPanel = panel;
    }

    @Override
    public boolean verifyInput() {
        XDate firstDate = this.fichaPanel.owner.company.getDate(0);
        XDate startDate = this.fichaPanel.startDate.getDate();
        // A null planned end date counts as not ending before the company date.
        boolean endsBefore = this.fichaPanel.plannedEndDate.getDate() != null && this.fichaPanel.plannedEndDate.getDate().compareTo(firstDate) < 0;
        // accumulated amortization can only be entered for new records started before the first date
        boolean editable = this.fichaPanel.isNewRecord() && startDate != null && startDate.compareTo(firstDate) < 0 && !endsBefore;
        this.fichaPanel.setComponentEnabled(this.fichaPanel.accumulated, editable);
        if (editable) {
            UiHelper.requestFocusLater(this.fichaPanel.accumulated);
        } else {
            // When not editable, a new card takes the pending value into accumulated and focus
            // returns to the type field.
            if (this.fichaPanel.isNewRecord())
                this.fichaPanel.applyPendingValue((Holder) this.fichaPanel.accumulated);

            UiHelper.requestFocusLater(this.fichaPanel.owner.typeField);
        }

        return true;
    }
}
