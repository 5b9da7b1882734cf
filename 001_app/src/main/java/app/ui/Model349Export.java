/*
 * Writes the 349 declaration file from the rows returned by INF_IVA_349 as fixed 502-byte records.
 * Progress rows only update the status, and the totals row goes into the reserved first record.
 * execute binds the form's eleven values, saves the contact and phone into the session's VAT
 * parameters, then has writeAll open the file and writeRows stream the rows. The negativeWarning
 * flag, set while writing, triggers a warning after the file is complete.
 */
package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lombok.SneakyThrows;

class Model349Export extends DbTaskDialog
{
   private File output;
   private boolean negativeWarning;
   final Vat349Model context;

   Model349Export (Vat349Model c, File f)
   {
      super (c);
      context = c;
      output = f;
   }

   @Override
   @SneakyThrows
   public void execute ()
   {
      PreparedStatement ps = getConnection().prepareStatement
         ("CALL INF_IVA_349 (?,?,?,?,?,?,?,?,?,?,?)");
      // The parameters are bound in the same order as the procedure's eleven placeholders, so
      // inserting a value anywhere shifts every later one.
      byte col = 1;
      ps.setObject (col++, context.session.getCompanyName());
      ps.setObject (col++, context.session.getTaxId());
      ps.setObject (col++, context.year.get());
      ps.setObject (col++, context.period.get());
      ps.setObject (col++, context.bimonthly.get());
      ps.setObject (col++, context.supportType.get());
      ps.setObject (col++, context.declarationType.get());
      ps.setObject (col++, context.sequence.get());
      ps.setObject (col++, context.previousSequence.get());
      ps.setObject (col++, context.contact.get());
      ps.setObject (col++, context.phone.get());
      ResultSet rs = ps.executeQuery();
      IOException e = null;
      try
         {
            // Contact and phone are stored before writing starts, so they stay saved even if the
            // file write fails.
            context.session.getVatParams().setContact (context.contact.getStringValue());
            context.session.getVatParams().setPhone (((Integer) context.phone.get()).intValue());
            writeAll (rs);
         }
      catch (IOException ioe)
         {
            // The IOException is kept so the statement is closed first. It is then rethrown as an
            // SQLException with the same message and stack trace.
            e = ioe;
         }
      finally
         {
            ps.close();
         }
      if (e != null)
         {
            SQLException se = new SQLException (e.getMessage());
            se.setStackTrace (e.getStackTrace());
            throw se;
         }
      // Reached only after every record has been written without error.
      if (negativeWarning)
         {
            Dialogs.showMessage (context.getSession(), "Liquidaci\u00f3n IVA - Modelo 349",
                         "Algunos registros tienen importe negativo. "
                         + "Estos registros aparecer\u00e1n como err\u00f3neos en "
                         + "la aplicaci\u00f3n \u201cInformativas\u201d "
                         + "de la Agencia Tributaria y se deber\u00e1n corregir manualmente.",
                         "Aceptar", Dialogs.WARNING);
         }
   }

   private void writeAll (ResultSet rs) throws IOException, SQLException
   {
      RandomAccessFile raf = new RandomAccessFile (output, "rw");
      try
         {
            writeRows (rs, raf);
         }
      finally
         {
            raf.close();
         }
   }

   private void writeRows (ResultSet rs, RandomAccessFile raf) throws IOException, SQLException
   {
      // Each LINEA value plus CRLF must encode to exactly 502 bytes. Cp1252 is one byte per
      // character, so LINEA must be 500 characters.
      final int RECORD_LENGTH = 502;
      int lineNumber = 1;
      long ts = 0;
      boolean totalDone = false;
      // the first record is reserved for the totals line, written when the TOTAL row arrives
      raf.setLength (RECORD_LENGTH);
      // Detail records start at byte 502. setLength has already cut any older, longer file down to
      // a single record.
      raf.seek (RECORD_LENGTH);
      ByteArrayOutputStream baos = new ByteArrayOutputStream (RECORD_LENGTH);
      OutputStreamWriter writer = new OutputStreamWriter (baos, "Cp1252");
      while (rs.next())
         {
            assert !totalDone;
            // A null TOTAL marks a message row. It is shown as status and never written.
            Object value = (Boolean) rs.getObject ("TOTAL");
            if (value == null)
               {
                  setStatus (rs.getString ("LINEA"));
                  continue;
               }
            long now = System.currentTimeMillis();
            // Status updates are limited to one per 500 ms. A starting ts of 0 makes the first
            // data row always update.
            if ((now - ts) > 500)
               {
                  setStatus ("Escribiendo:   " + lineNumber);
                  ts = now;
               }
            value = (Integer) rs.getObject ("SIGNO");
            // A SIGNO of zero counts as negative too. Once set, the flag stays set.
            if (!negativeWarning && value != null && (Integer) value <= 0)
               negativeWarning = true;
            if (rs.getBoolean ("TOTAL"))
               {
                  totalDone = true;
                  // Example: three detail rows fill bytes 502 to 2007. The totals row then goes to
                  // byte 0, giving a 2008-byte file.
                  raf.seek (0);
               }
            writer.write (rs.getString ("LINEA"));
            writer.write ("\r\n");
            writer.flush();
            // The buffer holds exactly one record and is reset after each write.
            byte[] data = baos.toByteArray();
            assert data.length == RECORD_LENGTH;
            raf.write (data);
            baos.reset();
            lineNumber++;
         }
      // The totals row must be the last row, which the check at the top of the loop also enforces.
      assert totalDone;
      writer.close();
   }
}
