package app.ui;

import java.io.IOException;
import java.util.HashMap;

/**
 * Recursos que se mantienen por cada directorio de base de datos abierto.
 * Al cerrar el último acceso se vuelca el registro de transacción y se deja
 * la marca de cierre correcto (BD4.ok).
 */
final class StorageDirectory
{
	/** Registro de escritura anticipada de cada directorio (ruta->WriteAheadLog). */
	private static final HashMap logs = new HashMap();

	private StorageDirectory() {}

	/**
	 * Asocia el registro de escritura anticipada a su directorio.
	 */
	static synchronized void register(String dirPath, WriteAheadLog log)
	{
		logs.put(dirPath,log);
	}

	/**
	 * Cierra el directorio al terminar el último acceso de una base de datos
	 * abierta correctamente: hace checkpoint del registro, cierra su fichero
	 * y crea la marca de cierre correcto.
	 */
	static void close(String dirPath) throws IOException
	{
		WriteAheadLog log;
		synchronized (StorageDirectory.class) {log = (WriteAheadLog)logs.get(dirPath);}
		if (log!=null) log.close();
		DbPaths.touchMarker(dirPath);
	}
}
