/*
 * Schedules and runs a daily copy of each database directory under the working directory into the
 * folder named in backup.txt. reschedule loads PATH, TIME and WALDAYS into static fields and arms
 * a daemon Timer, and startNow runs one pass on a new thread; both reach run, whose static running
 * flag, guarded by lock, makes an overlapping pass return at once. runBackup lists directories
 * through BackupFilter and descends one level into numeric group directories. backupDatabase
 * writes each copy to a temporary file that then replaces the old copy, and progress is logged to
 * backup.log.
 */
package app.ui;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import db.jdbc.RemoteConnection;
import lib.util.PlatformUtil;
import lib.util.XDate;
import lib.util.XTime;

/**
 * Tarea de backup.
 *
 */
public class BackupTask extends TimerTask implements Runnable
{
	/**
	 * Directorio de trabajo de BDLocal.
	 */
	private static final String baseDir = DbPaths.getBaseDirectory();
	
	/**
	 * Directorio o drive donde copiar las BDs.
	 */
	private static String backupDir;
	
	/**
	 * Ejecuta los backups.
	 */
	private static Timer timer;
	
	/**
	 * Determina borrado del WAL.
	 */
	private static Integer walDays;

	/**
	 * Solo un backup a la vez.
	 */
	private static boolean running;
	
	/**
	 * Solo un backup a la vez.
	 */
	private static final Object lock = new Object();

	public static void startNow()
	{
		new Thread(new BackupTask()).start();
	}
	
	
	/**
	 * Planifica el backup según el fichero backup.txt.
	 */
	public static void reschedule()
	{
		synchronized (lock)
		{
			// --- Planifica o desplanifica el backup ---
			if (timer != null)
			{
				// The old timer is cancelled first so a changed configuration never leaves two
				// schedules running.
				timer.cancel();
				timer = null;
			}
			
			Properties props = loadConfig();
			backupDir = props.getProperty("PATH");
			String tim = props.getProperty("TIME");
			String wd = props.getProperty("WALDAYS");
			// Cleared before parsing so a removed or invalid WALDAYS leaves it null instead of
			// keeping the previous value.
			walDays = null;
			if (wd != null && wd.trim().length() > 0)
				try { walDays = new Integer(wd.trim()); } catch (NumberFormatException ex) { PlatformUtil.reportError(ex); }
			
			// Scheduling needs both PATH and TIME, but backupDir is already assigned, so startNow
			// can still copy when only PATH is set.
			if (backupDir == null || backupDir.trim().length() <= 0 || tim == null || tim.trim().length() <= 0)
				System.out.println("Backup no programado.");
			else try
			{
				// --- La próxima hora y minuto a la que se ejecutará el backup ---
				long now = new XTime().getTime();
				// Delay from now until TIME; a negative value means that time has passed today, so
				// a day is added: at 22:00 with TIME 02:30 the delay is -19.5 h, plus 24 h gives
				// 4.5 h.
				long prox = XTime.get(tim).getTime() - now;
				long MAS24H = 24L*60*60*1000;
				if (prox < 0)
					prox += MAS24H; 
	
				// A daemon timer thread does not keep the JVM alive; after the first delay the
				// task repeats every 24 h.
				timer = new Timer(true);
				timer.schedule(new BackupTask(), prox, MAS24H);
				
				System.out.println("Backup a las " + tim + " h");
				System.out.println("Destino: " + backupDir);
				if (walDays != null)
					System.out.println("Guardar WAL " + walDays + " días.");
			}
			catch (Exception ex)
			{
				PlatformUtil.reportError(ex);
			}
		}
	}
	
	/**
	 * Carga el fichero de configuración del backup.
	 */
	public static Properties loadConfig()
	{
		// A missing or unreadable backup.txt yields empty properties, which reschedule treats as
		// not scheduled; the file name is appended directly to baseDir.
		Properties props = new Properties();
		try
		{
			InputStream in = new BufferedInputStream(new FileInputStream(baseDir + "backup.txt"));
			try { props.load(in); } finally { in.close(); }
		}
		catch (IOException ex) {}
		
		return props;
	}


	/**
	 * Ejecuta el backup.
	 */
	@Override
	public void run()
	{
		// --- Sólo se admite un backup a la vez ---
		synchronized (lock)
		{
			if (running)
				return;
			running = true;
		}


		try
		{
			runBackup();
		}
		catch (Exception e)
		{
			System.out.println(e.toString());
		}
		finally
		{
			synchronized (lock)
			{
				running = false;
			}
		}
	}


	private void runBackup() throws FileNotFoundException
	{
		if (backupDir == null || backupDir.length() == 0)
		{
			System.out.println("No se ha definido el directorio de backup.");
			return;
		}
			
		System.out.println("Inicio backup");
		
		// backup.log is rewritten on each pass; if the backup folder does not exist,
		// FileNotFoundException is thrown here and run only prints it.
		PrintStream out = new PrintStream(new BufferedOutputStream(new FileOutputStream(new File(backupDir, "backup.log"))));

		// --- Filtro para seleccionar subdirectorios de la BDLocal ---
		FileFilter filter = new BackupFilter(this);

		try
		{
			out.println("Inicio:  " + new XDate().getDMY() + "  " + new XTime());
			final String bdlocal = baseDir.length() == 0 ? "." + File.separator : baseDir;

			// --- Por cada directorio de DB ---
			for (File file : new File(bdlocal).listFiles(filter))
			{
				// Each entry is handled on its own: any Throwable is written to the log and the
				// loop goes on with the next directory.
				try
				{
					// --- Puede ser un shortcut ---
					if (file.getName().toUpperCase().endsWith(".LNK"))
					{
						String real = ShortcutResolver.resolveShortcut(file);
						file = new File(real);
					}

					if (!isNumericName(file))
						backupDatabase(out, null, file);
					else
						for (File item : file.listFiles(filter))
							if (!isNumericName(item))
								backupDatabase(out, file.getName(), item);
				}
				catch (Throwable e)
				{
					ErrorReporter.logError(e);

					out.println("\nERROR:");
					out.println(file.getName() + " : " + e.toString());
					e.printStackTrace(out);
				}
			}
			
			out.println("   Fin:  " + new XDate().getDMY() + "  " + new XTime());
		}
		finally
		{
			out.close();
			System.out.println("FIN backup");
		}
	}


	final boolean isDatabaseDir(File dir)
	{ return (new File(dir, "BD4.version")).exists(); }


	final boolean needsBackup(File dir)
	{
		// The directory must lie under baseDir, else AssertionError. The copy is named by the
		// relative path plus .bd4, e.g. base /data/ and /data/5/SHOP check backupDir/5/SHOP.bd4.
		// It is needed when absent or older than the data files.
		if (!dir.getPath().startsWith(baseDir))
			throw new AssertionError();

		String relbd = dir.getPath().substring(baseDir.length());
		File bak = new File(backupDir, relbd + ".bd4");
		if (!bak.exists())
			return true;

		long origen = DbPaths.dataFilesTimestamp(dir.getPath());
		long destino = bak.lastModified();

		return destino < origen;
	}


	/** Detecta los nombres formados solo por un número. */
	final boolean isNumericName(File dir)
	{
		String name = dir.getName();
		
		for (int i = 0; i < name.length(); i++)
			if (!Character.isDigit(name.charAt(i)))
				return false;

		// A name made only of digits must also survive an Integer round trip, so 5 passes while 05
		// fails because it comes back as 5.
		return name.equals(Integer.toString(Integer.parseInt(name)));
	}


	private void backupDatabase(PrintStream out, final String parent, File dir) throws IOException, SQLException
	{
		// --- Nombre de la DB dentro del DBMS ---
		final String name = dir.getName();
		final String chk = name + ".bd4";

		String chkFileName = chk;
		String path = "jdbc:bd4://";

		if (parent != null)
		{
			chkFileName = parent + File.separator + chk;
			path += parent + "/";
		}

		path += name;

		Connection sincro = new RemoteConnection(path, "DBA", "SQL");

		Connection nolock = null;
		
		boolean completed = false;
		try
		{
			// Both connections use the same URL; sincro stays open for the whole copy and is
			// closed only in finally, while nolock, with autocommit off, feeds DatabaseBackup.
			nolock = new RemoteConnection(path, "DBA", "SQL");
			nolock.setAutoCommit(false);

			// The copy is written to a name ending in _ and replaces the previous .bd4 only after
			// backup() returns, so a failed copy leaves the older one in place.
			File targetFile = new File(backupDir, chkFileName + "_");
			File walFile = new File(dir, "wal");
			targetFile.getParentFile().mkdirs();

			DatabaseBackup backup = new DatabaseBackup(nolock, targetFile, walFile);
			backup.backup();

			nolock.close();
			nolock = null;

            File dbFile = new File(backupDir, chkFileName);

			// The old copy is deleted first because renameTo may refuse to replace an existing
			// file.
			dbFile.delete();
			if (!targetFile.renameTo(dbFile))
				throw new IOException("No se ha podido renombrar la copia.");

			// Old WAL is pruned with walDays, which may be null, only in checkpoint mode;
			// otherwise the directory is noted in the log.
			if (backup.isCheckpointMode())
				backup.deleteOldWal(walDays);
			else
				out.println("NO CHECKPOINT: " + dir.getPath());
			completed = true;
		}
		finally
		{
			try
			{
				try
				{
					sincro.close();
				}
				finally
				{
					if (nolock != null)
						nolock.close();
				}
			}
			catch (SQLException cl)
			{
				// --- Solo se propaga si no hay ya otra excepción ---
				if (completed)
					throw cl;
			}
		}
	}
}
