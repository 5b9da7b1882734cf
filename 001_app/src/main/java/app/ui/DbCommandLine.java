/*
 * Command-line entry point that picks a tool by its first argument, passes it the remaining
 * arguments and runs it. With no argument it starts the network server, and -? or -help prints the
 * parameter list and exits. Any other first argument, including an empty string, only prints an
 * error message.
 */
package app.ui;

import java.io.IOException;
import java.sql.SQLException;

import lib.util.PlatformUtil;

public class DbCommandLine {

  public static void main(String[] args) throws IOException, SQLException {
    PlatformUtil.recordCaller();

    // An empty args array leaves macro empty, which matches no tool name and so falls through to
    // the server branch below.
    String macro = "";
    if (args.length > 0) macro = args[0];

    if (macro.equals("-?") || macro.equals("-help")) {
      System.out.println("PARAMETROS:");
      System.out.println(" -? -help : Mostrar esta ayuda\n");
      System.out.println(" xls      : Consulta hacia archivo xls");
      System.out.println(" csvq     : Consulta hacia archivo csv");
      System.out.println(" csvu     : Actualizar tabla desde csv");
      System.out.println(" csvd     : Borrar en tabla desde csv\n");
      System.out.println(" backup   : Guardar copia de seguridad");
      System.out.println(" restore  : Restaurar copia de seguridad\n");
      System.out.println(" new      : Crear base de datos\n");
      System.out.println(" (ninguno): Servidor en el puerto bd4.port (4000)");
      System.exit(0);
    }

    if (macro.equals("xls")) {

      XlsxExporter.main(dropFirstArg(args));

    } else if (macro.equals("csvq")) {

      CsvExporter.main(dropFirstArg(args));

    } else if (macro.equals("csvu")) {

      CsvImporter.main(dropFirstArg(args));

    } else if (macro.equals("csvd")) {

      CsvRowDeleter.main(dropFirstArg(args));

    } else if (macro.equals("backup")) {

      DatabaseBackup.main(dropFirstArg(args));

    } else if (macro.equals("restore")) {

      BackupRestorer.main(dropFirstArg(args));

    } else if (macro.equals("new")) {

      DatabaseCreator.main(dropFirstArg(args));

    } else if (args.length == 0) {

      // Servidor: the network server on the port the setting bd4.port chooses (4000, the port
      // its clients assume by default); it runs until the process ends.
      new Server(Integer.getInteger("bd4.port", 4000));

    } else {

      System.out.println("BD4 monousuario.");
      System.out.println("El parámetro es erróneo.");

    }

  }

  /**
   * Returns args without its first element, e.g. {"csvu","t.csv"} gives {"t.csv"}. It is only
   * called after args[0] matched a tool name, so args always has at least one element here.
   */
  private static String[] dropFirstArg(String[] args) {
    String[] ret = new String[args.length - 1];
    for (int i = 0; i < ret.length; i++) ret[i] = args[i + 1];
    return ret;
  }

}
