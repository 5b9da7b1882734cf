/*
 * Writes every file under the application directory into a zip archive on its own thread. It walks
 * subdirectories depth first and leaves out the names that this class rejects as a filename
 * filter. Entry names are file paths with the root prefix removed, and progress goes to the status
 * label at most about three times a second. Any failure is kept for getError instead of being
 * thrown. The finish callback runs in every case on this worker thread, so it must be set before
 * start() and is the place to read getError.
 */
package app.ui;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BackupZipper extends Thread implements FilenameFilter {
    private File zipFile;
    private SafeLabel statusLabel;
    private Runnable onFinished;
    private String rootPath;
    private ZipOutputStream zipStream;
    private Throwable error;
    /**
     * Starts at zero, so the first updateStatus call always passes the 333 ms check and the label
     * shows at once.
     */
    private long lastStatusTime;
    /**
     * One buffer is reused for every file, and only the worker thread touches it.
     */
    private byte[] buffer = new byte[4096];

    public BackupZipper(File zipFile, SafeLabel statusLabel) {        
        this.zipFile = zipFile;
        this.statusLabel = statusLabel;
        // "" (not started from a jar) means the working directory, which new File("") does not list.
        rootPath = AppLocation.getDirectory().isEmpty() ? "." + File.separator : AppLocation.getDirectory();
    }
    
    public void setOnFinished(Runnable onFinished) {
        this.onFinished = onFinished;
    }

    @Override
    public void run() {
        try {
            openZip();
            try {
                zipDirectory(new File(rootPath));
            } finally {
                // Closing here even after a failure finishes the zip's central directory and
                // releases the output file before the outer handler records the error.
                zipStream.close();
            }
        } catch (Throwable t) {
            error = t;
        } finally {
            if (onFinished != null) {
                onFinished.run();
            }
        }
    }
    
    public Throwable getError() {
        return error;
    }

    private void openZip() throws FileNotFoundException {
        updateStatus("");
        zipStream = new ZipOutputStream(
                new BufferedOutputStream(new FileOutputStream(zipFile)));        
    }

    @Override
    public boolean accept(File dir, String name) {
        // Lower-casing makes the exclusions case-insensitive. Directories pass through this filter
        // too, so a folder ending in .i is skipped with all its contents.
        name = name.toLowerCase();
        return !name.endsWith(".i") &&
                !name.equals("bd4.ok") &&
                !name.equals("bd4.lock");
    }

    private void zipDirectory(File dir) throws IOException {
        updateStatus(dir.getPath());
        assert dir.isDirectory();
        for (File file : dir.listFiles(this)) {
            if (file.isDirectory()) {
                zipDirectory(file);
            } else {
                addFileEntry(file);
            }
        }
    }
    
    private void addFileEntry(File file) throws IOException {
        String path = file.getPath();
        assert path.startsWith(rootPath);

        // If rootPath were "/opt/app/" and the file "/opt/app/data/a.db", the entry name would be
        // "data/a.db".
        String entryName = path.substring(rootPath.length());
        updateStatus(entryName);

        ZipEntry entry = new ZipEntry(entryName);
        entry.setTime(file.lastModified());
        zipStream.putNextEntry(entry);
        int n, total = 0;
        InputStream fileStream = new BufferedInputStream(new FileInputStream(file));
        try {
            while ((n = fileStream.read(buffer)) >= 0) {
                total += n;
                zipStream.write(buffer, 0, n);
                // total/1024 truncates, so after 5000 bytes this shows 4 K.
                updateStatus(entryName+"    "+(total/1024)+" K");
            }
            zipStream.closeEntry();
        } finally {
            fileStream.close();
        }
    }

    private void updateStatus(String st) {
        long now = System.currentTimeMillis();
        if ((now - lastStatusTime) > 333) {
            if (st.startsWith(rootPath)) {
                st = st.substring(rootPath.length());
            }
            lastStatusTime = now;
            statusLabel.setText("Comprimiendo... "+st);
        }
    }
}
