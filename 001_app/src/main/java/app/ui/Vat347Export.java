package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Clase que exporta datos del vat347 a un archivo
 */
class Vat347Export extends DbTaskDialog
{
   final Vat347Model model;
   private File file;

   /** 
    * Constructor que establece el model y el archivo.
    */
   Vat347Export(Vat347Model model, File file)
   {
      super(model);
      this.model = model;
      this.file = file;
   }

   /**
    * Ejecuta el proceso de exportacion de datos.
    */
   @Override
   public void execute()
   {
      try
      {
    	  // Construimos un PrepareStatement indicando el procedimiento almacenado
         PreparedStatement ps = getConnection().prepareStatement("CALL INF_IVA_347 (?,?,?,?,?,?,?,?,?,?,?)");
         try
         {

            // Binding is by position. Cash basis follows the previous sequence and the exclude flag
            // comes last, so the order must match INF_IVA_347.
            int i = 1;

            // Pasamos los argumentos del procedimiento
            ps.setObject(i++,model.session.getCompanyName());
            ps.setObject(i++,model.session.getTaxId());
            ps.setObject(i++,model.year.get());
            ps.setObject(i++,model.supportType.get());
            ps.setObject(i++,model.declarationType.get());
            ps.setObject(i++,model.sequence.get());
            ps.setObject(i++,model.previousSequence.get());
            ps.setObject(i++,model.cashBasis.get());
            ps.setObject(i++,model.contact.get());
            ps.setObject(i++,model.phone.get());
            ps.setObject(i++,model.excludeNote.get());
         
            // Obtenemos el resultado de la ejecucion del procedimiento
            ResultSet rs = ps.executeQuery();

            // Guardamos los parametros utilizados
            model.session.getVatParams().setContact(model.contact.getStringValue());
            // Contact and phone are stored once the query has run, even if writing the file then
            // fails.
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
            // Cerramos el prepareStatement
            ps.close();
         }
      } 
      catch (SQLException e) 
      {
    	  // rethrow lets the checked SQLException leave execute() unwrapped and undeclared.
    	  throw rethrow(e);
      }                        
   }
   
   /**
    * Metodo que abre el archivo, escribe las filas y lo cierra.
    */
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
    * Metodo que escribe los resulset en un archivo.
    */
   private void writeRows(ResultSet rs, RandomAccessFile file) throws IOException, SQLException
   {
      long last = 0;
      int count = 1;
      boolean total = false;
      final int LENGTH = 502;

      // Reserving the first record also truncates any longer existing file.
      file.setLength(LENGTH);
      file.seek(LENGTH);

      ByteArrayOutputStream bytes = new ByteArrayOutputStream(LENGTH);
      OutputStreamWriter writer = new OutputStreamWriter(bytes, "Cp1252");
      
      while (rs.next())
      {
    	 assert !total;

    	 // Fila sin TOTAL: su LINEA se muestra como estado y no se escribe
    	 if ((Boolean) rs.getObject("TOTAL") == null)
    	 {
    		setStatus(rs.getString("LINEA"));
    		continue;
    	 }
    	 
    	 // Rows with a null TOTAL skip this point, so they neither advance count nor reset the
    	 // status timer.
    	 long m = System.currentTimeMillis();
         if (m - last > 500)
         {
        	 setStatus("Escribiendo:   " + count);
             last = m;
         }
         
         // A false TOTAL marks a detail row. Only the final true row is written at offset 0.
         total = rs.getBoolean("TOTAL");

         if (total)
            file.seek(0);

         writer.write(rs.getString("LINEA"));
         writer.write("\r\n");
         writer.flush();

         byte[] byteAr = bytes.toByteArray();
         assert byteAr.length == LENGTH;
            
         file.write(byteAr);
         // The buffer is reused, so each record must start empty.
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
