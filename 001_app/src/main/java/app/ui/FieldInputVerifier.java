/*
 * Input verifier for CodeTextField that lets focus leave when UiHelper.wasFocused reports the
 * field, and otherwise runs its validators without moving focus; the focus record is always
 * cleared.
 */
package app.ui;

import javax.swing.InputVerifier;
import javax.swing.JComponent;

final class FieldInputVerifier extends InputVerifier
{

    @Override
	public boolean verify(JComponent jcomponent)
    {
        boolean valid = false;
        try
        {
            CodeTextField codetextfield = (CodeTextField)jcomponent;
            if(UiHelper.wasFocused(codetextfield))
                valid = true;
            else
                valid = codetextfield.runValidators(false);
        }
        finally
        {
            UiHelper.clearFocusRecord();
        }
        return valid;
    }
}
