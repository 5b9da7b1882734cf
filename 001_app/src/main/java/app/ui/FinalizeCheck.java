package app.ui;

import java.sql.SQLException;

class FinalizeCheck extends BackgroundTask {
    final RealizationDialog form;

    FinalizeCheck(RealizationDialog f,MessageHandler page) {
        super(page);
        form = f;
    }

    @Override
    public void perform() throws SQLException {
        // Reruns the dialog's foreign-key lookups so the names match the codes just set. Its
        // SQLException propagates unchanged.
        form.runForeignKeys();
    }

}
