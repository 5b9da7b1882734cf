package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.DeflaterOutputStream;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Low-level PDF file writer: numbered objects with their byte offsets, then the catalog, the
 * cross-reference table and the trailer. With a key and a certificate the document gets a detached
 * CMS signature over the whole file except the signature's own hex contents.
 */
public class PdfStreamWriter
{
  /**
   * Room reserved for the DER signature, in bytes; written as twice as many hex digits.
   */
  private static final int SIGNATURE_SIZE = 16384;
  private static final String BYTE_RANGE_PLACEHOLDER = "[0 0000000000 0000000000 0000000000]";

  private final File file;
  private final PrivateKey key;
  private final X509Certificate certificate;
  /**
   * A signed document is kept in memory until the signature is in place.
   */
  private OutputStream out;
  private ByteArrayOutputStream signedBuffer;
  private long position;
  /**
   * Byte offset of object n at index n - 1.
   */
  private final ArrayList offsets = new ArrayList();
  private int pageCount;
  private long byteRangeOffset, contentsOffset;

  public PdfStreamWriter(File file, PrivateKey key, X509Certificate certificate)
  {
    this.file = file;
    this.key = key;
    this.certificate = certificate;

    try
    {
      if(isSigned())
      {
        out = signedBuffer = new ByteArrayOutputStream();
      }

      else
      {
        out = new java.io.BufferedOutputStream(new FileOutputStream(file));
      }

      print("%PDF-1.4\n");
      // binary marker comment, so transfer programs treat the file as binary
      write(new byte[] {'%', (byte)0xe2, (byte)0xe3, (byte)0xcf, (byte)0xd3, '\n'});
    }

    catch(IOException ex)
    {
      throw unchecked(ex);
    }
  }

  private boolean isSigned()
  {
    return key != null  &&  certificate != null;
  }

  private static RuntimeException unchecked(IOException ex)
  {
    RuntimeException e = new RuntimeException(ex.getMessage(), ex);
    e.setStackTrace(ex.getStackTrace());
    return e;
  }

  /**
   * Starts the next object and returns its number.
   */
  public int beginObject()
  {
    offsets.add(Long.valueOf(position));
    int id = offsets.size();
    print(id + " 0 obj\n");
    return id;
  }

  public void endObject()
  {
    print("endobj\n");
  }

  public void print(String s)
  {
    write(s.getBytes(StandardCharsets.ISO_8859_1));
  }

  public void write(byte[] data)
  {
    try
    {
      out.write(data);
      position += data.length;
    }

    catch(IOException ex)
    {
      throw unchecked(ex);
    }
  }

  /**
   * Counts the page; the first page carries the signature widget.
   */
  public void beginPage()
  {
    pageCount++;
  }

  /**
   * Writes the signature objects when signing, the catalog, the cross-reference table and the
   * trailer. Page objects are pagesId + 1 .. pagesId + page count.
   */
  public void finish(int pagesId)
  {
    String acroForm = "";

    if(isSigned())
    {
      int sigId = beginObject();
      print("<< /Type /Sig\n/Filter /Adobe.PPKLite\n/SubFilter /adbe.pkcs7.detached\n");
      print("/ByteRange ");
      byteRangeOffset = position;
      print(BYTE_RANGE_PLACEHOLDER + "\n");
      print("/Contents ");
      contentsOffset = position;
      StringBuilder zeros = new StringBuilder(SIGNATURE_SIZE * 2 + 2);
      zeros.append('<');
      for(int i = 0;  i < SIGNATURE_SIZE * 2;  i++)
      {
        zeros.append('0');
      }
      zeros.append('>');
      print(zeros.toString() + "\n");
      print("/M (D:" + new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date()) + ")\n");
      print(">>\n");
      endObject();

      int fieldId = beginObject();
      print("<< /Type /Annot\n/Subtype /Widget\n/FT /Sig\n/F 132\n/Rect [0 0 0 0]\n");
      print("/T (Firma1)\n/V " + sigId + " 0 R\n");
      if(pageCount > 0)
      {
        print("/P " + (pagesId + 1) + " 0 R\n");
      }
      print(">>\n");
      endObject();

      acroForm = "/AcroForm << /Fields [" + fieldId + " 0 R] /SigFlags 3 >>\n";
    }

    int catalogId = beginObject();
    print("<< /Type /Catalog\n/Pages " + pagesId + " 0 R\n" + acroForm + ">>\n");
    endObject();

    long xref = position;
    print("xref\n0 " + (offsets.size() + 1) + "\n");
    print("0000000000 65535 f \n");
    for(int i = 0;  i < offsets.size();  i++)
    {
      String offset = String.valueOf(offsets.get(i));
      print("0000000000".substring(offset.length()) + offset + " 00000 n \n");
    }
    print("trailer\n<< /Size " + (offsets.size() + 1) + "\n/Root " + catalogId + " 0 R\n>>\n");
    print("startxref\n" + xref + "\n%%EOF\n");
  }

  /**
   * Closes the file. A signed document is signed here and then written out.
   */
  public void close()
  {
    try
    {
      if(signedBuffer != null  &&  contentsOffset > 0)
      {
        byte[] pdf = signedBuffer.toByteArray();
        sign(pdf);
        try(OutputStream fileOut = new FileOutputStream(file))
        {
          fileOut.write(pdf);
        }
      }

      else
      {
        out.close();
      }
    }

    catch(IOException ex)
    {
      throw unchecked(ex);
    }
  }

  private void sign(byte[] pdf) throws IOException
  {
    // The signed ranges are everything before and after the hex string, delimiters included.
    int gapStart = (int)contentsOffset;
    int gapEnd = gapStart + SIGNATURE_SIZE * 2 + 2;
    String range = "[0 " + gapStart + " " + gapEnd + " " + (pdf.length - gapEnd) + "]";
    StringBuilder padded = new StringBuilder(range);
    while(padded.length() < BYTE_RANGE_PLACEHOLDER.length())
    {
      padded.append(' ');
    }
    byte[] rangeBytes = padded.toString().getBytes(StandardCharsets.ISO_8859_1);
    System.arraycopy(rangeBytes, 0, pdf, (int)byteRangeOffset, rangeBytes.length);

    byte[] signedData = new byte[gapStart + pdf.length - gapEnd];
    System.arraycopy(pdf, 0, signedData, 0, gapStart);
    System.arraycopy(pdf, gapEnd, signedData, gapStart, pdf.length - gapEnd);

    byte[] der;
    try
    {
      String algorithm = "SHA256with" + ("EC".equals(key.getAlgorithm()) ? "ECDSA" : key.getAlgorithm());
      ContentSigner signer = new JcaContentSignerBuilder(algorithm).build(key);
      CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
      generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build()).build(signer, certificate));
      generator.addCertificates(new JcaCertStore(Collections.singletonList(certificate)));
      der = generator.generate(new CMSProcessableByteArray(signedData), false).getEncoded();
    }

    catch(Exception ex)
    {
      throw new IOException("No se ha podido firmar el documento: " + ex.getMessage(), ex);
    }

    if(der.length > SIGNATURE_SIZE)
    {
      throw new IOException("La firma no cabe en el documento.");
    }

    char[] hex = "0123456789ABCDEF".toCharArray();
    for(int i = 0;  i < der.length;  i++)
    {
      pdf[gapStart + 1 + i * 2] = (byte)hex[(der[i] >> 4) & 0xf];
      pdf[gapStart + 2 + i * 2] = (byte)hex[der[i] & 0xf];
    }
  }

  /**
   * Writes a string's bytes into a content stream.
   */
  public static void write(DeflaterOutputStream stream, String s)
  {
    try
    {
      stream.write(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    catch(IOException ex)
    {
      throw unchecked(ex);
    }
  }
}
