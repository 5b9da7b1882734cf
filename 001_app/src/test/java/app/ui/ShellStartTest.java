package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.sql.Connection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import apl.cont.call.DemoCompany;

/**
 * The version upgrade on start, and the party lookups the accounting program's forms name by
 * their table, on the demo company.
 */
class ShellStartTest {
  static FormTestApp app;

  @BeforeAll
  static void openCompany() throws Exception { app = FormTestApp.open(); }

  @AfterAll
  static void closeCompany() throws Exception { FormTestApp.close(app); }

  @Test
  void committedUpdateBacksUpEveryDatabaseAndClearsTheMarker() throws Exception {
    File dir = new File(AppLocation.getDirectory()).getAbsoluteFile();
    File tag = new File(dir, "update.txt");
    File backups = new File(dir, "backup");
    try (FileWriter w = new FileWriter(tag)) { w.write("VERSION=7.0.8\nCOMMIT=1\n"); }
    try {
      assertTrue(VersionUpgrade.hasCommitMarker());
      // At start nothing else is connected: the upgrades lock each database.
      app.connection.close();
      DemoCompany.company.close();
      DemoCompany.cont.close();
      app.setCredentials("DBA", "SQL");
      Connection cont = app.connect("CONT", "DBA", "SQL");
      // What AccountingApp.updateDatabaseVersion runs once the user accepts the update.
      VersionUpgrade.updateWith(app, cont, app.createUpdater(), app.createDataUpdater());
      assertTrue(new File(backups, "CONT.bd4").length() > 0);
      assertTrue(new File(backups, "CONT_" + DemoCompany.YEAR + "_1.bd4").length() > 0);
      assertFalse(VersionUpgrade.hasCommitMarker());
      assertTrue(new String(Files.readAllBytes(tag.toPath()), "ISO-8859-1").contains("VERSION=7.0.8"));
    } finally {
      DemoCompany.cont = app.connect("CONT", "DBA", "SQL");
      DemoCompany.company = app.connect("CONT_" + DemoCompany.YEAR + "_1", "DBA", "SQL");
      app.connection = app.connect("CONT_" + DemoCompany.YEAR + "_1", "DBA", "SQL");
      tag.delete();
      DemoCompany.deleteTree(backups);
    }
  }

  @Test
  void receiptFormLinksTheClientThroughTheClientsTable() throws Exception {
    // Used to stop with "DlgTablaBusqueda no registrada: CLIENTES".
    FormWindow w = app.openForm("RECIBOS");
    assertTrue(w.isVisible());
    LookupDialog clients = app.getSearchDialog("CLIENTES");
    // The foreign key on the client reads MONEDA and CUEBAN from this table.
    assertEquals("CLIENTES", clients.getKey());
    assertEquals("CLIENTES,CONTACTOS X", clients.getDescription());
  }
}
