/*
 * Single change listener that BoundCheckBox registers for its non-java listeners; it forwards an
 * event only when the selected state differs from the last one forwarded.
 */
package app.ui;

import java.util.ArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class CheckBoxChangeForwarder implements ChangeListener
{
 final BoundCheckBox owner;

 CheckBoxChangeForwarder(BoundCheckBox _owner)
  {
   owner = _owner;
  }

 public void stateChanged(ChangeEvent event)
  {
   boolean state = owner.isSelected();

   if (owner.lastState != state)
    {
     owner.lastState = state;

     for (ChangeListener cl : (ArrayList<ChangeListener>) owner.externalListeners)
         cl.stateChanged(event);
    }
  }
}
