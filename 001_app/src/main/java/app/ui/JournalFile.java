package app.ui;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Map;
import java.util.TreeMap;

/**
 * Diario de páginas (PAGES.map): copia sombra de las páginas de PAGES.dat
 * modificadas desde el último checkpoint.
 * <p>
 * El fichero es una sucesión de huecos de 4 + pageSize bytes: el número de
 * página y su contenido. Cada página ocupa un único hueco, que se reescribe en
 * sitio. Al abrir un fichero existente, el índice página->hueco se reconstruye
 * leyendo las cabeceras; un hueco incompleto al final se descarta.
 */
final class JournalFile
{
	private final File file;
	private final int pageSize;
	private RandomAccessFile randomAccessFile;
	private FileChannel channel;
	/** Hueco de cada página guardada (página->hueco), ordenado por página. */
	private final TreeMap slots = new TreeMap();
	/** Número de huecos del fichero. */
	private int slotCount;
	/** Indica que hay escrituras sin volcar al soporte. */
	private boolean unsynced;
	private final ByteBuffer slotHeader = ByteBuffer.allocate(4);

	JournalFile(File file, int pageSize) throws FileNotFoundException
	{
		this.file = file;
		this.pageSize = pageSize;
		this.randomAccessFile = new RandomAccessFile(file,"rw");
		this.channel = randomAccessFile.getChannel();
		try {loadSlots();}
		catch (IOException ex) {throw sneakyThrow(ex);}
	}

	private void loadSlots() throws IOException
	{
		long length = channel.size();
		int complete = (int)(length/slotSize());
		for (int n=0; n<complete; n++)
		{
			slotHeader.clear();
			channel.read(slotHeader,slotOffset(n));
			if (slotHeader.hasRemaining()) break;
			slots.put(Integer.valueOf(slotHeader.getInt(0)),Integer.valueOf(n));
			slotCount = n+1;
		}
		// Se descarta un hueco escrito a medias.
		if (length!=slotOffset(slotCount)) randomAccessFile.setLength(slotOffset(slotCount));
	}

	private long slotSize() {return 4L+pageSize;}

	private long slotOffset(int slot) {return slot*slotSize();}

	/**
	 * Guarda la imagen de una página (no la lee, pese al nombre).
	 * @return bytes de la página escritos.
	 */
	int readPage(int page, ByteBuffer data) throws IOException
	{
		Integer slot = (Integer)slots.get(Integer.valueOf(page));
		if (slot==null)
		{
			slot = Integer.valueOf(slotCount++);
			slotHeader.clear();
			slotHeader.putInt(0,page);
			channel.write(slotHeader,slotOffset(slot.intValue()));
			slots.put(Integer.valueOf(page),slot);
		}
		unsynced = true;
		data.rewind();
		int written = 0;
		long pos = slotOffset(slot.intValue())+4;
		while (data.hasRemaining())
		{
			int n = channel.write(data,pos+written);
			if (n<=0) break;
			written += n;
		}
		return written;
	}

	/**
	 * Carga una página si está guardada en el diario.
	 * @return false si la página no está en el diario.
	 */
	boolean fillPage(int page, ByteBuffer data) throws IOException
	{
		Integer slot = (Integer)slots.get(Integer.valueOf(page));
		if (slot==null) return false;
		data.rewind();
		long pos = slotOffset(slot.intValue())+4;
		while (data.hasRemaining())
			if (channel.read(data,pos+data.position())<0)
				throw new IOException("El fichero MAP est\u00e1 truncado: "+file);
		return true;
	}

	/** Número de páginas guardadas. */
	int count() {return slots.size();}

	/** Primera página guardada, o -1 si no hay ninguna. */
	int firstIndex() {return slots.isEmpty() ? -1 : ((Integer)slots.firstKey()).intValue();}

	/** Página guardada siguiente a la indicada, o -1 al final. */
	int nextIndex(int page)
	{
		Map.Entry e = slots.higherEntry(Integer.valueOf(page));
		return e==null ? -1 : ((Integer)e.getKey()).intValue();
	}

	/** Vuelca al soporte las escrituras pendientes. */
	void sync() throws IOException
	{
		channel.force(true);
		unsynced = false;
	}

	/**
	 * Vuelca las escrituras pendientes e indica si el diario ha quedado sin
	 * trabajo pendiente, de modo que se puede cerrar.
	 */
	boolean isDone() throws IOException
	{
		if (unsynced && channel.isOpen()) sync();
		return !unsynced;
	}

	void close() throws IOException
	{
		if (randomAccessFile==null) return;
		channel.close();
		randomAccessFile.close();
		randomAccessFile = null;
	}

	/** Cierra el diario y borra su fichero. */
	void discard() throws IOException
	{
		close();
		slots.clear(); slotCount = 0;
		if (file.exists() && !file.delete())
			throw new IOException("No se puede borrar el fichero MAP: "+file);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
