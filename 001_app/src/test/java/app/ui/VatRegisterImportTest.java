package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A file of one field per line, as IVA > Importación reads it, becomes an issued and a
 * received invoice with their entries.
 */
class VatRegisterImportTest {
  static FormTestApp app;

  @BeforeAll
  static void openCompany() throws Exception { app = FormTestApp.open(); }

  @AfterAll
  static void closeCompany() throws Exception { FormTestApp.close(app); }

  /** Series, number, date, contact type and code, document date and number, 3x6 rate amounts, six more amounts, S/N twice, account, rectified, reason, remark. */
  static List<String> record(String serie, String type, String date, String base, String tax, String account) {
    List<String> f = new ArrayList<>(Arrays.asList(serie, "", date, type, "1", date, serie + "-9", base, "21", tax));
    for (int i = 0; i < 21; i++) f.add("0");
    f.addAll(Arrays.asList("S", "S", account, "", "", "Importado"));
    return f;
  }

  @Test
  void importedFileBecomesInvoicesWithEntries() throws Exception {
    File file = File.createTempFile("iva", ".txt");
    List<String> lines = record("V", "C", "10-04-" + FormTestApp.YEAR, "150", "31,50", "7000000000");
    lines.addAll(record("C", "P", "12-04-" + FormTestApp.YEAR, "80", "16,80", "6000000000"));
    Files.write(file.toPath(), lines);
    FormTestApp.await(() -> new ContactImporter(new VatRegisterImportWindow(app, app.dataModel), file.getPath(), false, false));
    assertEquals("[V 1 V-9 1]", VatTablesFormTest.query(app, "SELECT SERIE,NUMERO,DOCUMENTO,ASIENTO FROM IVAREP"));
    assertEquals("[C 1 C-9 2]", VatTablesFormTest.query(app, "SELECT SERIE,NUMERO,DOCUMENTO,ASIENTO FROM IVASOP"));
    file.delete();
  }
}
