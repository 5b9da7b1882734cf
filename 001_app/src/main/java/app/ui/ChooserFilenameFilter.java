/*
 * Accepts names that end with the helper's lowercase extension, when one is set, and in directory
 * mode only directories; the helper's settings are read on every call.
 */
package app.ui;

import java.io.File;
import java.io.FilenameFilter;

class ChooserFilenameFilter implements FilenameFilter {
    final FileDialogHelper chooser;

    ChooserFilenameFilter(FileDialogHelper chooser) {
        this.chooser = chooser;
    }

    @Override
    public boolean accept(File dir, String name) {
        return (chooser.extension == null || name.toLowerCase().endsWith(chooser.extension))
            && (!chooser.directoryMode || new File(dir, name).isDirectory());
    }
}
