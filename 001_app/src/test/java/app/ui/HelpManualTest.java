/*
 * Checks that manual pages resolve to resources under "/man/" by file name, that next and previous
 * walk the whole manual from its index and back, and that the accounting manual and the admin
 * policy allow or refuse window keys. Pages are fetched through pageUrl, which fails the test at
 * the first name with no file or the first file with no resource. HelpManual is passed wherever a
 * SecurityPolicy is taken.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Every page of the manuals can be opened the way HelpWindow opens it (name to file under
 * "/man/"), and previous/next walk the whole manual from the index.
 */
class HelpManualTest {

  static URL pageUrl(SecurityPolicy manual, String name) {
    // A page name maps to a file name; the null check's message is the name, so a failure shows
    // which page has no file.
    String file = manual.getFileName(name);
    assertNotNull(file, name);
    URL url = HelpWindow.class.getResource("/man/" + file);
    assertNotNull(url, file);
    return url;
  }

  @Test
  void nextWalksEveryPageAndPreviousWalksBack() throws Exception {
    HelpManual manual = new HelpManual();
    String page = manual.getIndexPage();
    int count = 1;
    // HelpWindow passes the path of the page shown, not its name.
    while (manual.getNextPage(pageUrl(manual, page).getPath()) != null) {
      page = manual.getNextPage(pageUrl(manual, page).getPath());
      count++;
    }
    // The walk must pass more than 180 pages, so an early null in the chain fails here.
    assertTrue(count > 180, "pages: " + count);
    // Stepping back count - 1 times from the last page must land on the index.
    for (int i = 1; i < count; i++)
      page = manual.getPreviousPage(pageUrl(manual, page).getPath());
    assertEquals("cont/index", page);
    assertNull(manual.getPreviousPage(page));
  }

  @Test
  void windowKeysFindTheirPagesAndTheAdminManualStartsAtAdministration() throws Exception {
    HelpManual manual = new HelpManual();
    assertTrue(manual.allows("Frm_CUENTAS"));
    assertFalse(manual.allows("Frm_NINGUNO"));
    // The header stream is decoded as ISO-8859-1, so the breadcrumb below is matched byte for
    // byte.
    String header = new String(manual.getHeaderStream(pageUrl(manual, "Frm_CUENTAS"), null)
        .readAllBytes(), StandardCharsets.ISO_8859_1);
    assertTrue(header.contains(">Cuentas</a> &gt; Mantenimiento"), header);

    SecurityPolicy admin = new DefaultSecurityPolicy();
    assertEquals("cont/administracion", admin.getIndexPage());
    pageUrl(admin, "administracion");
    assertTrue(admin.allows("Frm_SYSUSERS"));
    assertFalse(admin.allows("Frm_CUENTAS"));
  }
}
