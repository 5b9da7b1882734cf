/*
 * Focus-leave verifier shared by every KeyboardComboBox; it runs the field's validators unless
 * UiHelper.wasFocused reports the field, and always clears the focus record afterwards.
 */
package app.ui;

import javax.swing.InputVerifier;
import javax.swing.JComponent;

final class ComboInputVerifier extends InputVerifier
{
 public boolean verify(JComponent component)
  {
   try
    {
     KeyboardComboBox field = (KeyboardComboBox) component;
     return UiHelper.wasFocused(field) ? true : field.validateFocusLeave(false);
    }

   finally
    {
     UiHelper.clearFocusRecord();
    }
  }
}
