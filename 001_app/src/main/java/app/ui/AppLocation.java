/*
 * Locates, once at class load, the jar file that holds prg.RunPack, or this class when prg.RunPack
 * cannot be found. It stores three values for the static getters: the jar's base name without
 * ".jar", its directory ending in a separator, and its modification time. When the class is not
 * loaded from a jar, the name stays null, the directory stays empty and the time stays 0. If any
 * step throws, the name is set to null and the directory to empty.
 */
package app.ui;

import java.io.File;
import java.net.URI;

/**
 * Contiene variables globales relacionadas con la "localización" de
 * la aplicación/paquete.
 */

public class AppLocation
{
	private static String jarName, jarDirectory;
	private static long jarLastModified;

	static {
		jarDirectory = "";
		try
		{
			Class muJarClass = null;
			try { muJarClass = Class.forName("prg.RunPack"); }
			catch(ClassNotFoundException e) { muJarClass = AppLocation.class; }
			String jarProto = "jar:";
			String classFile = muJarClass.getName().replace('.','/');
			classFile = ("/" + classFile + ".class");
			String classPath = muJarClass.getResource(classFile).toString();
			String classPathX = "!" + classFile;
			// Example: for "jar:file:/d/a.jar!/prg/RunPack.class" both affixes are cut, leaving
			// "file:/d/a.jar", so the name becomes "a" and the directory "/d/".
			if(classPath.startsWith(jarProto) && classPath.endsWith(classPathX))
			{
				classPath = classPath.substring(jarProto.length());
				classPath = classPath.substring(0, classPath.length() - classPathX.length());
				File f = new File(new URI(classPath));
				String fname = f.getName();
				String dirName = f.getParent();
				if(!dirName.endsWith(File.separator)) dirName = dirName + File.separator;
				String jarExt = ".jar"; assert(fname.toLowerCase().endsWith(jarExt));
				jarName = fname.substring(0, fname.length() - jarExt.length());
				jarDirectory = dirName;
				jarLastModified = f.lastModified();
			}
		}
		catch(Exception e)
		{
			jarName = null;
			jarDirectory = "";
		}
	}

	public static String getDirectory() { return jarDirectory; }
	public static String getJarName() { return jarName; }
	public static long getLastModified() { return jarLastModified; }
}
