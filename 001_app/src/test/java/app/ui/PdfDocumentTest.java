/*
 * Builds a two-column account list page with a title, round-trips it through Java serialisation as
 * the page cache stores pages, and paints it through PdfDocument's Graphics2D pages into a file in
 * a temporary directory. Three tests then check the written bytes: the page count and, when
 * pdftotext is installed, the extracted text; a CMS signature verified over the byte range the
 * file declares; and, in the inflated content stream, that no save-state or image operator falls
 * inside a text object.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A list page built like the report pages (title block, column table), stored and read back as the
 * page cache does, then written through PdfDocument.
 */
class PdfDocumentTest
{
  @TempDir
  File dir;

  /**
   * Returns the deserialised copy, so every test paints exactly what the page cache would hand
   * back.
   */
  private static PageFrame listPage() throws Exception
  {
    PageFrame page = new PageFrame(new Rectangle(0, 0, 540, 760));
    TextBlock title = new TextBlock(page.getContext(), FontStyles.VAR_14, HAlign.CENTER);
    title.setValue("Plan de Cuentas");
    title.pack();
    page.addChild(title);

    ColumnTable table = new ColumnTable(new Dimension(540, 700), FontStyles.VAR_9);
    // Places the table directly under the title by taking the title's packed height as its top
    // offset.
    table.getBounds().y = title.getBounds().height;
    table.addColumn("CODIGO", "Código", 60);
    table.addSpacerAtEnd();
    table.addColumn("NOMBRE", "Nombre", -1);
    table.addColumn("SALDO", "Saldo", new DecimalFormatter(12, 2));
    // Header order is captured before fitWidth, then used for both underline calls so they cover
    // the same columns.
    ArrayList headers = table.getColumnOrder();
    table.fitWidth();
    table.underlineGroup(headers);
    table.setColumnValue("CODIGO", "430000");
    table.setColumnValue("NOMBRE", "Clientes (euros)");
    table.setColumnValue("SALDO", new BigDecimal("1234.56"));
    table.layoutAndUnderline(headers);
    page.addChild(table);

    // the page cache keeps pages serialised
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try(ObjectOutputStream out = new ObjectOutputStream(bytes))
    {
      out.writeObject(page);
    }
    try(ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())))
    {
      return (PageFrame)in.readObject();
    }
  }

  private static void export(PdfDocument document, PageFrame page)
  {
    Graphics2D g = document.newPage();
    Element.paintElement(RenderContext.create(), g, page);
    g.dispose();
  }

  @Test
  void listPageIsWrittenAsReadablePdf() throws Exception
  {
    File file = new File(dir, "lista.pdf");
    // The unsigned tests pass null for both the private key and the certificate.
    PdfDocument document = new PdfDocument(file, null, null);
    PageFrame page = listPage();
    // The same page is painted twice, which gives the two pages asserted by /Count 2 below.
    export(document, page);
    export(document, page);
    document.writeDocument();

    String pdf = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    assertTrue(pdf.startsWith("%PDF-1.4"));
    assertTrue(pdf.contains("/Count 2"));

    File text = new File(dir, "lista.txt");
    // The text checks run only where pdftotext is installed; otherwise only the header and page
    // count are checked.
    if(new File("/usr/bin/pdftotext").exists())
    {
      Process p = new ProcessBuilder("pdftotext", "-layout", file.getPath(), text.getPath()).redirectErrorStream(true).start();
      assertEquals(0, p.waitFor());
      String out = new String(Files.readAllBytes(text.toPath()), StandardCharsets.UTF_8);
      assertTrue(out.contains("Plan de Cuentas"), out);
      assertTrue(out.contains("Código"), out);
      // The amount 1234.56 must come out as 1.234,56, with a dot for thousands and a comma for
      // decimals; (?s) lets .* cross line breaks.
      assertTrue(out.matches("(?s).*430000\\s+Clientes \\(euros\\)\\s+1\\.234,56.*"), out);
    }
  }

  @Test
  void signedPdfCarriesValidSignatureOverByteRange() throws Exception
  {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair keys = generator.generateKeyPair();
    X500Name name = new X500Name("CN=Prueba");
    // Self-signed: issuer and subject share the same name, and the certificate is valid for
    // 86400000 ms, which is one day.
    X509CertificateHolder holder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L), name, keys.getPublic())
        .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate()));
    X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(holder);

    File file = new File(dir, "firmado.pdf");
    PdfDocument document = new PdfDocument(file, keys.getPrivate(), certificate);
    export(document, listPage());
    document.writeDocument();

    byte[] pdf = Files.readAllBytes(file.toPath());
    String text = new String(pdf, StandardCharsets.ISO_8859_1);
    // The byte range has the form [0 a b c]: bytes 0..a-1 and b..b+c-1 are signed, and the gap
    // between them holds the signature.
    Matcher m = Pattern.compile("/ByteRange \\[0 (\\d+) (\\d+) (\\d+)\\s*\\]").matcher(text);
    assertTrue(m.find());
    int gapStart = Integer.parseInt(m.group(1)), gapEnd = Integer.parseInt(m.group(2)), tail = Integer.parseInt(m.group(3));
    // The second segment must end exactly at the end of the file.
    assertEquals(pdf.length, gapEnd + tail);

    // Joins the two signed segments and leaves out the gap, giving the data the detached signature
    // covers.
    byte[] signed = new byte[gapStart + tail];
    System.arraycopy(pdf, 0, signed, 0, gapStart);
    System.arraycopy(pdf, gapEnd, signed, gapStart, tail);
    // Skips the gap's first and last byte, the < and > delimiters of the hex string, so only hex
    // digits remain.
    String hex = text.substring(gapStart + 1, gapEnd - 1);
    // The leading 01 stops BigInteger from dropping leading zero bytes or reading the value as
    // negative; copyOfRange then removes that extra byte again.
    byte[] padded = new BigInteger("01" + hex, 16).toByteArray();
    // the reserved room after the DER signature is zero padding
    byte[] der = new ASN1InputStream(java.util.Arrays.copyOfRange(padded, 1, padded.length)).readObject().getEncoded();
    // The signature is detached, so the signed bytes are supplied as the content to check.
    CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signed), der);
    SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
    // Verifies the signature with the certificate's public key, including the digest over the
    // signed bytes.
    assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));
  }

  @Test
  void textObjectIsClosedBeforeASubcontextOrAnImage() throws Exception
  {
    File file = new File(dir, "imagen.pdf");
    PdfDocument document = new PdfDocument(file, null, null);
    Graphics2D g = document.newPage();
    g.setFont(FontStyles.VAR_9.getFont());
    g.drawString("Logo", 0, 10);
    // Creating and disposing a sub-context between two drawString calls is where an open text
    // object would have to end first.
    g.create(0, 20, 50, 50).dispose();
    g.drawString("Logo", 0, 10);
    g.drawImage(new java.awt.image.BufferedImage(2, 2, java.awt.image.BufferedImage.TYPE_INT_RGB), 0, 20, null);
    g.dispose();
    document.writeDocument();

    String pdf = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    // the page content is the stream whose dictionary starts with its length
    int start = pdf.indexOf("stream\n", pdf.indexOf("<< /Length")) + 7;
    byte[] raw = pdf.substring(start, pdf.indexOf("\nendstream", start)).getBytes(StandardCharsets.ISO_8859_1);
    // The content stream is zlib-compressed, so it is inflated before its operators are read.
    String content = new String(new java.util.zip.InflaterInputStream(new ByteArrayInputStream(raw)).readAllBytes(), StandardCharsets.ISO_8859_1);
    assertTrue(content.contains("Tj"), content);
    // q and Do are not allowed inside a BT/ET text object
    boolean inText = false;
    for(String op : content.split("\n"))
    {
      // BT opens a text object and ET closes it; every other operator line is checked against the
      // current state.
      if(op.equals("BT") || op.equals("ET")) inText = op.equals("BT");
      else assertTrue(!inText || !(op.equals("q") || op.endsWith(" Do")), content);
    }
  }
}
