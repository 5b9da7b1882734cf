/*
 * Turns each .pack file in the directory named by the first argument into a .jar beside it, then
 * writes a gzip copy of the .pack with ".gz" appended and deletes the .pack. The class is both the
 * entry point and the filename filter that picks the .pack entries. Each file goes through unpack,
 * compress and delete in that order. Both outputs get the .pack file's modification time.
 */
package prg;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.jar.JarOutputStream;
import org.apache.commons.compress.java.util.jar.Pack200;
import java.util.zip.GZIPOutputStream;

public class Unpack implements FilenameFilter
    {
    public static void main (String[] argv) throws IOException
        {
        Pack200.Unpacker desempaquetador = Pack200.newUnpacker();
        for (File empaquetadoFile : new File(argv[0]).listFiles(new Unpack()))
            {
            desempaquetar(desempaquetador, empaquetadoFile);
            comprimirPack(empaquetadoFile);
            // Reached only when both steps return; an IOException from either ends the run and
            // leaves this .pack in place.
            empaquetadoFile.delete();
            }
        }


    @Override public boolean accept(File dir, String filename)
        {
        return filename.endsWith(".pack");
        }


    private static void desempaquetar(Pack200.Unpacker desempaquetador, File empaquetadoFile) throws IOException
        {
        long ultimaModificacion = empaquetadoFile.lastModified();
        String empaquetadoFileName = empaquetadoFile.getPath();
        // Replaces the last ".pack" with ".jar", so "lib/a.pack" becomes "lib/a.jar".
        String jarFileName = empaquetadoFileName.substring(0, empaquetadoFileName.lastIndexOf(".pack")) + ".jar";
        File jarFile = new File(jarFileName);
        JarOutputStream jarStream =
          new JarOutputStream(new BufferedOutputStream(new FileOutputStream(jarFile)));

        // The flag lets the finally block delete a half-written jar only when unpack threw, while
        // that exception still propagates.
        boolean desempaquetado = false;
        try
            {
            desempaquetador.unpack(empaquetadoFile, jarStream);
            desempaquetado = true;
            }
        finally
            {
            jarStream.close();
            if (!desempaquetado)
                jarFile.delete();
            }
        // Set after the stream is closed, since writing would change the time again.
        jarFile.setLastModified(ultimaModificacion);
        }


    private static void comprimirPack(File empaquetadoFile) throws IOException
        {
        long ultimaModificacion = empaquetadoFile.lastModified();
        File compressedFile     = new File(empaquetadoFile.getPath() + ".gz");
        // Now compress the file to gz format
        byte[] buffer = new byte[4096];
        InputStream entradaStream = new FileInputStream(empaquetadoFile);
        OutputStream salidStream = new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(compressedFile)));
        int cantLeida;
        while ((cantLeida = entradaStream.read(buffer)) != -1)
            salidStream.write(buffer, 0, cantLeida);
        entradaStream.close();
        // Closing writes the gzip trailer, so the timestamp is set after it.
        salidStream.close();
        compressedFile.setLastModified(ultimaModificacion);
        }
    }
