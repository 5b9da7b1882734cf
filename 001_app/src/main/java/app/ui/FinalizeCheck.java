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
        // Runs the form's full validation last. Its SQLException propagates unchanged.
        form.validateForm();
    }

}
