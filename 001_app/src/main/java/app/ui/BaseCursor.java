package app.ui;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Clase base abstracta de los cursores que envían datos a medida que se
 * piden desde la aplicación cliente.
 */
public abstract class BaseCursor {

	/**
	 * El contexto donde se está ejecutando el cursor.
	 */
	private final WeakReference contextRef;

	/**
	 * Indica si los datos se envían en modo streaming o buffered.
	 */
	private final boolean streamed;

	/**
	 * Nivel de paginación de las filas.
	 * 0 para que el cursor decida cuántas filas enviar.
	 * n > 0 para enviar como máximo n filas.
	 */
	private int level = 0;

	/**
	 * Crea el cursor sin contexto.
	 */
	public BaseCursor(boolean streamed) {
		// With a null context, getContext() throws NullPointerException.
		this(null, streamed);
	}

	/**
	 * Crea el cursor suministrando el contexto de la sesión actual.
	 */
	public BaseCursor(WeakReference ctx, boolean streamed) {
		this.contextRef = ctx;
		this.streamed = streamed;
	}

	/**
	 * Devuelve el contexto de la ejecución del statement.
	 */
	public final DatabaseSession getContext() {
		// Returns null once the session has been collected, because the reference is weak.
		return (DatabaseSession)contextRef.get();
	}

	/**
	 * Establece el nivel de paginación del cursor.
	 */
	public void setLevel(int level) {
		// Level 0 lets the cursor decide how many rows to send; n > 0 caps them at n.
		this.level = level;
	}

	/**
	 * Proporciona el nivel de paginación del cursor.
	 */
	public final int getLevel() {
		return this.level;
	}

	/**
	 * Si la entrega del cursor es por streaming.
	 */
	public final boolean isStreamed() {
		return this.streamed;
	}

	/**
	 * Libera los recursos y referencias del cursor.
	 */
	public abstract void close();

	/**
	 * Interroga si el cursor ha finalizado.
	 */
	public abstract boolean isExhausted();

	/**
	 * Serializa la descripción del cursor al cliente.
	 */
	public abstract void serialize(DataWriter out);

	/**
	 * Libera recursos utilizados por el cursor en el servidor.
	 */
	public abstract void release() throws IOException;

	/**
	 * Envía al cliente las siguientes filas disponibles.
	 */
	public abstract void step(DataReader in, DataWriter out);
}
