/*
 * Background task that steps the field's controller through its data, and reloads the field only
 * when findForward reports success.
 */
package app.ui;

import java.io.PrintStream;
import java.sql.SQLException;

import lib.util.ValueEquality;

class PreviousRecordTask extends BackgroundTask {
    final BaseField owner;
    
    PreviousRecordTask(BaseField data, PrintStream out)
      {
        super(out);
        this.owner = data;
      }

    @Override
    public void perform() throws SQLException {
        // Passes whether the stored column value still equals the field's current value.
        final boolean e = ValueEquality.equalValues(owner.data.getValueByName(owner.name),
                              owner.current);
        if (owner.controller.findForward(owner.data, e)) owner.loadValue();
    }
}
