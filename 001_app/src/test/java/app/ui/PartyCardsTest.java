/*
 * Imports one customer, supplier, creditor, bank and representative (codes 91 to 95) before all
 * tests by writing one field per line to a temporary file and running ContactImportJob on it, then
 * checks the stored rows and the text of each party's card. cards builds a FichaListing on the
 * event thread, ticks its options and limits INICIO and FIN to one code, then text serializes
 * every page so a test can search it for strings. Every test shares one app and its connection,
 * and each insert made for a test is committed before a form or listing reads it.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static app.ui.PaymentMethodFormTest.type;

import java.io.File;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Imports a customer, supplier, creditor, bank and representative (91-95) from a file, as
 * Personal > Contactos > Importación does, and prints each one's card. Also
 * the import of asset cards, a logo read from a file and a contact with a repeated tax id.
 */
class PartyCardsTest {
  /**
   * Opened once in openCompany and closed in closeCompany; the imported parties 91 to 95 stay in
   * its database for every test.
   */
  static FormTestApp app;

  @BeforeAll
  static void openCompany() throws Exception {
    app = FormTestApp.open();
    importParties(new String[][] {{"C", "91", "4300000091", "1", "0", "1", "1", "5", "", "21000418450200051332"},
        {"P", "92", "4000000092", "1", "1", "1", "", "10", "0"}, {"A", "93", "4100000093", "1", "1", "1", "", "", "15"},
        {"B", "94", "5720000094", "21000418450200051332", "3000", "60"}, {"R", "95"}});
  }

  /**
   * Each party becomes 16 common lines: type, code, "Fiscal n", "Comercial n", street, postcode,
   * town, province, country, tax id "B000000"+code, phone "91000"+code and five empty lines. Its
   * own fields from index 2 onwards follow; a two-element row such as {"R","95"} adds none.
   */
  static void importParties(String[][] parties) throws Exception {
    List<String> lines = new ArrayList<>();
    for (String[] p : parties) {
      lines.addAll(Arrays.asList(p[0], p[1], "Fiscal " + p[1], "Comercial " + p[1], "Calle " + p[1], "28001", "Madrid",
          "Madrid", "España", "B000000" + p[1], "91000" + p[1], "", "", "", "", ""));
      lines.addAll(Arrays.asList(p).subList(2, p.length));
    }
    File file = File.createTempFile("contactos", ".txt");
    // ISO-8859-1 stores the ñ of España as a single byte.
    Files.write(file.toPath(), lines, java.nio.charset.StandardCharsets.ISO_8859_1);
    // The file is deleted only after await returns, since the job is given its path.
    FormTestApp.await(() -> new ContactImportJob(new ContactImportWindow(app, app.dataModel), file.getPath(), false));
    file.delete();
  }

  @AfterAll
  static void closeCompany() throws Exception { FormTestApp.close(app); }

  static String rows(String sql) throws Exception { return rows(app.getConnection(), sql); }

  /** The values of the rows, each followed by a space. */
  static String rows(java.sql.Connection c, String sql) throws Exception {
    // The column count is read again on each pass, and every value is trimmed, so fixed-width text
    // columns compare without padding; null prints as "null".
    ResultSet rs = c.createStatement().executeQuery(sql);
    String s = "";
    while (rs.next()) for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) s += String.valueOf(rs.getObject(i)).trim() + " ";
    return s;
  }

  @Test
  void importWritesEachPartyWithItsAccountAndBankAccount() throws Exception {
    String c = "";
    for (String t : new String[] {"C", "P", "A", "B", "R"})
      c += rows("SELECT TIPO,NOMBREF,CUENTA FROM CONTACTOS WHERE TIPO='" + t + "' AND CODIGO>90");
    // The types are queried in the array's order, so the string follows C, P, A, B, R; the
    // representative was imported with no account, hence null.
    assertEquals("C Fiscal 91 4300000091 P Fiscal 92 4000000092 A Fiscal 93 4100000093 B Fiscal 94 5720000094 R Fiscal 95 null ", c);
    // Customer 91's 20-digit account is stored split 4/4/2/10: 2100, 0418, 45, 0200051332.
    assertEquals("2100 0418 45 0200051332 ", rows("SELECT ENTIDAD,SUCURSAL,DCONTROL,CUENTA FROM CLICUBAN WHERE CLIENTE=91"));
    assertEquals("Fiscal 92 ", rows("SELECT NOMBRE FROM CUENTAS WHERE CODIGO='4000000092'"));
    // The bank's imported "3000" and "60" come back as the limit 3000.00 and 60 days.
    assertEquals("3000.00 60 ", rows("SELECT RLIMITE,RDIAS FROM BANCOS WHERE CODIGO=94"));
  }

  /** The text of the cards the report's filter prints for code alone. */
  static String cards(java.util.concurrent.Callable<FichaListing> make, int code, String... ticks) throws Exception {
    // A one-element array, since the lambda run on the event thread cannot assign a local
    // variable.
    FichaListing[] r = new FichaListing[1];
    FormTestApp.onEdt(() -> r[0] = make.call());
    Row options = r[0].getFrame().getBindings();
    for (String t : ticks) options.setValueByName(t, Boolean.TRUE);
    // Equal INICIO and FIN narrow the listing to that one code's card.
    options.setValueByName("INICIO", code);
    options.setValueByName("FIN", code);
    return text(r[0].createPage(AccountingReportsTest.A4, app.getConnection(), options));
  }

  /** The strings laid out on the pages. */
  static String text(PageSource source) throws Exception {
    java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
    java.io.ObjectOutputStream o = new java.io.ObjectOutputStream(b);
    // Starts at the source's current index and advances by one until pageAt returns null; every
    // frame writes itself into the one object stream.
    for (PageFrame f; (f = source.pageAt(source.getIndex())) != null; source.setIndex(source.getIndex() + 1))
      f.writeExternal(o);
    o.flush();
    // Decoded as UTF-8 so accented labels such as "Días Fijos Pago" can be found; the binary
    // framing around the strings only adds characters contains() skips over.
    return new String(b.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
  }

  @Test
  void bankWithoutAccountNumberIsImported() throws Exception {
    importParties(new String[][] {{"B", "89", "5720000089", "", "1000", "30"}});
    // An empty account number leaves ENTIDAD null while the limit 1000.00 and the 30 days are
    // still stored.
    assertEquals("null 1000.00 30 ", rows("SELECT ENTIDAD,RLIMITE,RDIAS FROM BANCOS WHERE CODIGO=89"), FormTestApp.dialogs());
  }

  @Test
  void customerCardsOfAClassificationPrintItAndTheirAccountsOnce() throws Exception {
    // Classification 7 is created and given to customer 91, then committed before the listing
    // queries it.
    app.getConnection().createStatement().executeUpdate("INSERT INTO TIPOSCLI (CODIGO,NOMBRE) VALUES (7,'Mayoristas')");
    app.getConnection().createStatement().executeUpdate("INSERT INTO CLITIPOS (CLIENTE,TIPO) VALUES (91,7)");
    app.getConnection().commit();
    String t = cards(() -> {
      ClientEconomicsForm f = new ClientEconomicsForm(app, app.dataModel);
      // The type code as typed in the classification grid.
      GridPanel g = (GridPanel) ((java.awt.BorderLayout) f.classifier.getLayout()).getLayoutComponent("Center");
      Row typed = g.createRow();
      typed.setValueByName("CODIGO", "7");
      g.setDataRows(new ArrayList<>(List.of(typed)));
      return f;
    }, 91, "CLASIFICACION", "CUENTAS");
    // Equal first and last positions mean the bank accounts heading is printed no more than once,
    // even with two options ticked.
    assertTrue(t.contains("Mayoristas") && t.indexOf("Cuentas Bancarias") == t.lastIndexOf("Cuentas Bancarias"), t);
  }

  @Test
  void customerCard() throws Exception {
    String t = cards(() -> new ClientEconomicsForm(app, app.dataModel), 91);
    // "Fiscal 92" must be absent, showing the 91 to 91 range kept the other parties out.
    assertTrue(t.contains("Fiscal 91") && t.contains("Calle 91") && !t.contains("Fiscal 92"), t);
  }

  @Test
  void supplierCard() throws Exception {
    String t = cards(() -> new SupplierFichaListing(app, app.dataModel), 92, "ECONOMICOS");
    // "10" is the field imported for supplier 92 in the seventh place of its own fields.
    assertTrue(t.contains("Fiscal 92") && t.contains("Días Fijos Pago") && t.contains("10"), t);
  }

  @Test
  void aTypeTypedInTheSupplierCardsFilterIsLookedUpByItsNumber() throws Exception {
    app.getConnection().createStatement().executeUpdate("INSERT INTO TIPOSPRO (CODIGO,NOMBRE) VALUES (6,'Importadores')");
    app.getConnection().commit();
    EditableGridCell[] c = new EditableGridCell[2];
    FormTestApp.onEdt(() -> {
      GridPanel g = (GridPanel) ((java.awt.BorderLayout) ((SupplierFichaListing) app.createReport("FichasProveedores"))
          .classifier.getLayout()).getLayoutComponent("Center");
      // Cell (0,0) holds the type code and (1,0) the name its lookup fills.
      c[0] = g.getVisibleCell(0, 0);
      c[1] = g.getVisibleCell(1, 0);
    });
    // The code as typed in the grid, then one with no type: found with its name, then refused.
    CodeTextField code = (CodeTextField) c[0].getComponent();
    String s = "";
    // "6" finds the type inserted above and fills its name; "66" is refused and leaves the name
    // null, giving "true Importadores false null ".
    for (String t : new String[] {"6", "66"}) {
      code.set(t);
      boolean[] ok = new boolean[1];
      // The value is set off the event thread, but the validators run on it.
      FormTestApp.onEdt(() -> ok[0] = code.runValidators(true));
      s += ok[0] + " " + c[1].get() + " ";
    }
    assertEquals("true Importadores false null ", s, FormTestApp.dialogs());
  }

  @Test
  void creditorCard() throws Exception {
    String t = cards(() -> new CreditorsReport(app, app.dataModel), 93, "ECONOMICOS");
    assertTrue(t.contains("Fiscal 93") && t.contains("Días Fijos Pago") && t.contains("15"), t);
  }

  @Test
  void representativeCard() throws Exception {
    String t = cards(() -> new RepresentanteFichaListing(app, app.dataModel), 95);
    // B00000095 is the tax id the import built as "B000000" + "95".
    assertTrue(t.contains("Fiscal 95") && t.contains("B00000095"), t);
  }

  @Test
  void bankCard() throws Exception {
    String t = cards(() -> new BankAccountsReport(app, app.dataModel), 94, "BANCARIOS");
    // The card prints customer-style 20-digit accounts grouped 4-4-2-10 with dashes.
    assertTrue(t.contains("Fiscal 94") && t.contains("2100-0418-45-0200051332"), t);
  }

  @Test
  void importedAssetCardsGetTheirPaddedAccounts() throws Exception {
    // The three ten-digit accounts exist before the import, which names them in their eight-digit
    // form.
    for (String a : new String[] {"2180000001", "2818000001", "6810000001"})
      app.getConnection().createStatement().executeUpdate("CALL CUENTASMOV_IMPORTAR ('" + a + "','Cuenta " + a + "')");
    app.getConnection().commit();
    List<String> lines = new ArrayList<>();
    for (String c : new String[] {"41", "42"})
      lines.addAll(Arrays.asList("2", c, "Torno " + c, "S", "01/01/" + FormTestApp.YEAR, "21800001", "28180001",
          "68100001", "0", "", "01/01/" + FormTestApp.YEAR, "1", c + "00,00", "0", "25", ""));
    File file = File.createTempFile("amortiz", ".txt");
    Files.write(file.toPath(), lines);
    FormTestApp.await(() -> new AmortizationImportWorker(new DbSession(app, app.dataModel), file.getPath(), false, false));
    file.delete();
    assertEquals("41 Torno 41 2180000001 42 Torno 42 2180000001 ",
        rows("SELECT CODIGO,NOMBRE,CUINMOV FROM AMORTIZ WHERE TIPO=2 AND CODIGO>40"), FormTestApp.dialogs());
  }

  @Test
  void logoIsReadFromItsFileAndSaved() throws Exception {
    File png = new File("logo43.png").getAbsoluteFile();
    // A 4 by 3 pixel image is enough to give a real PNG file whose byte length the saved logo must
    // match.
    javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 3, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
    FormWindow w = app.openForm("LOGOTIPOS");
    Row r = w.getCurrentTable().getRecord();
    type(r, "CODIGO", 3);
    // Enter on the code: not found, the form starts a new logo.
    FormTestApp.onEdt(() -> ((CodeTextField) r.holderOf("CODIGO")).runValidators(true));
    DocumentFormTest.choose(png);
    // Queued rather than run through onEdt, because the menu opens a file chooser that would block
    // the wait.
    java.awt.EventQueue.invokeLater(app.getToolBar().menu::doClick);
    // The toolbar's menu with no image yet: a file is chosen, its name taken and the logo saved.
    for (int i = 0; i < 50 && r.getValueByName("IMAGEN") == null; i++) Thread.sleep(200);
    FormTestApp.onEdt(() -> { });
    ResultSet rs = app.getConnection().createStatement().executeQuery("SELECT NOMBRE,IMAGEN FROM LOGOTIPOS WHERE CODIGO=3");
    assertTrue(rs.next(), FormTestApp.dialogs());
    assertEquals("logo43.png", rs.getString(1).trim());
    // Equal lengths show the whole file was stored, not a re-encoded image.
    assertEquals(png.length(), rs.getBytes(2).length);
    // That save ended the new record ("++"), as the toolbar's does, so Guardar cannot insert it again.
    assertEquals("Logotipos", w.getTitle().trim());
    png.delete();
  }

  @Test
  void aSecondContactWithTheSameTaxIdIsWarnedAfterItsSave() throws Exception {
    // The duplicate tax id is told once the save task has ended; told inside it, the message
    // cannot be closed until the wait window opens over it, and shows the whole time.
    FormWindow w = app.openForm("CONTACTOS");
    Row r = w.getCurrentTable().getRecord();
    // Codes 402 and 403 get the same DNICIF, so only the second save meets an existing tax id.
    for (int code = 402; code <= 403; code++) {
      type(r, "CODIGO", code);
      type(r, "NOMBREF", "Contacto " + code);
      type(r, "DNICIF", "12345678Z");
      FormTestApp.dialogs();
      FormTestApp.onEdt(app.getToolBar().save::doClick);
    }
    String told = FormTestApp.dialogs();
    // The count of pieces minus one counts how many times the warning text appears; exactly one is
    // expected.
    assertEquals(1, told.split("con el mismo NIF").length - 1, told);
    // The warning does not stop the save: contact 403 is stored with the repeated tax id.
    assertEquals("[12345678Z]", VatTablesFormTest.query(app, "SELECT DNICIF FROM CONTACTOS WHERE TIPO='X' AND CODIGO=403"));
    FormTestApp.onEdt(w::dispose);
  }
}
