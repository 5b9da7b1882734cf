package app.ui;

/**
 * Punto de guarda de una transacción: profundidad del registro de transacción
 * y de la pila de bloqueos en el momento de definirlo.
 */
final class SavepointMark
{
	/** Nombre del punto de guarda. */
	final String name;
	/** Entradas del registro de transacción al definir el punto. */
	private final int depth;
	/** Tamaño de la pila de bloqueos al definir el punto. */
	private final int undoLevel;

	SavepointMark(String name, int depth, int undoLevel)
	{
		this.name = name;
		this.depth = depth;
		this.undoLevel = undoLevel;
	}

	/** Devuelve la profundidad del registro de transacción. */
	int getDepth() {return depth;}

	/** Devuelve el tamaño de la pila de bloqueos. */
	int getUndoLevel() {return undoLevel;}
}
