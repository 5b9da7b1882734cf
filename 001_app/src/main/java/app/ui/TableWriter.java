package app.ui;

import java.io.IOException;
import java.io.InterruptedIOException;

import lib.util.BitArray;
import lombok.SneakyThrows;

/**
 * Acceso de escritura a los registros e índices de una tabla.
 */
public final class TableWriter
{
  /**
   * Set by the first close, so later calls to close do nothing.
   */
  private boolean closed;

  /** Tabla a la que se accede. */
  final Table table;
  /** Comprobador de cancelación usado en los bloqueos. */
  private final LockWaitCancelCheck lockContext;
  /**
   * A column mask sized to the schema when the writer is built; it is reused for every row read
   * and written.
   */
  private final BitArray buffer;
  /** Puntero a la lista de filas. */
  final TreeCursor rows;
  /** Punteros a las claves de cada índice. */
  private final BTreeCursor[] indexes;

  /** Buffer de lectura con los datos almacenados de una fila. */
  private final ByteArrayReader journal;
  /** Buffer de escritura de una fila. */
  final ByteArrayWriter undoLog;
  /** Lector de los registros. */
  private final StreamValueReader encoder;
  /** Escritor de los registros. */
  final BinaryDataWriter rowCodec;

  /**
   * Abre un cursor sobre las filas de la tabla
   * y otro sobre cada uno de sus índices.
   * @param  table  Tabla destino de las escrituras.
   * @param  lockContext  Comprobador de cancelación usado en los bloqueos.
   */
  TableWriter(Table table, LockWaitCancelCheck lockContext) {
    this.table = table;
    this.journal = new ByteArrayReader();
    this.undoLog = new ByteArrayWriter();
    this.encoder = new StreamValueReader(journal);
    this.rowCodec = new BinaryDataWriter(undoLog);
    this.lockContext = lockContext;
    this.buffer = new BitArray(table.schema.getColumnCount());

    // One cursor over the rows and one per index stay open until close.
    this.rows = table.header.acquire();
    this.indexes = new BTreeCursor[table.indexes.length];
    for (int n = 0; n < indexes.length; n++) {
      indexes[n] = table.indexes[n].openCursor();
    }
  }

  /**
   * Lee la fila de la tabla con el identificador de página indicado.
   * @param  rowNo  Identificador de fila, o 0 si no existe.
   * @param  filtro  Filtro de columnas.
   * @param  clearPassword  {@code true} para sustituir la contraseña
   *          de las filas de SystemTable.
   * @return  Registro con los valores de esa fila, o null si no existe.
   */
  private Record fetchRow(int rowNo, BitArray filtro, boolean clearPassword) {
    // Row id 0 means no row. A page whose value cannot be read also yields null.
    if (rowNo == 0 || !rows.readValue(rowNo, journal)) {
      return null;
    }
    else {
      Record record = new Record(table.schema, encoder, buffer, filtro);
      if (table.hasDefaultSchema
          && clearPassword) {
        // Only a non-null password is replaced by ZERO_FLAG; null passwords stay null.
        if (record.getValue(Table.passwordColumn) != null) {
          record.setValue(Table.passwordColumn, Table.ZERO_FLAG, false);
        }
      }
      return record;
    }
  }

  /**
   * Lee la fila indicada, ocultando la contraseña si es de {@link SystemTable}.
   * @param  rowNo  Página donde está la fila, o 0 si no existe.
   * @return  Registro con los valores de esa fila, o null si no existe.
   */
  public Record getRow(int rowNo) {
    return fetchRow(rowNo, null, true);
  }

  /**
   * Lee la fila indicada, ocultando la contraseña si es de {@link SystemTable}.
   * @param  rowNo  Página donde está la fila, o 0 si no existe.
   * @param  filtro  Filtro de columnas.
   * @return  Registro con los valores de esa fila, o null si no existe.
   */
  public Record getRowInto(int rowNo, BitArray filtro) {
    return fetchRow(rowNo, filtro, true);
  }

  /**
   * Lee la fila indicada, sin ocultar la contraseña.
   * @param  rowNo  Página donde está la fila, o 0 si no existe.
   * @return Registro con los valores de esa fila, o null si no existe.
   */
  public Record getRowNoCheck(int rowNo) {
    return fetchRow(rowNo, null, false);
  }

  /**
   * Selecciona la fila que corresponde a la clave indicada, sin ocultar la contraseña.
   * @param  key  Clave de búsqueda.
   * @return  Registro con los valores de la fila, o null si no existe.
   */
  public Record findRow(KeyRecord key) {
    int rowNo = key.getRecNo();
    if (rowNo == 0) {
      rowNo = findRowId(key);
      return getRowNoCheck(rowNo);
    }
    else {
      // A key that carries its own row id still has to match the values read, or null is returned.
      Record result = getRowNoCheck(rowNo);
      return result == null || !key.matchesFrom(result) ? null : result;
    }
  }

  /**
   * Selecciona la fila que corresponde a la clave indicada.
   * @param  key  Clave de búsqueda.
   * @return  Registro con los valores de la fila, o null si no existe.
   */
  public Record getRowByKey(KeyRecord key) {
    return findRowInto(key, null);
  }

  /**
   * Selecciona la fila que corresponde a la clave indicada.
   * @param  key  Clave de búsqueda.
   * @param  filtro  Filtro de columnas.
   * @return  Registro con los valores de la fila, o null si no existe.
   */
  public Record findRowInto(KeyRecord key, BitArray filtro) {
    int rowNo = key.getRecNo();
    if (rowNo == 0) {
      rowNo = findRowId(key);
      return fetchRow(rowNo, filtro, true);
    }
    else {
      Record result = fetchRow(rowNo, filtro, true);
      if (result == null || !key.matchesFrom(result)) {
        result = null;
      }
      return result;
    }
  }

  /**
   * @return  Número total de filas en esta tabla.
   */
  public int getRowCount() {
    return rows.size();
  }

  /**
   * @return  Recorredor de filas.
   */
  public BatchCounter newScanner() {
    return new BatchCounter(this);
  }

  /**
   * Graba la fila indicada y sus entradas en los índices.
   * Si fallan los índices, se libera la página de la fila.
   * @param  record  Registro con los valores de la fila.
   * @throws IOException  Si falla cualquier acceso.
   */
  public void insert(Record record) throws IOException {
    // The row is stored first to obtain its page. If any index insert fails, that page is freed so
    // no row is left without keys.
    int rowNo = insertRow(record);
    boolean fallo = true;
    try {
      addToIndexes(rowNo, record);
      fallo = false;
    }
    finally {
      if (fallo) {
        rows.freePage(rowNo);
      }
    }
  }

  /**
   * Graba la fila indicada, sin tocar los índices.
   * @param  record  Registro con los valores de la fila.
   * @return  Página donde se ha almacenado.
   * @throws IOException  Si falla cualquier acceso.
   */
  public int insertRow(Record record) throws IOException {
    assert record.getDefinition() == table.schema;
    // The record is encoded into undoLog, and allocatePage stores those bytes in a new page.
    record.writeMasked(rowCodec, buffer);
    return rows.allocatePage(undoLog);
  }

  /**
   * Regenera todos los índices recorriendo las filas.
   * Los índices deben estar vacíos.
   * @throws IOException  Si cualquier acceso falla.
   */
  public void rebuildIndexes() throws IOException {
    String tableName = table.schema.getName();
    int count = getRowCount();
    long time = System.currentTimeMillis();
    BatchCounter counter = newScanner();
    // Performs one full row scan per index; the progress timer is shared across indexes.
    for (int c = 0; c < indexes.length; c++) {
      String message =
          "  Index " + tableName + " " + (c + 1) + "/" + indexes.length + "... ";
      // Indexes must start empty, as Table.reindex leaves them.
      assert indexes[c].size() == 0;
      int n = 1;
      counter.fetchCount();
      while (counter.hasCount()) {
        long newTime = System.currentTimeMillis();
        if (newTime - time > 1000) {
          time = newTime;
          System.out.println(message + n + " / " + count);
        }
        int row = counter.getCount();
        Record value = getRow(row);
        // Non-strict mode: duplicate keys are logged and skipped, so a rebuild does not stop on
        // them.
        addToIndex(row, value, false, c);
        n++;
        counter.advance();
      }
    }
  }

  /**
   * Mete la clave de la fila indicada en cada índice.
   * Si falla alguno, la quita de los índices donde ya se había metido.
   * @param  rowNo  Fila con la que se enlazará el valor de la clave.
   * @param  record  Valores de las columnas.
   * @throws IOException  Si cualquier acceso falla.
   */
  private void addToIndexes(int rowNo, Record record) throws IOException {
    // On failure, c is the index that threw; only the indexes before it are undone.
    int c = 0;
    boolean fallo = true;
    try {
      for (c = 0; c < indexes.length; c++) {
        addToIndex(rowNo, record, true, c);
      }
      fallo = false;
    }
    finally {
      if (fallo) {
        for (int n = 0; n < c; n++) {
          BTreeCursor index = indexes[n];
          int recNo = index.delete(new KeyRecord(index.getDefinition(), rowNo, record));
          assert recNo == rowNo;
        }
      }
    }
  }

  /**
   * Inserta la clave equivalente al registro recibido en el índice indicado.
   * @param  rowNo  Fila donde está el registro.
   * @param  rec  Registro, tal y como se ha grabado en la fila.
   * @param  strict  Indica que se producirá error si la clave estaba repetida.
   * @param  n  Posición del índice.
   */
  private void addToIndex(int rowNo, Record rec, boolean strict, int n) throws IOException {
    try {
      BTreeCursor index = indexes[n];
      KeyRecord key = new KeyRecord(index.getDefinition(), rowNo, rec);
      index.insert(key);
    }
    catch (DuplicateKeyException ex) {
      if (strict) {
        throw ex;
      }
      System.out.println("Row repetida en tabla '" + table.schema.getName()
          + "' índice " + n + ":" + rec);
    }
  }

  /**
   * Altera la fila cuya clave primaria coincide con la del registro antiguo.
   * @param  oldRecord  Registro con los valores antiguos de la fila.
   * @param  newRecord  Nuevos valores de la fila.
   * @throws IOException  Si no existía el registro o cualquier acceso falla.
   */
  public void update(Record oldRecord, Record newRecord) throws IOException {
    // The row is found by the primary key built from the old values, so newRecord may change the
    // primary key.
    KeyDefinition pkey = indexes[table.primaryKeyColumn].getDefinition();
    KeyRecord oldKey = new KeyRecord(pkey, oldRecord);
    int rowNo = findRowId(oldKey);
    if (rowNo == 0) {
      throw new IOException("No se ha encontrado la fila: " + oldKey);
    }
    updateRow(rowNo, oldRecord, newRecord);
  }

  /**
   * Altera el registro que está en la fila indicada,
   * modificando los índices cuyos valores de clave cambien.
   * Si algo falla, se restauran los índices ya modificados.
   * @param  rowNo  Página que contiene la fila.
   * @param  oldRecord  Registro antiguo.
   * @param  newRecord  Nuevos valores de la fila.
   * @throws IOException  Si cualquier acceso falla.
   */
  public void updateRow(int rowNo, Record oldRecord, Record newRecord)
      throws IOException {
    assert rowNo > 0;

    boolean fallo = true;
    int col = 0, actualizados = 0;
    try {
      assert table.schema == newRecord.getDefinition();
      assert table.schema == oldRecord.getDefinition();

      for (; col < indexes.length; col++) {
        BTreeCursor index = indexes[col];
        KeyDefinition key = index.getDefinition();
        KeyRecord cambiada = newRecord.makeKeyAt(oldRecord, key, rowNo);
        if (cambiada != null) {
          int recNo = index.delete(new KeyRecord(key, rowNo, oldRecord));
          assert recNo == rowNo;
          // Temporary increment: if the insert throws, col already counts this index, so rollback
          // puts its old key back. actualizados rises only after the insert succeeds, so rollback
          // does not delete a new key that was never added.
          col++;
          index.insert(cambiada);
          actualizados = col;
          // Restores col so the loop moves on to the next index.
          col--;
        }
      }

      // Actualizar el registro
      newRecord.writeMasked(rowCodec, buffer);
      // The row is written after the indexes, so a failed index update leaves the stored row
      // untouched.
      rows.assignPage(rowNo, undoLog);

      fallo = false;
    }
    finally {
      if (fallo) {
        // For each index whose key changed, rollback removes the new key if it was inserted and
        // reinserts the old one. Unchanged keys give null and are skipped.
        for (int n = 0; n < col; n++) {
          BTreeCursor index = indexes[n];
          KeyDefinition key = index.getDefinition();
          KeyRecord recuperada = oldRecord.makeKeyAt(newRecord, key, rowNo);
          if (recuperada != null) {
            if (n < actualizados) {
              int recNo = index.delete(new KeyRecord(key, rowNo, newRecord));
              assert recNo == rowNo;
            }
            index.insert(recuperada);
          }
        }
      }
    }
  }

  /**
   * Elimina la fila cuya clave primaria coincida con la del registro.
   * @param  record  Registro con los valores de la fila.
   * @throws IOException  Si no existía el registro o cualquier acceso falla.
   */
  public void delete(Record record) throws IOException {
    KeyDefinition pkey = indexes[table.primaryKeyColumn].getDefinition();
    KeyRecord key = new KeyRecord(pkey, record);
    int rowNo = findRowId(key);
    if (rowNo == 0) {
      throw new IOException("No se ha encontrado la fila: " + key);
    }
    removeRow(rowNo, record);
  }

  /**
   * Quita la fila dada y sus entradas en los índices.
   * @param  row  Página que corresponde a la fila.
   * @param  rec  Valores de la fila.
   * @throws IOException  Si falla algún acceso.
   */
  public void removeRow(int row, Record rec) throws IOException {
    // Entries are deleted using keys built from rec, so rec must hold the stored values. The page
    // is freed last.
    for (BTreeCursor index : indexes) {
      KeyDefinition key = index.getDefinition();
      // Borrar la entrada del índice a partir de los valores de la fila
      KeyRecord antigua = new KeyRecord(key, row, rec);
      int recNo = index.delete(antigua);
      assert recNo == row;
    }
    rows.freePage(row);
  }

  /**
   * Busca la clave en su índice.
   * @param  key  Clave de búsqueda.
   * @return Página donde está la fila, o 0 si no existe.
   */
  int findRowId(KeyRecord key) {
    return indexes[key.getColumnCount()].count(key);
  }

  /**
   * @return  Identificador de fila dado por el cursor de filas.
   */
  public int getLastId() {
    return rows.firstKey();
  }

  /**
   * Busca la fila siguiente a la dada.
   * @param  id  Identificador de página donde está la fila.
   * @return Identificador de la fila siguiente.
   */
  public int getNextRowId(int id) {
    return rows.nextKey(id);
  }

  /**
   * @return Cursor hacia delante sobre el índice de la clave primaria.
   */
  public DirectedCursor newPrimaryCursor() {
    return new DirectedCursor(indexes[table.primaryKeyColumn], true);
  }

  /**
   * Crea un cursor hacia delante en el índice especificado.
   * @param  keyNo  Posición del índice en la definición de la tabla.
   * @return  Cursor sobre el índice indicado.
   */
  public DirectedCursor newIndexCursor(int keyNo) {
    return new DirectedCursor(indexes[keyNo], true);
  }

  /**
   * Crea un cursor en el índice especificado.
   * @param  keyNo  Posición del índice en la definición de la tabla.
   * @param  forward  Sentido del recorrido.
   * @return  Cursor sobre el índice indicado.
   */
  public DirectedCursor newCursorOn(int keyNo, boolean forward) {
    return new DirectedCursor(indexes[keyNo], forward);
  }

  /**
   * @return  Definición de la tabla que gestiona este escritor.
   */
  public TableDef getSchema() {
    return table.schema;
  }

  /**
   * @return  Indicador de la definición de la tabla.
   */
  public boolean hasPrimaryKey() {
    return table.schema.hasPrimaryKey();
  }

  /**
   * Cierra el cursor de filas y los de los índices.
   * @throws IOException  Si falla algún acceso.
   */
  public void close() throws IOException {
    if (!closed) {
      closed = true;
      rows.close();
      for (BTreeCursor index : indexes) {
        index.close();
      }
    }
  }

  /**
   * @return  {@code true} si el fichero de filas admite escritura (no es de sólo lectura).
   */
  public boolean isDirty() {
    return rows.isAtEnd();
  }

  /**
   * @return Indica si este escritor se ha cerrado.
   */
  public boolean isClosed() {
    return closed;
  }

  /**
   * Establece un bloqueo sobre la clave indicada.
   * @param  forWriting  {@code true} si el bloqueo ha de ser de escritura.
   * @param  key  Clave a bloquear, con sus valores hash calculados.
   * @return  Liberador del bloqueo; {@link LockHandle#NONE} si no hay gestor de bloqueos.
   */
  @SneakyThrows
  public LockHandle lockRow(boolean forWriting, KeyRecord key) {
    try {
      assert key.isHashed();
      // Locks a single key, whose hashes must already be computed. It uses the cancel check given
      // when the writer was opened.
      return table.locker == null ? LockHandle.NONE : table.locker.lockKey(forWriting, key, lockContext);
    }
    catch (InterruptedException ex) {
      // The checked InterruptedException is rethrown as InterruptedIOException with the same stack
      // trace.
      InterruptedIOException ex2 = new InterruptedIOException();
      ex2.setStackTrace(ex.getStackTrace());
      throw ex2;
    }
  }

  /**
   * Pide bloqueo de toda la tabla, si hay gestor de bloqueos.
   */
  public void lockTable() {
    if (table.locker != null) {
      table.locker.lockAll();
    }
  }

  /**
   * Suelta el bloqueo de toda la tabla, si hay gestor de bloqueos.
   */
  public void unlockTable() {
    if (table.locker != null) {
      table.locker.unlockAll();
    }
  }
}
