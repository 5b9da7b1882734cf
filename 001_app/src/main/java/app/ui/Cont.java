/*
 * Command-line entry point that turns a command label into a call to one application's main:
 * accounting, administration, updater, recovery tool or database server. The constructor binds
 * short names to the labels that execute compares.
 */
package app.ui;

import java.io.IOException;
import java.sql.SQLException;

import lib.sql.call.Almacenar;
import lib.sql.call.RECOVER;

public class Cont extends CommandLineApp {
    public static void main(String[] args) {
        new Cont().run(args);
    }

    private Cont() {
        super(new AppInfo());
        registerDefault("prog", "Contabilidad", true);
        register("cont", "Contabilidad");
        registerDefault("admin", "Administración", true);
        register("update", "Actualización");
        register("recover", "Recuperador");
        register("bd4", "Servidor");
    }

    @Override
    protected void execute(String command,String[] params) throws IOException,SQLException {
        // The two Almacenar tasks run before every dispatch, whichever command was chosen.
        printHelp();
        if ( command.equals("Contabilidad") )
            AccountingApp.main(params);
        else if ( command.equals("Administración") )
            AdminApplication.main(params);
        else if ( command.equals("Actualización") )
            UpdateLauncher.launch(params);
        else if ( command.equals("Recuperador") )
            RECOVER.main(params);
        else {
            // Any label not matched above reaches this branch. With assertions disabled, an
            // unexpected label still starts DbCommandLine.
            assert command.equals("Servidor");
            DbCommandLine.main(params);
        }
    }

    private void printHelp() {
        new Almacenar().run();
        new apl.cont.call.Almacenar().run();
    }

}
