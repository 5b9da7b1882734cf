package app.ui;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lib.util.BitArray;
import lib.util.ValueEquality;

/**
 * Base para todos los cursores generados en las sentencias SELECT.
 */
public abstract class SelectCursor extends BaseCursor {

	/**
	 * Indica si podemos aceptar datos vivos de la base de datos.
	 * @see #reset()
	 */
	protected boolean isLive;

	/**
	 * Si es true, el cursor debe devolver como máximo un registro por sentencia.
	 */
	protected final boolean limitOne;

	/**
	 * Modo que se pasa al bloquear registros en las sentencias limitOne.
	 */
	protected final boolean cacheable;

	/**
	 * Nombres de las tablas del FROM.
	 * Primero se pone la tabla principal y luego el resto.
	 */
	protected ArrayList tableNames;

	/**
	 * Nombre de la tabla principal del SELECT.
	 */
	protected String mainTableName;

	/**
	 * Lista de SelectItem con los items de la cláusula <code>SELECT</code>.
	 */
	protected ArrayList selectItems;

	/**
	 * Si las columnas se devuelven resumidas.
	 */
	private boolean aggregated;

	/**
	 * Índice en tableNames siguiente a la última tabla usada en la cláusula
	 * WHERE. Si no hay WHERE es el tamaño de tableNames.
	 */
	private int splitIndex;

	/**
	 * Mapa que asocia los nombres de las tablas con su fuente de datos:
	 * un TableWriter o un ProcedureCaller.
	 */
	protected HashMap sources;

	/**
	 * Lista de KeyRecord correspondientes a cada tabla, null si es un procedure.
	 * El elemento cero debe ser nulo y los demás pueden serlo.
	 */
	private ArrayList tableKeys;

	/**
	 * Mapa que asocia cada "tabla.columna" de las claves de enlace con el
	 * token que da su valor.
	 */
	private HashMap links;

	/**
	 * Si hay joins, las condiciones del ON por cada tabla. Si no hay,
	 * será null.
	 */
	private HashMap joinConds;

	/**
	 * Registros que estamos devolviendo por cada tabla.
	 */
	private HashMap currentRows = new HashMap();

	/**
	 * Registros de la fila anterior, previa a currentRows.
	 */
	private HashSet changedNames = new HashSet();

	/**
	 * Registros de la fila anterior, previa a currentRows.
	 */
	private HashMap previousRows = new HashMap();

	/**
	 * Tablas cuyo registro no se ha encontrado en la fila anterior.
	 */
	private HashSet previousChanged = new HashSet();

	/**
	 * Columnas que tenemos que recuperar de cada tabla.
	 * Se indexa por nombre de tabla. Cada BitArray tiene tantos elementos
	 * como columnas en la tabla.
	 */
	protected HashMap indexes = new HashMap();

	/**
	 * Condición para filtrar registros.
	 */
	private SelectItem whereClause;

	/**
	 * Bits de los valores no nulos de la fila que se escribe.
	 */
	private BitArray rowBits;

	/**
	 * Buffer si hay varios registros.
	 */
	private ByteArrayWriter buffer;
	/**
	 * Writes into buffer; null whenever buffer is null.
	 */
	private BinaryDataWriter bufferWriter;

	/**
	 * Valores de la fila actual o acumulados de los agregados.
	 */
	private Object[] aggregates;

	/**
	 * Almacén de los acumulados.
	 */
	private ObjectQueue aggregateStore;

	/**
	 * Para conocer cuánto estuvimos esperando en cada llamada.
	 */
	private long lastTime = 0;

	/**
	 * Tamaño adaptativo del buffer, en bytes.
	 */
	private int bufferSize = 0;

	/**
	 * Número de filas que llevamos devueltas.
	 */
	private int phase = 0;

	/**
	 * Si estamos en la primera llamada que ejecuta la sentencia.
	 */
	private boolean firstCall = true;

	/**
	 * Sent to the client by every step(); rewind() and each aggregated step set it to true.
	 */
	private boolean changed = false;

	// Flags que se computan una vez a partir de la estructura del FROM.

	/** Hay alguna tabla directa (no procedure). */
	private boolean hasDirectTable = false;

	/** La primera tabla directa está antes de splitIndex. */
	private boolean directFirst = false;

	/** La primera tabla procedure está antes de splitIndex. */
	private boolean summaryFirst = false;

	/**
	 * Hay alguna tabla que es un procedure.
	 */
	private boolean hasSummaryTable = false;

	// Constructor.

	public SelectCursor(WeakReference ctx, boolean streamed, boolean limitOne, boolean coherent, ArrayList tableNames, HashMap sources, HashMap links, ArrayList selItems, SelectItem whereClause, HashMap joinConds) {
		// Passes the weak session reference up; getContext() resolves it on each call.
		super(ctx, streamed);

		// Comprueba si la sesión admite datos vivos.
		DatabaseSession session = getContext();
		// Recomputed by reset(), so the value can change between executions of the same cursor.
		this.isLive = session.isExclusive() || session.inTempScope();
		this.limitOne = limitOne;
		this.cacheable = coherent;

		// Copia la información léxica de la sentencia SELECT.
		this.tableNames = tableNames;
		// Index 0 is always the main table; an empty list fails here.
		this.mainTableName = (String)tableNames.get(0);
		this.sources = sources;
		this.links = links;
		this.selectItems = selItems;
		this.whereClause = whereClause;
		this.joinConds = joinConds;

		// Construye la lista de claves por fila.
		buildLinks();

		// Si es limitOne el nivel es siempre 1.
		if (limitOne) setLevel(1);

		// Construye el almacén o el buffer en función de si hay streaming o varios registros.
		if (streamed) {
			// In streamed mode rows go to aggregateStore, so rowBits and the byte buffer stay
			// null.
			aggregateStore = new ObjectQueue();
		} else {
			// One bit per SELECT item, used only by writeAggregates in buffered mode.
			rowBits = new BitArray(selectItems.size());
			if (!limitOne) {
				// Only multi-row buffered cursors need the byte buffer; limitOne pins the level to
				// 1, so step() writes the single row straight to the client.
				buffer = new ByteArrayWriter();
				bufferWriter = new BinaryDataWriter(buffer);
			}
		}
		// Construye array de objetos para resúmenes.
		this.aggregates = new Object[selItems.size()];

		// Computa algunos datos que ya son inmutables.
		checkSummaryConsistency();
		// Runs after buildLinks, which has already rejected direct tables that are not linked.
		bindIndexes();
		// computeSplit must run before computeFlags, which compares table positions against
		// splitIndex.
		computeSplit();
		computeFlags();
	}

	/**
	 * Construye la lista <code>tableKeys</code>, un KeyRecord por cada tabla.
	 */
	@SuppressWarnings("unchecked")
	private void buildLinks() {
		// tableKeys is kept index-aligned with tableNames, so bindTableRange can use the same i
		// for both.
		int size = tableNames.size();
		this.tableKeys = new ArrayList(size);
		this.tableKeys.add(null);			// La tabla 0 no se usa.

		HashSet names = new HashSet();
		for (int i = 1; i < size; ++i) {
			String tableName = (String)tableNames.get(i);
			Object source = sources.get(tableName);
			// Any source that is not a TableWriter gets a null key, and bindTableRange skips it.
			if (!(source instanceof TableWriter)) {
				// Fuente procedure, no necesita clave en los enlaces.
				this.tableKeys.add(null);
				continue;
			}

			// The trailing dot keeps table "ab" from matching links of table "abc"; e.g. key
			// "ord.id" with prefix "ord." yields column "id".
			String prefix = tableName + '.';
			int psize = prefix.length();
			names.clear();
			// links is only required once some auxiliary table is a TableWriter; a query with only
			// the main table or procedures can have null links.
			if (links == null) {
				throw new DbException("No se han enlazado las tablas.");
			}
			for (String key : (Set<String>)links.keySet()) {
				if (key.startsWith(prefix)) {
					names.add(key.substring(psize));
				}
			}
			TableDef table = ((TableWriter)source).getSchema();
			// The linked column names must form one of the table's keys; a negative index means
			// they form none.
			int keyIndex = table.findKeyIndex(names);
			if (keyIndex < 0) {
				throw new DbException("La tabla '" + table.getName() + "' no está correctamente enlazada !!!");
			}
			KeyDefinition key = table.getKey(keyIndex);
			this.tableKeys.add(new KeyRecord(key));
		}
		assert size == tableKeys.size();
	}

	/**
	 * Chequea que o todos estos items del SELECT son resúmenes o todos no.
	 */
	private void checkSummaryConsistency() {
		int size = selectItems.size();
		// Statement type 0 marks a plain item and any other value a summary; a mix throws, and an
		// empty list fails on get(0).
		this.aggregated = ((SelectItem)selectItems.get(0)).getStatementType() != 0;
		for (int i = 1; i < size; ++i) {
			boolean isSummary = ((SelectItem)selectItems.get(i)).getStatementType() != 0;
			if (aggregated != isSummary) {
				throw new DbException("Todo o nada debe ser resumen.");
			}
		}
	}

	/**
	 * Mapea en indexes las columnas a recuperar de cada tabla.
	 */
	@SuppressWarnings("unchecked")
	private void bindIndexes() {
		// Unlike buildLinks, this covers the main table at index 0 as well.
		for (String tableName : (ArrayList<String>)tableNames) {
			Object source = sources.get(tableName);
			if (!(source instanceof TableWriter)) {
				// Non-TableWriter sources are assumed to be ProcedureCaller; anything else fails
				// the cast.
				addIndexKeysFrom((ProcedureCaller)source);
				continue;
			}

			// Recupera BitArray con las columnas necesarias para esta tabla.
			TableDef table = ((TableWriter)source).getSchema();
			// Reuses an existing BitArray so columns already marked for this table are kept.
			BitArray bits = (BitArray)indexes.get(tableName);
			if (bits == null) {
				bits = new BitArray(table.getColumnCount());
				indexes.put(tableName, bits);
			}

			// Si es single record, necesitamos todas las columnas de la clave primaria.
			if (limitOne) {
				// limitOne always reads every primary key column, even if the SELECT does not name
				// them.
				KeyDefinition pk = table.getPrimaryIndex().getColumns();
				for (int i = 0; i < pk.columnCount(); ++i) {
					bits.setBit(pk.columnIndex(i), true);
				}
			}

			// Direcciones de las columnas en los items del SELECT.
			for (SelectItem expr : (ArrayList<SelectItem>)selectItems)
				addIndexKeys(tableName, tableName, expr);

			// Direcciones de las columnas en el WHERE.
			if (whereClause != null)
				addIndexKeys(tableName, tableName, whereClause);

			// Direcciones de las columnas de los joins.
			if (joinConds != null) {
				IndexDef index = (IndexDef)joinConds.get(tableName);
				if (index != null) {
					SelectItem where = index.getFilter();
					if (where != null) {
						// Join filters name columns under the index name, so the lookup uses that
						// name while bits are set on the table.
						addIndexKeys(tableName, index.getTargetName(), where);
					}
				}
			}
		}
	}

	/**
	 * Marca en indexes las columnas de la tabla que usa la expresión.
	 */
	@SuppressWarnings("unchecked")
	private void addIndexKeys(String tableName, String usedName, SelectItem expr) {
		// Callers only pass tables whose source is a TableWriter; the cast relies on it.
		TableDef table = ((TableWriter)sources.get(tableName)).getSchema();
		BitArray idx = (BitArray)indexes.get(tableName);

		for (String name : (HashSet<String>)expr.columnsOfTable(usedName)) {
			idx.setBit(table.columnIndexOf(name), true);
		}
	}

	/**
	 * Añade las columnas leídas por las funciones o procedures a la tabla donde están enlazadas.
	 */
	@SuppressWarnings("unchecked")
	private void addIndexKeysFrom(ProcedureCaller fc) {
		// Marks the direct-table columns read by procedure parameters so findRowInto fetches them
		// before the procedure runs.
		for (SelectItem param : (List<SelectItem>)fc.getParams()) {
			for (String tableName : (HashSet<String>)param.tablesUsed()) {
				Object source = sources.get(tableName);
				if (!(source instanceof TableWriter)) continue;

				TableDef table = ((TableWriter)source).getSchema();
				BitArray idx = (BitArray)indexes.get(tableName);

				for (String name : (HashSet<String>)param.columnsOfTable(tableName)) {
					idx.setBit(table.columnIndexOf(name), true);
				}
			}
		}
	}

	/**
	 * Guarda en splitIndex el índice siguiente a la última tabla de la
	 * lista que se usa en el WHERE.
	 */
	@SuppressWarnings("unchecked")
	private void computeSplit() {
		// Por defecto es el tamaño de toda la lista.
		this.splitIndex = tableNames.size();

		// Busca el máximo índice utilizado en el WHERE.
		if (whereClause != null) {
			// Walks back from the end and stops at index 1; the main table is never tested. For
			// [m, a, b, c] with WHERE on m and b, splitIndex goes 4→3→2 and ends at 3. If WHERE
			// uses only m, it ends at 1.
			HashSet names = whereClause.tablesUsed();
			do {
				if (splitIndex <= 1) return;
			} while (!names.contains(tableNames.get(--splitIndex)));

			++splitIndex;
		}
	}

	/**
	 * Computa los <code>has*</code>
	 */
	private void computeFlags() {
		// Starts at 1 because the main table is bound separately. Records only the position of the
		// first direct and first procedure table relative to splitIndex.
		int size = tableNames.size();
		for (int i = 1; i < size; ++i) {
			String tableName = (String)tableNames.get(i);
			Object source = sources.get(tableName);

			// Determina in-mutables de esta tabla.
			if (source instanceof TableWriter) {
				if (!this.hasDirectTable) {
					this.hasDirectTable = true;
					this.directFirst = i < splitIndex;
				}
			} else if (source instanceof ProcedureCaller) {
				if (!this.hasSummaryTable) {
					this.hasSummaryTable = true;
					this.summaryFirst = i < splitIndex;
				}
			} else throw new AssertionError();
		}
	}

	/**
	 * Establece el nivel de paginación.
	 */
	@Override
	public final void setLevel(int level) {
		// limitOne overrides any level a caller asks for, including StatementExecutor.setLevel.
		super.setLevel(limitOne? 1: level);
	}

	/**
	 * Resetea el estado interno del cursor.
	 */
	@SuppressWarnings("unchecked")
	public void reset() {
		DatabaseSession session = getContext();
		this.isLive = session.isExclusive() || session.inTempScope();
		currentRows.clear();
		changedNames.clear();
		previousRows.clear();
		previousChanged.clear();
		// Non-aggregated values are overwritten for every row, so only the running totals need
		// clearing.
		if (aggregated) {
			Arrays.fill(aggregates, null);
		}
	}

	@Override
	public void close() {
		// Makes close() idempotent, because sources is nulled at the end.
		if (sources == null) return;

		try {
			// Only procedure sources are closed here; TableWriter sources are not closed.
			for (Object source : sources.values()) {
				if (source instanceof ProcedureCaller) {
					((ProcedureCaller)source).close();
				}
			}
		} finally {
			// The references are dropped even if closing a procedure throws.
			tableNames = null;
			tableKeys = null;
			selectItems = null;
			links = null;
			sources = null;
			joinConds = null;

			currentRows = null;
			changedNames = null;
			previousRows = null;
			previousChanged = null;

			indexes = null;
			aggregates = null;
			aggregateStore = null;
			rowBits = null;
			buffer = null;
			bufferWriter = null;
		}
	}

	/**
	 * Serializa la descripción de este cursor al cliente.
	 */
	@Override
	public final void serialize(DataWriter writer) {
		// The client reads these fields in this exact order: tag, limitOne, table name, count,
		// names, type codes, marker byte, lengths, scales.
		writer.writeByte(7);
		writer.writeBoolean(limitOne);

		// Nombre de la tabla principal.
		TableDef table = ((TableWriter)sources.get(mainTableName)).getSchema();
		writer.writeString(table.getName());

		// Lista de expresiones.
		int count = selectItems.size();
		writer.writeShort(count);
		int i;
		for (i = 0; i < count; ++i) {
			writer.writeString(((SelectItem)selectItems.get(i)).toString());
		}
		for (i = 0; i < count; ++i) {
			writer.writeShort(((SelectItem)selectItems.get(i)).getResultType().getKind());
		}
		writer.writeByte(9);
		for (i = 0; i < count; ++i) {
			writer.writeShort(((SelectItem)selectItems.get(i)).getResultType().getSqlType());
		}
		for (i = 0; i < count; ++i) {
			writer.writeShort(((SelectItem)selectItems.get(i)).getResultType().getLength());
		}
	}

	/**
	 * Envía las filas obtenidas del cursor en función del nivel de paginación.
	 */
	@Override
	public final void step(DataReader reader, DataWriter writer) {
		// An aggregated query yields one row of totals per step, so phase becomes 1 and the
		// accumulators restart empty.
		if (aggregated) {
			if (isStreamed()) {
				// Añade al aggregateStore.
				swapAggregates();
			} else {
				// At level 1 the totals stay in aggregates and are written below.
				if (getLevel() != 1) {
					// Escribe en el buffer.
					writeAggregates(bufferWriter);
				}
			}

			this.phase = 1;
			this.changed = true;
			if (isStreamed() || getLevel() != 1) Arrays.fill(aggregates, null);
		}

		if (isStreamed()) {
			// In streamed mode every row counted by phase sits in aggregateStore.
			assert phase == aggregateStore.size();
			writer.writeByte(8);
			writer.writeBoolean(changed);
			writer.writeRaw(aggregateStore);
		} else {
			if (getLevel() == 1) {
				// Level 1 holds at most one row, kept in aggregates.
				boolean hasData = phase == 1;
				assert hasData || phase == 0;
				writer.writeByte(8);
				writer.writeBoolean(changed);
				writer.writeBoolean(hasData);
				if (hasData) {
					writeAggregates(writer);
				}
				if (aggregated) Arrays.fill(aggregates, null);
			} else {
				writer.writeByte(8);
				writer.writeBoolean(changed);

				// The buffered bytes are sent with a length prefix, and the buffer is emptied
				// after sending.
				int totalSize = buffer.size();
				writer.writeInt(totalSize);
				if (totalSize > 0) {
					writer.writeRange(buffer.getBuffer(), 0, totalSize);
					buffer.reset();
				}
			}
		}
	}

	/**
	 * Indica si hay más filas que recuperar.
	 */
	protected final boolean hasMoreRows() {
		// Aggregation has to see every row before the totals are sent.
		if (aggregated) return true;

		if (getLevel() > 0) {
			// A fixed level caps the rows produced per step at that number.
			return this.phase < getLevel();
		}
		if (isStreamed()) {
			return canFetchStreaming();
		}
		return canFetchBuffered();
	}

	/**
	 * Calcula si se pueden seguir recuperando filas en modo streaming.
	 */
	private boolean canFetchStreaming() {
		long thisTime = System.currentTimeMillis();
		int timeDiff = (int)(thisTime - lastTime);
		// The first call after rewind always continues and sets the time reference. Later calls
		// measure from it.
		if (firstCall) {
			// La primera vez enviamos siempre algo.
			firstCall = false;
			lastTime = thisTime;
			return true;
		}

		// En siguientes comprobamos si nos hemos pasado con el buffer o el tiempo.
		return aggregateStore.isEmpty() ||
			timeDiff < 10 && aggregateStore.size() < 1024;
	}

	/**
	 * Calcula si hay que parar de enviar filas. Tenemos un bufferSize adaptativo
	 * que aquí se evalúa. Vamos modificando en función del tiempo que nos
	 * demoramos en cada vuelta.
	 */
	private boolean canFetchBuffered() {
		long thisTime = System.currentTimeMillis();
		int timeDiff = (int)(thisTime - lastTime);
		if (firstCall) {
			// La primera vez enviamos siempre algo.
			firstCall = false;
			lastTime = thisTime;

			// Ajusta tamaño del buffer procurando traer datos de en torno al segundo.
			if (timeDiff < 100) timeDiff = 100;

			// The size is kept within 1024..16384 both before and after scaling.
			if (bufferSize < 1024) bufferSize = 1024;
			else if (bufferSize > 16384) bufferSize = 16384;
			bufferSize = bufferSize * 1000 / timeDiff;
			if (bufferSize < 1024) bufferSize = 1024;
			else if (bufferSize > 16384) bufferSize = 16384;
			return true;
		}

		// En siguientes comprobamos si nos hemos pasado con el buffer o el tiempo.
		int curSize = buffer.size();

		// An empty buffer always fetches. Otherwise fetching continues for up to one second after
		// the first call, and while below bufferSize.
		boolean fetchMore =
			curSize == 0 ||
			timeDiff < 1000 && curSize < bufferSize;

		// When time cut the batch short, the target shrinks to what was gathered, e.g. 8000 →
		// 3000, but never below 1024.
		if (!fetchMore && bufferSize > curSize) {
			// Reduce el tamaño dentro de los límites.
			bufferSize = curSize;
			if (bufferSize < 1024) bufferSize = 1024;
			else if (bufferSize > 16384) bufferSize = 16384;
		}
		return fetchMore;
	}

	/**
	 * Vuelve el estado del cursor al inicio, antes de la primera fila.
	 */
	protected final void rewind() {
		this.firstCall = true;
		// Tells the client on the next step that the rows start over.
		this.changed = true;
		this.phase = 0;
		if (buffer != null) buffer.reset();
		if (aggregateStore != null) aggregateStore.clear();
	}

	/**
	 * Cambia el valor del flag emitido.
	 */
	protected final void setChanged(boolean changed) {
		this.changed = changed;
	}

	/**
	 * Intercambia los registros actuales con los de la fila anterior.
	 */
	@SuppressWarnings("unchecked")
	private void swapRows() {
		// Swapping keeps the previous row's records as a lookup cache for bindTableRow. At level 1
		// no swap happens, so that cache is unused.
		if (getLevel() != 1) {
			// Intercambia los apuntadores entre previo y actual.
			HashMap t1 = previousRows;
			HashSet t2 = previousChanged;
			previousRows = currentRows;
			previousChanged = changedNames;
			currentRows = t1;
			changedNames = t2;
		}
	}

	/**
	 * Mueve punteros e intenta buscar una fila nueva.
	 */
	@SuppressWarnings("unchecked")
	protected final void advanceRow(Record row) {
		swapRows();

		// Añade el registro de la tabla principal y ejecuta WHERE. Hay que evaluarlo
		// en primer lugar porque si es falso lo deberemos ignorar, y si es true y
		// quedan procedures por resolver los tendremos que ejecutar antes de seguir.
		currentRows.clear();
		currentRows.put(mainTableName, row);
		changedNames.clear();
		// A null WHERE is tolerated while it still refers to tables that are not bound yet.
		boolean allowNull = directFirst || summaryFirst;
		if (!checkWhere(allowNull)) return;

		// Si hay tablas directas, las localiza y evalúa.
		int size = tableNames.size();
		if (hasDirectTable) {
			// Tables up to splitIndex are bound first, so a row rejected by WHERE skips the
			// remaining lookups.
			bindTableRange(1, splitIndex);

			// Si tenemos pendiente comprobación de cláusula WHERE la hacemos.
			if (directFirst && !checkWhere(summaryFirst)) return;

			bindTableRange(splitIndex, size);
		}

		// Chequea enlaces entre las tablas.
		if (!checkJoins()) return;

		// Evalúa procedures en el currentRows
		if (hasSummaryTable) {
			// Procedures run after all direct tables and joins, so they see every bound row.
			evalSummaryRange(1, splitIndex);

			// Si tenemos pendiente comprobación de cláusula WHERE la hacemos.
			if (summaryFirst && !checkWhere(false)) return;
			// By now WHERE sees every row it names, so a null result throws.
			evalSummaryRange(splitIndex, size);
		}

		// Acumula los valores para un agrupamiento posterior.
		if (aggregated) {
			accumulate();
		} else {
			// Calcula el valor de las columnas en el SELECT.
			evaluateColumns();
			// phase counts produced rows and is compared with the level in hasMoreRows.
			++phase;

			// Envía al stream o al buffer.
			if (isStreamed()) {
				// At level 1 the values stay in aggregates until step() writes them.
				swapAggregates();
			} else if (getLevel() != 1) {
				writeAggregates(bufferWriter);
			}
		}
	}

	/**
	 * Enlaza las filas de las tablas, menos la principal.
	 */
	private void bindTableRange(int from, int to) {
		for (int i = from; i < to; ++i) {
			KeyRecord key = (KeyRecord)tableKeys.get(i);
			// A null key marks a procedure table.
			if (key == null) continue;

			String name = (String)tableNames.get(i);
			Object source = sources.get(name);
			bindTableRow(name, (TableWriter)source, key);
		}
	}

	/**
	 * Evalúa los procedures suministrando el acumulado de filas hasta ahora.
	 */
	@SuppressWarnings("unchecked")
	private void evalSummaryRange(int from, int to) {
		for (int i = from; i < to; ++i) {
			String name = (String)tableNames.get(i);
			Object source = sources.get(name);
			// With no direct tables, every source from index 1 on is a procedure, so nothing is
			// skipped.
			if (hasDirectTable && !(source instanceof ProcedureCaller)) continue;
			Record row = ((ProcedureCaller)source).execute(currentRows);
			currentRows.put(name, row);
		}
	}

	/**
	 * Comprueba filtro si lo tenemos.
	 */
	private boolean checkWhere(boolean allowNull) {
		if (whereClause == null)
			return true;
		Boolean result = (Boolean)whereClause.evaluateMap(currentRows);
		if (result == null) {
			// A null WHERE result means the value is unknown yet. It passes only when allowNull is
			// true.
			if (allowNull) return true;
			throw new DbException("No se ha podido evaluar la cláusula WHERE porque hay un operando nulo.");
		} else {
			return result.booleanValue();
		}
	}

	/**
	 * Comprueba las condiciones de join de las tablas con registro encontrado.
	 */
	@SuppressWarnings("unchecked")
	private boolean checkJoins() {
		if (joinConds == null) return true;

		for (String tableName : (ArrayList<String>)tableNames) {
			Record row = (Record)currentRows.get(tableName);
			// Joins are checked only for bound rows that were found; empty records of missing rows
			// are skipped.
			if (row == null || changedNames.contains(tableName)) continue;

			IndexDef index = (IndexDef)joinConds.get(tableName);
			if (index != null && !index.matches(row)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Enlaza una de las tablas auxiliares al SELECT buscando su registro por la clave.
	 */
	@SuppressWarnings("unchecked")
	private void bindTableRow(String name, TableWriter source, KeyRecord key) {
		TableDef dstTable = source.getSchema();
		KeyDefinition keyDef = key.getLayout();
		// The record bound for this table on the previous row, reused if its key is unchanged.
		Record row = (Record)previousRows.get(name);

		// Resuelve las expresiones de las claves contra los registros actuales.
		for (int j = 0; j < keyDef.columnCount(); ++j) {
			Object value;
			String fullName = name + '.' + keyDef.columnName(j);
			SqlToken expr;
			expr = (SqlToken)links.get(fullName);

			// Si es un identificador, toma el valor de la columna de otra tabla.
			if (expr.getCode() == 59) {
				String tn = mainTableName;
				String on = expr.toString();

				// Splits at the last dot: "cust.id" reads column id of cust, while a bare "id"
				// reads the main table.
				int pos = on.lastIndexOf('.');
				if (pos != -1) {
					tn = on.substring(0, pos);
					on = on.substring(pos + 1);
				}
				Record srcRow = (Record)currentRows.get(tn);
				if (srcRow == null) {
					// The source table must come earlier in tableNames or be the main table, so
					// its row is already bound.
					throw new DbException("El enlace " + tn + '.' + on + " es nulo.");
				}
				int idx = srcRow.getDefinition().columnIndexOf(on);
				value = srcRow.getValue(idx);
			} else {
				value = expr.get();
			}

			// Registro cacheado si todas las columnas coinciden.
			if (row == null || !ValueEquality.equalValues(value, key.getValue(j))) {
				row = null;
				key.setValue(j, value);
			}
		}

		// Reutiliza el registro de la fila anterior.
		if (row != null) {
			currentRows.put(name, row);
			// A cached empty record keeps its not-found mark.
			if (previousChanged.contains(name)) {
				changedNames.add(name);
			}
			return;
		}

		LockHandle locker = null;

		try {
			// Si es limitOne y los datos no son vivos, bloquea el registro.
			if (limitOne && !isLive) {
				// Locks a copy, because key is changed in place by later rows.
				locker = source.lockRow(cacheable, new KeyRecord(key));
			}

			// Obtiene los datos del registro de la tabla.
			row = source.findRowInto(key, (BitArray)indexes.get(name));
			// A missing row binds an empty record of the table and is marked in changedNames, so
			// checkJoins skips it.
			if (row == null) {
				// Fila no encontrada.
				row = new Record(dstTable);
				changedNames.add(name);
			} else if (locker != null) {
				// Se ha encontrado: la sesión se queda con el bloqueo.
				getContext().pushUndo(locker);
				// The undo stack now owns the lock, so finally must not release it.
				locker = null;
			}
		} finally {
			// Releases the lock when no row was found or the lookup threw.
			if (locker != null) {
				locker.release();
			}
		}
		currentRows.put(name, row);
	}

	/**
	 * Añade los valores de los agregados.
	 */
	private void accumulate() {
		for (int i = 0; i < aggregates.length; ++i) {
			Object aggregate = aggregates[i];
			Object value;
			SelectItem expr = (SelectItem)selectItems.get(i);
			switch (expr.getStatementType()) {
				case 22:
					// Cuenta las filas.
					if (aggregate == null) aggregate = 1;
					else aggregate = ((Integer)aggregate).intValue() + 1;
					break;
				case 85:
					// Suma los valores no nulos.
					value = expr.evaluateMap(currentRows);
					if (value != null) {
						if (aggregate == null) {
							// The first non-null value seeds the sum; a column that is always null
							// sums to null.
							aggregate = value;
						} else if (aggregate instanceof Integer) {
							int accu = ((Integer)aggregate).intValue();
							int cur = ((Integer)value).intValue();
							// int addition wraps on overflow.
							aggregate = accu + cur;
						} else if (aggregate instanceof BigDecimal) {
							BigDecimal accu = (BigDecimal)aggregate;
							// Values must have the same type as the running sum, or the cast
							// fails.
							BigDecimal cur = (BigDecimal)value;
							aggregate = accu.add(cur);
						} else {
							throw new DbException("Tipo de resumen erróneo.");
						}
					}
					break;
				default:
					throw new DbException("Operación de resumen erróneo.");
			}
			aggregates[i] = aggregate;
		}
	}

	/**
	 * Computa los valores para todas las columnas.
	 */
	private void evaluateColumns() {
		for (int i = 0; i < aggregates.length; ++i) {
			aggregates[i] = ((SelectItem)selectItems.get(i)).evaluateMap(currentRows);
		}
	}

	/**
	 * Pasa los valores actuales al aggregateStore y reutiliza un array anterior si lo hay.
	 */
	private void swapAggregates() {
		int size = aggregates.length;
		// takeLast hands back an earlier array for reuse or null. The array just added belongs to
		// the store and must not be written again.
		Object oldValue = aggregateStore.takeLast();
		aggregateStore.add(aggregates);
		if (oldValue == null) {
			aggregates = new Object[size];
		} else {
			aggregates = (Object[])oldValue;
			assert aggregates.length == size;
		}
	}

	/**
	 * Vuelca en el DataWriter las columnas recuperadas.
	 */
	private void writeAggregates(DataWriter writer) {
		for (int i = 0; i < aggregates.length; ++i) {
			// The null bitmap comes first, and only the non-null values follow it.
			rowBits.setBit(i, aggregates[i] != null);
		}
		writer.writeBuffer(rowBits);
		Object value;
		for (int i = 0; i < aggregates.length; ++i) {
			if ((value = aggregates[i]) != null) {
				((SelectItem)selectItems.get(i))
					.getResultType().writeValue(writer, value);
			}
		}
	}
}
