package app.ui;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Types;

import lib.util.BitArray;
import lombok.SneakyThrows;

/**
 * Tabla de la base de datos, con sus filas y sus índices.
 */
public final class Table
{
  /**
   * Null when the table lives in a shared PageFile. Only then do compact and drop leave the file
   * itself alone; with a file they resize or delete it.
   */
  private final File file; // Es null si la tabla está en un fichero compartido
  private final PageFile storage;
  /** Gestor de las páginas donde se almacenan las filas de esta tabla. */
  final BTree header;
  private final NodeQueue format;

  private final boolean readOnly;

  /**
   * Stays -1 when the schema has no primary key. TableWriter.update, delete and newPrimaryCursor
   * use it as an array position, so they need a keyed table.
   */
  int primaryKeyColumn = -1;
  BTreeIndex[] indexes;
  /** Descripción de la tabla. */
  TableDef schema;

  private KeyStateMap metadata;
  /** Gestor de bloqueos de la tabla. Es null si no se recibió grupo de bloqueo. */
  final KeyedLockManager locker;

  /**
   * Indica si el esquema es el de SystemTable.
   * Si es así, al leer filas se puede sustituir la contraseña por {@link #ZERO_FLAG}.
   */
  final boolean hasDefaultSchema;

  /** Vector de un byte con valor cero. */
  static final byte[] ZERO_FLAG = { 0 };

  /**
   * Columna PASSWORD de SystemTable.
   */
  static final int passwordColumn = SystemTable.schema.columnIndexOf("PASSWORD");

  /**
   * Construye la tabla en un fichero independiente.
   * @param  file  Fichero que almacena esta tabla.
   * @param  format  Formato de los nodos de páginas.
   * @param  schema  Definición de la tabla.
   * @throws IOException  Si no se puede acceder al fichero.
   */
  public Table(File file, NodeQueue format, TableDef schema) throws IOException {
    // The table gets its own file with 4096-byte pages, a fresh KeyStateMap, no lock manager and
    // write access.
    this(
        file,
        new PageFile(file, 4096),
        format,
        schema,
        new KeyStateMap(),
        null,   // Sin gestor de bloqueos
        false);
  }

  /**
   * Construye la tabla a partir de un fichero compartido.
   * @param  storage  Fichero que almacena las tablas de la base de datos,
   *          previamente abierto.
   * @param  format  Formato de los nodos de páginas.
   * @param  schema  Definición de la tabla.
   * @param  metadata  Páginas donde empieza cada estructura de cada tabla.
   * @throws IOException  Si falla el acceso a la página de cabecera.
   */
  public Table(
      PageFile storage,
      NodeQueue format,
      TableDef schema,
      KeyStateMap metadata)
      throws IOException {
    this(
        null,
        storage,
        format,
        schema,
        metadata,
        null,   // Sin gestor de bloqueos
        false);
  }
  /**
   * Construye la tabla a partir de un fichero compartido.
   * @param  storage  Fichero que almacena las tablas de la base de datos,
   *          previamente abierto.
   * @param  format  Formato de los nodos de páginas.
   * @param  schema  Definición de la tabla.
   * @param  metadata  Páginas donde empieza cada estructura de cada tabla.
   * @param  sharedMutex  Grupo de bloqueo; si es null no se gestionan bloqueos.
   * @param  readOnly  Indica si la tabla se abre sólo para lectura.
   * @throws IOException  Si falla el acceso a la página de cabecera.
   */
  public Table(
      PageFile storage,
      NodeQueue format,
      TableDef schema,
      KeyStateMap metadata,
      LockGroup sharedMutex,
      boolean readOnly)
      throws IOException {
    this(null, storage, format, schema, metadata, sharedMutex, readOnly);
  }
  /**
   * Construye la tabla en un fichero independiente o compartido.
   * @param  file  Fichero que almacena esta tabla,
   *               o null si es compartido.
   * @param  storage  Fichero que contiene la tabla, previamente abierto.
   * @param  format  Formato de los nodos de páginas.
   * @param  schema  Definición de la tabla.
   * @param  metadata  Páginas donde empieza cada estructura de cada tabla.
   * @param  sharedMutex  Grupo de bloqueo; si es null no se gestionan bloqueos.
   * @param  readOnly  Indica si la tabla se abre sólo para lectura.
   * @throws IOException  Si falla el acceso a la página de cabecera.
   */
  private Table(
      File file,
      PageFile storage,
      NodeQueue format,
      TableDef schema,
      KeyStateMap metadata,
      LockGroup sharedMutex,
      boolean readOnly) throws IOException {
    this.file = file;
    this.storage = storage;
    this.format = format;
    this.schema = schema;
    this.metadata = metadata;
    // This is an identity comparison. Only the SystemTable.schema instance itself enables password
    // masking in TableWriter.
    this.hasDefaultSchema = schema == SystemTable.schema;
    this.locker = sharedMutex == null
        ? null
        : new KeyedLockManager(sharedMutex);
    this.readOnly = readOnly;

    // A header page of 0 in the map means the table has no storage yet. BTree then creates
    // it, and its page is recorded so the next open finds it.
    int headerPage = metadata.getCount(schema);
    this.header = new BTree(storage, headerPage, format, readOnly);
    if (headerPage == 0) {
      metadata.setCount(schema, header.getHeaderPage());
    }

    loadIndexes();
  }

  /**
   * Abre los índices según la definición de la tabla.
   * @throws IOException  Si no puede establecer acceso al fichero.
   */
  private void loadIndexes() throws IOException {
    final int indexCount = schema.getKeyCount();
    indexes = new BTreeIndex[indexCount];

    for (int n = 0; n < indexCount; n++) {
      // The same rule applies to each index. A root page of 0 makes BTreeIndex allocate one, and
      // that page is written back to the map.
      int pageId = metadata.getAt(schema, n);
      indexes[n] = new BTreeIndex(
          storage, format, schema.getKey(n), pageId, readOnly);
      if (pageId == 0) {
        metadata.setAt(schema, n, indexes[n].getPageId());
      }
    }

    primaryKeyColumn = -1;
    if (schema.hasPrimaryKey()) {
      int indexNo = schema.indexOf("PRIMARY KEY");
      primaryKeyColumn = schema.getConstraint(indexNo).getColumns().getPosition();
    }
  }

  /**
   * @return  Descripción de esta tabla.
   */
  public TableDef getSchema() {
    return schema;
  }

  /**
   * Trata de persistir en el soporte las páginas dirty.
   */
  public void flush() {
    // Spins until the header reports everything written; there is no retry limit.
    while (!header.flushNext())
      ;
    // Se reintenta cada índice hasta que lo consiga
    for (int n = 0; n < indexes.length; n++) {
      if (indexes[n].tryFlush()) {
        continue;
      }
      // Stepping back makes the loop retry the same index. flush therefore returns only after
      // every index has accepted its flush.
      n--;
    }
  }

  /**
   * Regenera todos los índices a partir de las filas almacenadas.
   * @throws IOException  Si no puede establecer acceso al fichero.
   */
  public void reindex() throws IOException {
    // The order matters. Old index data is destroyed first, then the map entries are zeroed so
    // loadIndexes allocates new roots. Only then are keys rebuilt from the rows.
    assert !readOnly;

    String tableName = schema.getName();
    String message = "Reindex " + tableName + "... ";
    System.out.println(message);
    updateProgress(tableName);
    resetMetadata();
    loadIndexes();

    TableWriter writer = openWriter();
    try {
      writer.rebuildIndexes();
    }
    finally {
      writer.close();
    }
  }

  /**
   * Pone a cero en la {@link KeyStateMap} la página de cada índice.
   */
  private void resetMetadata() {
    int indexCount = schema.getKeyCount();
    for (int n = 0; n < indexCount; n++) {
      metadata.setAt(schema, n, 0);
    }
  }

  /**
   * @return  Número de accesos a la página de cabecera.
   */
  public int getHeaderCount() {
    return header.getAccessCount();
  }

  /**
   * Optimiza el almacenamiento en disco.
   * Si la tabla está en un fichero independiente y sin fragmentar,
   * vacía las caches y ajusta el número de páginas del fichero;
   * en otro caso, vacía la cabecera y los índices.
   * @throws IOException  Si falla la escritura.
   */
  public void compact() throws IOException {
    // Only a private file whose structures sit in the expected consecutive pages is shrunk by
    // setting its page count.
    if (file != null && isCompactLayout()) {
      int idxCount = schema.getKeyCount();

      // Without indexes the size comes from the header page. A header at page 1 gives 1 + 2 = 3,
      // and the final count is 3 + 2 = 5.
      int pageCount = metadata.getCount(schema) + 2;
      while (!header.flushNext());
      header.reset();

      for (BTreeIndex index : indexes) {
        while (!index.tryFlush());
        index.truncate();
      }

      if (idxCount > 0) {
        // With indexes the last index root decides the size. Roots at 3 and 5 give 5 + 2 = 7, and
        // a page count of 9.
        pageCount = metadata.getAt(schema, idxCount - 1) + 2;
      }

      storage.setPageCount(pageCount + 2);
    }
    else {
      String tableName = schema.getName();
      header.clear(tableName);
      int n = 1;
      for (BTreeIndex index : indexes) {
        index.clear(tableName + " " + n + "/" + indexes.length);
        n++;
      }
    }
  }

  /**
   * Indica si el orden de las diferentes estructuras
   * es compacto y correlativo.
   * @return  true si no hay fragmentación, false en otro caso.
   */
  private boolean isCompactLayout() {
    // The expected layout is the header at page 1 and index roots at 3, 5, 7, ..., two pages apart
    // in index order.
    if (metadata.getCount(schema) != 1) {
      return false;
    }

    int pageId = 3;
    int idxCount = schema.getKeyCount();
    for (int n = 0; n < idxCount; n++) {
      if (metadata.getAt(schema, n) != pageId) {
        return false;
      }
      pageId += 2;
    }
    return true;
  }

  /**
   * Elimina todos los datos de esta tabla, es decir, sus filas e índices.
   * @throws IOException  Si falla la escritura.
   */
  public void drop() throws IOException {
    // In a shared file only this table's pages are released. A private file is flushed and then
    // deleted whole.
    if (file == null) {
      String tableName = schema.getName();
      header.destroy(tableName);
      updateProgress(tableName);
    }
    else {
      while (!header.flushNext());
      for (BTreeIndex index : indexes) {
        while (!index.tryFlush());
      }
      // File.delete reports failure by returning false; that is turned into an IOException here.
      if (!file.delete()) {
        throw new IOException("No se ha podido eliminar: " + file);
      }
    }
  }

  /**
   * Destruye cada uno de los índices de esta tabla.
   * @param tableName  Nombre de la tabla.
   * @throws IOException  Si falla la escritura.
   */
  private void updateProgress(String tableName) throws IOException {
    // Destroys every index, labelling each one as table name plus "n/total".
    int n = 1;
    for (BTreeIndex index : indexes) {
      index.destroy(tableName + " " + n + "/" + indexes.length);
      n++;
    }
  }

  /**
   * Asigna una definición a esta tabla.
   * @param  newSchema  Nueva descripción de la tabla.
   * @throws IOException  Si falla el trasvase de los registros.
   */
  public void alter(TableDef newSchema) throws IOException {
    assert schema.getName().equals(newSchema.getName());

    // Compatible schemas keep the stored rows as they are; otherwise every row is rewritten.
    if (schema.isCompatibleWith(newSchema)) {
      applySchema(newSchema);
    }
    else {
      alterByCopy(newSchema);
    }
  }

  /**
   * Reescribe todos los registros con el nuevo esquema
   * y después lo aplica.
   * @param  newSchema  Nueva descripción de la tabla.
   * @throws IOException  Si falla el trasvase de los registros.
   */
  private void alterByCopy(TableDef newSchema) throws IOException {
    String tableName = newSchema.getName();
    String message = "  Alter " + tableName + "... ";
    System.out.println(message);

    TableWriter writer = null;
    BitArray filter = new BitArray(newSchema.getColumnCount());
    try {
      // When the index layout changes, the old keys are cleared first. applySchema rebuilds them
      // after the rows are converted.
      if (!schema.sameIndexLayout(newSchema)) {
        int n = 1;
        for (BTreeIndex index : indexes) {
          index.clear(tableName + " " + n + "/" + indexes.length);
          n++;
        }
      }
      writer = openWriter();
      final Record record = new Record(newSchema);
      int actual = 1;
      int total = writer.getRowCount();
      // Progress is printed at most once per second.
      long time = System.currentTimeMillis();
      BatchCounter counter = writer.newScanner();
      counter.fetchCount();
      while (counter.hasCount()) {
        long newTime = System.currentTimeMillis();
        if (newTime - time > 1000) {
          time = newTime;
          System.out.println(message + actual + " / " + total);
        }
        int count = counter.getCount();
        // Se sobreescribe la fila en su misma página
        convertValues(writer.getRow(count), record);
        record.writeMasked(writer.rowCodec, filter);
        writer.rows.assignPage(count, writer.undoLog);
        actual++;
        counter.advance();
      }
      writer.close();
      // Cleared so the finally block does not close the writer a second time.
      writer = null;

      applySchema(newSchema);
    }
    catch (Exception ex) {
      throw new DbException(ex);
    }
    finally {
      if (writer != null) {
        writer.close();
      }
    }
  }

  /**
   * Copia los valores de un registro a otro con el esquema destino,
   * recortando los textos a la precisión de la columna destino
   * y ajustando la escala de los decimales.
   * Las columnas que no se pueden copiar quedan a null.
   * @param  source  Registro origen.
   * @param  target  Registro destino con el esquema actualizado.
   */
  private void convertValues(Record source, Record target) {
    TableDef oldSchema = source.getDefinition();
    TableDef newSchema = target.getDefinition();
    int count = newSchema.getColumnCount();

    for (int n = 0; n < count; n++) {
      try {
        // Set to null first, so a column that throws below keeps null rather than an older value.
        target.setValue(n, null, false);

        Column column = newSchema.getColumn(n);
        int position = oldSchema.columnIndexOf(column.getName());
        Object value = source.getValue(position);

        if (value instanceof String) {
          ColumnType type = column.getType();
          int precision = type.getPrecision();
          // Only kind 8 strings other than LONGVARCHAR are cut. For example, VARCHAR(5) turns
          // "abcdefgh" into "abcde".
          if (type.getKind() == 8
              && type.getSqlType() != Types.LONGVARCHAR
              && ((String) value).length() > precision) {
            value = ((String) value).substring(0, precision);
          }
        }
        else if (value instanceof BigDecimal) {
          ColumnType type = column.getType();
          int precision = column.getType().getPrecision();
          Column oldColumn = oldSchema.getColumn(position);
          // A decimal is rescaled only when the precision changed and is not -1. For example,
          // precision 2 turns 1.235 into 1.24 with HALF_UP.
          if (type.getKind() == 5
              && precision >= 0
              && precision != oldColumn.getType().getPrecision()) {
            value = ((BigDecimal) value).setScale(precision, RoundingMode.HALF_UP);
          }
        }
        target.setValue(n, value, false);
      }
      catch (NoColumnException | BadColumnTypeException ignored) {
      }
    }
  }

  /**
   * Asigna el nuevo esquema; si cambian los índices, los regenera.
   * @param  newSchema  Nueva versión del esquema.
   * @throws IOException  Si falla la generación de los índices.
   */
  private void applySchema(TableDef newSchema) throws IOException {
    assert !readOnly;
    // With the same index layout, the indexes are only reopened on the pages already recorded.
    if (schema.sameIndexLayout(newSchema)) {
      schema = newSchema;
      loadIndexes();
    }
    else {
      schema = newSchema;
      // Recrea los índices, borrando sus datos
      // e insertando a partir de los registros
      reindex();
    }
  }

  /**
   * Obtiene bloqueo de la tabla.
   * @param  w  {@code true} si el bloqueo ha de ser de escritura.
   * @param  cancelCheck  Comprobador de cancelación de la espera.
   * @return  Liberador del bloqueo; {@link LockHandle#NONE} si no hay gestor de bloqueos.
   */
  @SneakyThrows
  public LockHandle lock(boolean w, LockWaitCancelCheck cancelCheck) {
    try {
      // Without a lock group every caller gets LockHandle.NONE.
      return locker == null
          ? LockHandle.NONE
          : locker.lockGlobal(w, cancelCheck);
    }
    catch (InterruptedException ex) {
      // The checked InterruptedException is rethrown as InterruptedIOException with the original
      // stack trace. SneakyThrows lets it pass without a throws clause.
      InterruptedIOException ex2 = new InterruptedIOException();
      ex2.setStackTrace(ex.getStackTrace());
      throw ex2;
    }
  }

  /**
   * Crea un objeto para insertar, alterar y eliminar filas y sus índices.
   * @return Escritor dirigido por esta tabla.
   */
  public TableWriter openWriter() {
    // A writer opened here passes a null cancel check to lockRow.
    return new TableWriter(this, null);
  }

  /**
   * Crea un objeto para insertar, alterar y eliminar filas y sus índices.
   * @param  cancelCheck  Comprobador de cancelación usado en los bloqueos.
   * @return Escritor dirigido por esta tabla.
   */
  public TableWriter openWriterWithLock(LockWaitCancelCheck cancelCheck) {
    return new TableWriter(this, cancelCheck);
  }
}
