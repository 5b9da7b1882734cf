/*
 * Accepts, for the backup scan, directories whose name is purely numeric, or database directories
 * whose copy is missing or stale, after following .LNK shortcuts; any IOException rejects the
 * file.
 */
package app.ui;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

class BackupFilter implements FileFilter
{
	final BackupTask owner;

	BackupFilter(BackupTask owner)
	{ this.owner = owner; }
	
	
    @Override
	public boolean accept(File file)
    {
    	try
    	{
			// --- Puede ser un shortcut ---
			if (file.getName().toUpperCase().endsWith(".LNK"))
			{
				String real = ShortcutResolver.resolveShortcut(file);
				file = new File(real);
			}

			return file.isDirectory() && (owner.isNumericName(file) || owner.isDatabaseDir(file) && owner.needsBackup(file));
    	}
    	catch (IOException e) { return false; }
    }
}
