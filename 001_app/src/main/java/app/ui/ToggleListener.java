/*
 * Callback interface with two boolean notifications, onToggle and onState.
 */
package app.ui;

public interface ToggleListener {
   void onToggle(boolean value);

   void onState(boolean value);
}
