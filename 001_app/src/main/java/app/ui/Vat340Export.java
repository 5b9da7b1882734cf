/*
 * Runs the INF_IVA_340 stored procedure with the values of the 340 form and writes the rows it
 * returns to a fixed-width text file. execute binds the parameters, saves the contact and phone
 * back into the VAT parameters and hands the result set to writeFile. writeFile opens the file and
 * passes it to writeRows. Each row becomes one 502-byte Cp1252 record, and the TOTAL row lands at
 * the start of the file. SQL errors, including converted I/O errors, leave execute unchecked
 * through rethrow.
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

class Vat340Export extends DbTaskDialog
{
   final Vat340Model model;
   private File file;

   Vat340Export(Vat340Model model, File file)
   {
      super(model);
      this.model = model;
      this.file = file;
   }

   @Override
   public void execute()
   {
      try
      {
         PreparedStatement ps = getConnection().prepareStatement("CALL INF_IVA_340 (?,?,?,?,?,?,?,?,?,?,?)");
         try
         {

            int i = 1;
         
            // The order of these binds must match the procedure's eleven placeholders; i moves on
            // after each call, so inserting a field shifts every later parameter.
            ps.setObject(i++,model.session.getCompanyName());
            ps.setObject(i++,model.session.getTaxId());         
            ps.setObject(i++,model.year.get());
            ps.setObject(i++,model.quarter.get());
            ps.setObject(i++,model.month.get());
            ps.setObject(i++,model.supportType.get());
            ps.setObject(i++,model.declarationType.get());
            ps.setObject(i++,model.sequence.get());
            ps.setObject(i++,model.previousSequence.get());
            ps.setObject(i++,model.contact.get());
            ps.setObject(i++,model.phone.get());
         
            ResultSet rs = ps.executeQuery();

            // Guarda el contacto y el teléfono utilizados
            model.session.getVatParams().setContact(model.contact.getStringValue());
            model.session.getVatParams().setPhone((Integer) model.phone.get());
         
    	     // An IOException is rethrown as an SQLException with the same message and stack trace;
    	     // the finally below closes the statement.
    	     IOException ioe = null;
             try
             {        	  
                 writeFile(rs);
             } catch (IOException e)
             {
                 ioe = e;
             }

             // Si se ha capturado una excepcion al exportar el informe
             if (ioe != null)
             {
                 SQLException sqle = new SQLException(ioe.getMessage());
                 sqle.setStackTrace(ioe.getStackTrace());
                 throw sqle;
             }
         }
         finally
         {
            // Closing the statement also closes its result set.
            ps.close();
         }    	  
      } 
      catch (SQLException e) 
      {
    	  // rethrow lets the checked SQLException escape execute, which declares none, without
    	  // wrapping it.
    	  throw rethrow(e);
      }                        
   }
   
   private void writeFile(ResultSet rs) throws IOException, SQLException 
   {
       RandomAccessFile file = new RandomAccessFile(this.file, "rw");    
        
       try 
       {
          writeRows(rs, file);
       } 
       finally 
       {
          file.close();
       }
   }

   /**
    * Detail rows are written from offset 502 onward, leaving the first record slot free; the TOTAL
    * row, which must be the last row, seeks back to 0 and fills that slot. With two details and a
    * total, bytes 502-1003 and 1004-1505 hold the details and bytes 0-501 hold the total.
    */
   private void writeRows(ResultSet rs, RandomAccessFile file) throws IOException, SQLException
   {
      long last = 0;
      int count = 1;
      boolean total = false;
      final int LENGTH = 502;

      // Setting the length also truncates any longer file left from an earlier export.
      file.setLength(LENGTH);
      file.seek(LENGTH);

      ByteArrayOutputStream bytes = new ByteArrayOutputStream(LENGTH);
      OutputStreamWriter writer = new OutputStreamWriter(bytes, "Cp1252");
        
      while (rs.next())
      {
    	 assert !total;

    	 // Status updates are limited to one every 500 ms.
    	 long m = System.currentTimeMillis();
         if (m - last > 500)
         {
        	 setStatus("Escribiendo:   " + count);
             last = m;
         }
         
         total = rs.getBoolean("TOTAL");

         if (total)
            file.seek(0);

         // Each LINEA plus CRLF must encode to exactly 502 bytes, which means 500 bytes of Cp1252
         // text; the asserts check this only when assertions are enabled.
         writer.write(rs.getString("LINEA"));
         writer.write("\r\n");
         writer.flush();

         byte[] byteAr = bytes.toByteArray();
         assert byteAr.length == LENGTH;
            
         file.write(byteAr);
         // Emptying the buffer makes the next toByteArray call return only the next record.
         bytes.reset();

         count++;
      }
       
      assert total;
      writer.close();
      
   }

   // Relanza la excepcion sin envolverla ni declararla
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
   {
      throw (T) thrown;
   }
}
