package app.ui;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ShortcutResolver {

    public static String resolveShortcut(File shortcutFile) throws IOException {
        String shortcutFileName = shortcutFile.getName();
        String shortcutExtension = ".LNK";
        
        if (!shortcutFileName.toUpperCase().endsWith(shortcutExtension)) {
            throw new IOException("'" + shortcutFile.getAbsolutePath() + "' no es un fichero de acceso directo.");
        }

        String targetName = shortcutFileName.substring(0, shortcutFileName.length() - shortcutExtension.length());
        StringBuilder ascii = new StringBuilder();
        InputStream input = new BufferedInputStream(new FileInputStream(shortcutFile));
        
        try {
            int nextChar;
            while ((nextChar = input.read()) != -1) {
                ascii.append((char) nextChar);
            }
        } finally {
            input.close();
        }
        
        char separator = File.separatorChar;
        String result = null;
        int opos = 0;
        while (result == null) {
            int index = ascii.toString().indexOf(targetName, opos + 1);
            if (index < 2) {
                break;
            }
            for (int i = index - 2; i >= 0; --i) {
                if (i != 0
                        && (ascii.charAt(i) != separator || ascii.charAt(i + 1) != separator)
                        && (!Character.isLetter(ascii.charAt(i)) || ascii.charAt(i + 1) != 58)) {
                    continue;
                }
                
                if (ascii.charAt(i + 2) == 0) {
                    ascii.setCharAt(i + 2, separator);
                }
                
                String pathPrefix = ascii.substring(i, index);

                pathPrefix = pathPrefix.replace('\u0000', separator);
                String directPath = pathPrefix + targetName;

                File dir = new File(directPath);
                if (dir.isDirectory()) {
                    result = directPath;
                    break;
                }
            }

            opos = index + 1;
        }

        if (result == null) {
            throw new IOException("'" + shortcutFile.getPath() + "' no es un enlace válido.\n" +
                    "El nombre del enlace " + "debe coincidir con el del directorio enlazado.");
        } else {
            return result;
        }
    }

}
