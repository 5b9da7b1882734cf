/*
 * Base launcher that maps command-line options to command names and passes the chosen command to
 * the subclass's execute. Options are registered first. run then takes the command from the first
 * argument, or falls back to the default commands, asking through MenuDialog when there are
 * several. dispatch either runs the command directly or shows a SplashFrame and queues the run on
 * the AWT event queue. runSafely turns any failure into an error report and exit status 1.
 */
package app.ui;

import java.awt.EventQueue;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import lib.util.Described;
import lib.util.PlatformUtil;

public abstract class CommandLineApp {
   private Described settings;
   /**
    * Commands offered when no option matches, in registration order; a single entry runs directly
    * and several go to a menu.
    */
   private ArrayList defaults = new ArrayList();
   /**
    * Commands that run behind a splash frame.
    */
   private Set windowed = new HashSet();
   /**
    * Maps each option string to its command; insertion order sets the order of the help listing.
    */
   private Map options = new LinkedHashMap();

   protected abstract void execute(String command, String[] args) throws IOException, SQLException;

   protected CommandLineApp(Described settings) {
      this.settings = settings;
   }

   protected void register(String option, String command) {
      this.registerOption(option, command, false, false);
   }

   protected void registerDefault(String option, String command, boolean isDefault) {
      this.registerOption(option, command, isDefault, isDefault);
   }

   protected void registerOption(String option, String command, boolean isDefault, boolean showSplash) {
      // put returns the previous command, so a repeated option fails even when it maps to the same
      // command, while one command may still sit under several options.
      if (this.options.put(option, command) != null) {
         throw new AssertionError("Clave repetida");
      } else {
         if (isDefault) {
            this.defaults.add(command);
         }

         if (showSplash) {
            this.windowed.add(command);
         }

      }
   }

   public void run(String[] args) {
      PlatformUtil.recordCallerAt(2);
      String command = null;
      if (args.length > 0) {
         // Help prints and ends the process. An unknown first argument leaves command null, and
         // the full argument list, that argument included, goes to the default command.
         if (!"-?".equals(args[0]) && !"-help".equals(args[0])) {
            command = (String)this.options.get(args[0]);
         } else {
            this.printHelp();
         }
      }

      // A recognised option is consumed; the remaining arguments go to the command
      if (command != null) {
         String[] rest = new String[args.length - 1];

         for(int i = 0; i < rest.length; ++i) {
            rest[i] = args[i + 1];
         }

         args = rest;
      }

      this.dispatch(command, args);
   }

   private void printHelp() {
      String helpOption = "-?, -help";
      System.out.println("PARAMETROS:\n");
      int width = helpOption.length();

      for(Object key : this.options.keySet()) {
         width = Math.max(width, ((String)key).length());
      }

      width += 2;
      // Options are right-aligned to the widest one plus 2: with "-?, -help" (9 characters) wider
      // than a longest option "-import" (7), the width is 11.
      System.out.printf("%" + width + "s : %s\n", helpOption, "Mostrar esta ayuda");
      HashSet printed = new HashSet();

      // Each command is listed once, under its first option
      for(Object item : this.options.entrySet()) {
         Map.Entry entry = (Map.Entry)item;
         String command = (String)entry.getValue();
         if (printed.add(command)) {
            System.out.printf("%" + width + "s : %s\n", entry.getKey(), command);
         }
      }

      System.exit(0);
   }

   private void dispatch(String command, final String[] args) {
      if (command == null) {
         int count = this.defaults.size();
         if (count == 1) {
            command = (String)this.defaults.get(0);
         } else {
            assert count > 1;

            // The menu lists the defaults in the order they were registered.
            String[] choices = (String[])this.defaults.toArray(new String[count]);
            MenuDialog menu = new MenuDialog(choices);
            command = menu.init();
            menu.dispose();
            if (command == null) {
               PlatformUtil.exitWithCode(0);
            }
         }
      }

      if (this.windowed.contains(command)) {
         final String selected = command;
         final SplashFrame splash = new SplashFrame(this.createAboutPanel(this.settings));
         splash.show();
         // The command runs later on the event dispatch thread, after events already queued, with
         // the splash still open.
         EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
               CommandLineApp.this.runSafely(selected, args, splash);
            }
         });
      } else {
         this.runSafely(command, args, (SplashFrame)null);
      }

   }

   /**
    * Any Throwable is reported and the process exits with status 1; the splash is disposed only
    * after a successful run.
    */
   private void runSafely(String command, String[] args, SplashFrame splash) {
      try {
         this.execute(command, args);
         if (splash != null) {
            splash.dispose();
         }
      } catch (Throwable error) {
         PlatformUtil.reportError(error);
         System.exit(1);
      }

   }

   protected TitledAboutPanel createAboutPanel(Described settings) {
      return new TitledAboutPanel(settings);
   }
}
