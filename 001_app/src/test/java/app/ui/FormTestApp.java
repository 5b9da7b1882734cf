package app.ui;

import java.awt.EventQueue;
import java.sql.Connection;

import apl.cont.call.DemoCompany;

/**
 * The accounting program as its first start opens it (AccountingApp.main with no arguments): it
 * makes CONT and the demo company and opens its forms through AccountingApp's own factory; for the
 * form tests.
 */
class FormTestApp extends AccountingApp {
  static final int YEAR = DemoCompany.YEAR;
  static Connection cont;

  FormTestApp() {
    super(null, null, null, "CONT", "Contabilidad");
  }

  /** Opens a form as its menu entry does (runFormDefault), with errors thrown. */
  FormWindow openForm(String name) throws Exception {
    return openForm(this, name);
  }

  /** The same in another program (the administration program). */
  static FormWindow openForm(Application app, String name) throws Exception {
    FormWindow[] w = new FormWindow[1];
    onEdt(() -> { w[0] = app.getForm(name); w[0].query(null); });
    // The toolbar follows the frame once it is shown and activated (another form may hold it).
    for (int i = 0; i < 50 && !java.util.Arrays.asList(app.getToolBar().save.getActionListeners())
        .contains(w[0].getCurrentTable() == null ? null : w[0].getCurrentTable().getSaveListener()); i++) {
      Thread.sleep(100);
      onEdt(() -> { });
    }
    return w[0];
  }

  /** Starts the program on no databases: it creates CONT and the demo company and connects to it. */
  static FormTestApp open() throws Exception {
    close(null);
    DemoCompany.register();
    FormTestApp app = new FormTestApp();
    onEdt(() -> { });
    // The start's question (create the demo company) was answered "Sí".
    dialogs();
    DemoCompany.cont = cont = app.connect("CONT", "DBA", "SQL");
    DemoCompany.company = app.connect("CONT_" + YEAR + "_1", "DBA", "SQL");
    return app;
  }

  static void close(FormTestApp app) throws Exception {
    if (app != null) app.connection.close();
    DemoCompany.close();
    cont = null;
  }

  /** Runs r on the event thread and waits for the events it posts. */
  static void onEdt(ThrowingRunnable r) throws Exception {
    Exception[] e = new Exception[1];
    EventQueue.invokeAndWait(() -> {
      try { r.run(); } catch (Exception x) { e[0] = x; }
    });
    for (int i = 0; i < 3; i++) EventQueue.invokeAndWait(() -> { });
    if (e[0] != null) throw e[0];
  }

  /** Starts the task on the event thread and waits until its thread ends: it shares the connection. */
  static void await(java.util.concurrent.Callable<DbTaskDialog> start) throws Exception {
    DbTaskDialog[] t = new DbTaskDialog[1];
    onEdt(() -> t[0] = start.call());
    for (int i = 0; i < 300 && t[0].isRunning(); i++) Thread.sleep(100);
    onEdt(() -> { });
  }

  /** Text of the modal dialogs (error console, messages) closed since the last call. */
  static synchronized String dialogs() {
    String s = DIALOGS.toString();
    DIALOGS.setLength(0);
    return s;
  }

  static final StringBuilder DIALOGS = new StringBuilder();

  static {
    // Closes every modal dialog a step opens, keeping its text; search and change-key dialogs are
    // left to the tests that drive them.
    Thread t = new Thread(() -> {
      while (true) {
        try {
          Thread.sleep(100);
          for (java.awt.Window w : java.awt.Window.getWindows())
            if (w instanceof java.awt.Dialog && w.isShowing() && ((java.awt.Dialog) w).isModal()
                && !(w instanceof LookupDialog) && !(w instanceof ChangeKeyDialog) && !(w instanceof PreferencesDialog)
                && find((java.awt.Container) w, javax.swing.JFileChooser.class) == null) {
              synchronized (FormTestApp.class) { collect(w); }
              // A question is answered "Sí"; a message is closed.
              javax.swing.AbstractButton yes = find(w, "Sí");
              EventQueue.invokeLater(() -> { if (yes != null) yes.doClick(); else w.setVisible(false); });
            }
        } catch (Exception e) { }
      }
    });
    t.setDaemon(true);
    t.start();
  }

  static javax.swing.AbstractButton find(java.awt.Container c, String text) {
    for (java.awt.Component k : c.getComponents()) {
      if (k instanceof javax.swing.AbstractButton && text.equals(((javax.swing.AbstractButton) k).getText())) return (javax.swing.AbstractButton) k;
      if (k instanceof java.awt.Container) {
        javax.swing.AbstractButton b = find((java.awt.Container) k, text);
        if (b != null) return b;
      }
    }
    return null;
  }

  /** A file chooser is answered by the test that opens it. */
  static java.awt.Component find(java.awt.Container c, Class<?> type) {
    for (java.awt.Component k : c.getComponents()) {
      if (type.isInstance(k)) return k;
      if (k instanceof java.awt.Container && find((java.awt.Container) k, type) != null) return k;
    }
    return null;
  }

  static void collect(java.awt.Container c) {
    for (java.awt.Component k : c.getComponents()) {
      if (k instanceof javax.swing.text.JTextComponent) DIALOGS.append(((javax.swing.text.JTextComponent) k).getText()).append('\n');
      else if (k instanceof javax.swing.JLabel) DIALOGS.append(((javax.swing.JLabel) k).getText()).append('\n');
      if (k instanceof java.awt.Container) collect((java.awt.Container) k);
    }
  }

  interface ThrowingRunnable { void run() throws Exception; }
}
