/*
 * Serves and installs program updates shipped as gzipped Pack200 files. sendPack answers a peer's
 * request for a pack in the program directory. downloadUpdate receives this program's own pack,
 * unpacks it to "_update.jar" beside it and exits. The static block records the jar name,
 * directory and timestamp once, and a pack is available only when a jar name is known.
 * downloadUpdate and sendPackInfo share a lock on packBasePath, and downloadUpdate clears
 * packAvailable first, so one run attempts at most one update.
 */
package app.ui;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.jar.JarOutputStream;
import org.apache.commons.compress.java.util.jar.Pack200;
import java.util.zip.GZIPInputStream;

public class PackUpdater {

    private static final String programName;
    private static final long packStamp;
    private static final String packBasePath;
    private static boolean packAvailable;

    static {
        packAvailable = false;
        String basePath = "";
        long lastModified = 0L;
        programName = AppLocation.getJarName();
        
        if (programName != null) {
            basePath = AppLocation.getDirectory();
            lastModified = AppLocation.getLastModified();
            packAvailable = true;
        }
        packBasePath = basePath;
        packStamp = lastModified;
    }

    /**
     * Always writes tag 23, then either 0 for no pack or the pack's timestamp, length and content.
     * No pack is sent when it is missing, lies outside the directory, is less than 2000 ms newer
     * than the peer's stamp, or is this program's pack with exactly this program's stamp. Versions
     * above 10 send 12288-byte chunks, each framed by 27 and its length and acknowledged by the
     * peer, ending in 27 and -1; 30000 bytes go out as 12288, 12288 and 5424. Older versions get
     * unframed 1024-byte writes.
     */
    public static void sendPack(DataReader reader, DataWriter writer, int version) throws IOException {
        boolean isChunkedProtocol = version > 10;
        String packFileName = reader.readString();
        long clientStamp = reader.readLong();
        File packFile = new File(packBasePath + packFileName + ".pack.gz");
        long packLastModified = packFile.lastModified();
        
        writer.writeByte(23);
        
        boolean packNeeded = packFile.exists()
                && isInsidePackBase(packFile)
                && packLastModified - clientStamp >= 2000L
                && !(packFileName.equals(programName) && clientStamp == packStamp);
        
        if (!packNeeded) {
            writer.writeLong(0L);
            
        } else {
            FileInputStream inputStream = new FileInputStream(packFile);
            try {
                byte[] buffer = new byte[isChunkedProtocol ? 12288 : 1024];
                writer.writeLong(packLastModified);
                writer.writeLong(packFile.length());
                writer.flush();
            
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                
                    if (isChunkedProtocol) {
                        writer.writeByte(27);
                        writer.writeInt(bytesRead);
                    }
                    writer.writeRange(buffer, 0, bytesRead);
                    writer.flush();
                
                    if (isChunkedProtocol) {
                        awaitMarker(reader);
                    }
                }
            
                if (isChunkedProtocol) {
                    writer.writeByte(27);
                    writer.writeInt(-1);
                    writer.flush();
                }
            } finally {
                inputStream.close();
            }
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links, so a name pointing outside the directory is
     * refused. The appended separator stops base "/app" from matching "/appx/...". An empty base
     * means the current directory.
     */
    private static boolean isInsidePackBase(File file) throws IOException {
        String base = new File(packBasePath.isEmpty() ? "." : packBasePath).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return file.getCanonicalPath().startsWith(prefix);
    }

    /**
     * Skips 0 tags until a 27 arrives; any other tag throws.
     */
    static void awaitMarker(DataReader reader) throws IOException {
        int tag;
        while ((tag = reader.readTag()) != 27) {
            if (tag != 0) {
                throw new IOException("Dato inesperado: " + tag);
            }
        }
    }

    public static boolean isPackAvailable() {
        return packAvailable;
    }

    public static void sendPackInfo(DataWriter writer) {
        synchronized (packBasePath) {
            if (packAvailable) {
                writer.writeString(programName);
                writer.writeLong(packStamp);
            }
        }
    }

    /**
     * Reads the stamp sent by sendPack; 0 means no update and nothing follows. Otherwise the size
     * follows and the content arrives through UpdateInputStream in the chunked format. The jar
     * takes the pack's timestamp, then the process exits.
     */
    public static void downloadUpdate(DataReader reader, DataWriter writer) throws IOException {
        synchronized (packBasePath) {
            if (packAvailable) {
                // Cleared before anything is read, so even a failed download is not retried in
                // this run, and sendPackInfo stops writing.
                packAvailable = false;
                long updateStamp = reader.readLong();
                
                if (updateStamp != 0L) {
                    File packFile = new File(packBasePath + programName + ".pack.gz");
                    File jarFile = new File(packBasePath + programName + "_update.jar");
                    
                    long packFileSize = reader.readLong();
                    UpdateInputStream updateStream = new UpdateInputStream(reader, writer);
                    
                    downloadTo(packFileSize, updateStream, packFile);
                    unpackJar(packFile, jarFile);
                    jarFile.setLastModified(updateStamp);
                    notifyRestartAndExit();
                }
            }
        }
    }

    /**
     * Fails when the total received differs from the announced size in either direction. Progress
     * prints at most about once a second, and the finally block prints the full size even after a
     * failure.
     */
    private static void downloadTo(long packSize, UpdateInputStream updateStream, File packFile) throws IOException {
        long remainingBytes = packSize;
        long lastProgressUpdate = System.currentTimeMillis();
        byte[] buffer = new byte[12288];
        FileOutputStream outputStream = new FileOutputStream(packFile);
        
        try {
            int bytesRead;
            while ((bytesRead = updateStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
                remainingBytes -= bytesRead;
                long currentTime = System.currentTimeMillis();
                
                if (currentTime - lastProgressUpdate > 1000L) {
                    lastProgressUpdate = currentTime;
                    printProgress(packSize - remainingBytes);
                }
            }

            if (remainingBytes != 0L) {
                throw new IOException("No se ha obtenido la actualización.");
            }
        } finally {
            outputStream.close();
            printProgress(packSize);
        }
    }

    private static void printProgress(long bytesDownloaded) {
        // Integer division truncates: 30000 bytes prints 29 K.
        long kilobytesDownloaded = bytesDownloaded / 1024L;
        System.out.println("Descargando Actualización: " + kilobytesDownloaded + " K");
    }

    private static void unpackJar(File packFile, File jarFile) throws IOException {
        // The unpacker gets the .pack file: given the GZIPInputStream it rereads the .pack.gz under
        // it, and a .pack that the packer gzipped comes out as an empty jar. It gets it as a stream
        // that is no File, FileInputStream or FilterInputStream, whose fields it would read by
        // reflection (closed to a client started without --add-opens java.base/java.io).
        File unzippedFile = new File(packBasePath + programName + ".pack");
        InputStream inputStream = new FileInputStream(packFile);
        try {
            // If the GZIP header is invalid, this constructor throws while inputStream still holds
            // the file stream, so the finally block closes it.
            inputStream = new GZIPInputStream(new BufferedInputStream(inputStream));
            Files.copy(inputStream, unzippedFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            inputStream.close();
        }
        JarOutputStream outputStream = new JarOutputStream(new BufferedOutputStream(new FileOutputStream(jarFile)));
        try {
            System.out.println("Desempaquetando...");
            inputStream = Files.newInputStream(unzippedFile.toPath());
            try {
                Pack200.newUnpacker().unpack(inputStream, outputStream);
            } finally {
                inputStream.close();
            }
            // Reached only after a successful unpack. On failure both files remain, and
            // REPLACE_EXISTING lets a later attempt overwrite the .pack.
            packFile.delete();
            unzippedFile.delete();
        } finally {
            outputStream.close();
        }
    }

    /**
     * Exits with status 0 once the dialog returns, or with -1 if showing it throws.
     */
    private static void notifyRestartAndExit() {
        try {
            Dialogs.showMessage(null,
                    "Actualización",
                    "Se ha descargado una actualización del programa.\n\nVuelva a ejecutar el programa para completar el proceso.",
                    "Aceptar", Dialogs.INFORMATION);
            System.exit(0);
        } catch (Exception ignored) {
            System.exit(-1);
        }
    }

}
