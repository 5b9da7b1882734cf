/*
 * The holder's set() drives whether the VAT rows of a register form are enabled. An exempt flag
 * forces the value to false, and a change of state toggles all three rows, with clearing and a
 * single recalculation when they are disabled.
 */
package app.ui;

import javax.swing.JComponent;

import lib.util.SimpleHolder;

// Enables or disables the three VAT rows together; when they are disabled
// their columns are cleared and the totals recalculated.

class VatToggleListener extends SimpleHolder
{
    final VatRegisterForm owner;

    VatToggleListener(VatRegisterForm owner)
    {
	this.owner = owner;
    }

    @Override public void set(Object obj)
    {
	Boolean exempt = (Boolean) owner.exemptHolder.get();
	// While the owner's exempt holder is TRUE, false is stored whatever value was passed in.
	if (exempt != null && exempt.booleanValue())
	    obj = Boolean.FALSE;
	super.set(obj);
	// A null value is stored but changes nothing on screen.
	if (obj == null)
	    return;
	boolean enabled = ((Boolean) obj).booleanValue();
	// The first percentage field stands for the current state of all rows, so setting the same
	// state again does nothing.
	if (enabled != owner.ivaPercent1.isEnabled()) {
	    Row record = owner.getRecord();
	    for (int i = 1; i <= 3; i++) {
		owner.setComponentEnabled((JComponent)
					  record.holderOf("IVABIM" + i),
					  enabled);
		owner.setComponentEnabled((JComponent)
					  record.holderOf("IVAPOR" + i),
					  enabled);
		owner.setComponentEnabled((JComponent)
					  record.holderOf("IVAIMP" + i),
					  enabled);
		if (!enabled) {
		    record.setValueByName("IVABIM" + i, null);
		    record.setValueByName("IVAPOR" + i, null);
		    record.setValueByName("IVAIMP" + i, null);
		}
	    }
	    // Totals are recalculated once, after all three rows have been cleared.
	    if (!enabled)
		owner.recalcTotals();
	}
    }
}
