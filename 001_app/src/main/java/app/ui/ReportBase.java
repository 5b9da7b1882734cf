/*
 * Base class of all reports. It keeps the run settings (title, output name, destination, copies,
 * page size, margins, orientation) and starts a run through a ReportThread, either with start() or
 * through a ReportRunTask, depending on runAsync. Subclasses supply pages by overriding
 * createPage, createQuery or createExport. The static helpers pack rows and FMT_OBSERV observation
 * text into ColumnTable pages: padRows and countRowsOnPages plan the slots, and fillPage writes
 * the text. The owning application is held through a weak reference and reached again with
 * getOwner for output streams, errors and event-queue tasks.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.JPanel;

import lib.util.Holder;
import lib.util.SimpleHolder;
import lib.util.XArray;

public abstract class ReportBase {

  ///////////////////////////////////////////////////////////////////////////
  // Propiedades de instancia ///////////////////////////////////////////////

  private WeakReference ownerRef;

  /**
   * Mirrored into the frame's title by setTitle once a frame exists.
   */
  String title;
  /**
   * Set by the first ReportFrame built for this report; refreshOrRun restores it instead of
   * running again.
   */
  RecordFrame frame;

  /**
   * Read and written through the holder from getTitleHolder, separately from title.
   */
  String outputName;

  boolean
    allowPrint = true,
    allowPreview = true,
    runAsync = true, hasOwner;

  int copies = 1;

  Rectangle pageBounds;

  Dimension pageSize = PrintLayout.getPageSize();
  Insets pageMargins = PrintLayout.getMargins();

  // The page size starts upright, so the report starts in portrait.
  boolean portrait = true;

  /**
   * One shared zero-margin Insets that clearMargins assigns in place of the current margins.
   */
  private static final Insets NO_MARGINS =
    new Insets(0, 0, 0, 0);

  ///////////////////////////////////////////////////////////////////////////
  // Inicialización de la instancia /////////////////////////////////////////

  public ReportBase(Application owner, String title) {
    // A weak reference does not keep the application reachable, so getOwner returns null once it
    // has been collected.
    this.ownerRef = new WeakReference(owner);
    this.title = title;
    hasOwner = owner.getOptions() != null;
  }

  public void clearMargins() {
    pageMargins = NO_MARGINS;
  }

  public void setLandscape(boolean value) {
    // The argument is the portrait flag: false turns the page to landscape (the wide VAT books),
    // true back to portrait. Width and height are swapped only when the orientation changes.
    if (portrait != value) {
      portrait = value;
      int width = pageSize.width;
      pageSize.width = pageSize.height;
      pageSize.height = width;
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // Propiedades de la instancia ////////////////////////////////////////////

  public Holder getTitleHolder() {
    // Each call returns a new accessor bound to outputName, not to title.
    return new ReportTitleAccessor(this);
  }

  /**
   * Holds "Mail" only; every other destination lives in destinationChoice, which starts at
   * "Pantalla".
   */
  String destinationType;
  private Holder destinationChoice = new SimpleHolder("Pantalla");

  public void setDestination(Object destination) {
    // "Mail" is stored apart and leaves the chooser's selection as it was; any other value clears
    // it and is stored in the chooser.
    if ("Mail".equals(destination))
      destinationType = "Mail";
    else {
      destinationType = null;
      destinationChoice.set(destination);
    }
  }

  public String getDestination() {
    // A pending "Mail" wins over the chooser's selection, which is cast to String.
    return destinationType != null
      ? destinationType
      : (String)destinationChoice.get();
  }

  public static ChoiceGroup createDestinationChooser(
    boolean allowExcel
  ) {
    // Items keep this order, with "Excel" added last and only when allowed.
    ChoiceGroup choices = new ChoiceGroup(false);
    choices.finishInit();
    choices.addItem("Pantalla");
    choices.addItem("Impresora");
    choices.addItem("PDF");
    if (allowExcel) choices.addItem("Excel");
    return choices;
  }

  public ChoiceGroup newDestinationChooser() {
    return buildDestinationChooser(false);
  }

  public ChoiceGroup buildDestinationChooser(
    boolean allowExcel
  ) {
    // The current destination is read before the holder is replaced, so the new chooser starts
    // with the same selection.
    String current = getDestination();
    destinationChoice = createDestinationChooser(allowExcel);
    destinationChoice.set(current);
    return (ChoiceGroup)destinationChoice;
  }

  public JPanel createDestinationPanel(boolean allowExcel) {
    GridFormPanel panel = new GridFormPanel();
    panel.setBorder(new LabeledBorder());
    panel.addLabeledRow("Destino:",
      buildDestinationChooser(allowExcel));
    return panel;
  }

  ///////////////////////////////////////////////////////////////////////////
  // Ejecución del informe //////////////////////////////////////////////////

  public void refreshOrRun() throws SQLException {
    // Before any frame exists this runs with null parameters; afterwards it only restores the
    // existing frame.
    if (frame == null) startExecution(null);
    else frame.restoreFrame();
  }

  public void execute(Row params) throws SQLException {
    startExecution(params);
  }

  void startExecution(Row params)
  throws SQLException {
    // createRunner may be overridden, so the runner is built before the way of running it is
    // chosen. A synchronous run goes through ReportRunTask, whose perform calls the runner's run
    // directly.
    ReportThread task = createRunner(params);
    if (runAsync)
      task.start();
    else
      new ReportRunTask(this, this, task).execute();
  }

  ///////////////////////////////////////////////////////////////////////////
  // Relaciónes con la aplicación ///////////////////////////////////////////

  public RecordFrame getFrame() {
    return frame;
  }

  public Application getOwner() {
    return (Application)ownerRef.get();
  }

  ///////////////////////////////////////////////////////////////////////////
  // Información ////////////////////////////////////////////////////////////

  public void setTitle(String title) {
    this.title = title;
    // Keeps an open frame's title in step with the report.
    if (frame != null) frame.setTitle(title);
  }

  public String getTitle() {
    return title;
  }

  ///////////////////////////////////////////////////////////////////////////
  // Construcción de página /////////////////////////////////////////////////

  public void fillCells(
    SQLQuery query, int prefixLength, ArrayList columns, ColumnTable table
  ) {
    try {
      for (String name : (ArrayList<String>)columns) {
        // The query column is the table column name with its first prefixLength characters
        // dropped: prefix 2 turns "T_NOMBRE" into "NOMBRE".
        table.setColumnValue(name, query.get(name.substring(prefixLength)));
      }
      // Layout and underlining run once, after every column of the row has its value.
      table.layoutAndUnderline(columns);
    }
    catch (Exception x) {
      // SQLQuery.get passes SQL errors on without declaring them; only those are reported.
      if (!(x instanceof SQLException)) throw x;
      reportError(x);
    }
  }

  public void fillCells(SQLQuery query, ArrayList columns, ColumnTable table) {
    // With prefix 0 the table columns carry the query's column names unchanged.
    fillCells(query, 0, columns, table);
  }

  ///////////////////////////////////////////////////////////////////////////
  // Creación de páginas ////////////////////////////////////////////////////

  public SQLQuery createQuery(Connection c, Row params) {
    // Subclases anuladoras.
    return null;
  }

  public PageSource createPage(Rectangle pageBounds, Connection c, Row params)
  throws SQLException {
    // Las subclases que lo usen deben anularlo.
    throw new AssertionError();
  }

  /**
   * Plain page with the standard title, date and page-number frame, titled with the report's
   * title.
   */
  public PageSource createTextPage(Rectangle pageBounds, Connection c, Row params) {
    return new ReportPage(this, pageBounds);
  }

  public RowSource createExport(
    PrintContext ctx, Connection c, Row params
  ) throws IOException, SQLException {
    // Esta subclase permite anularlo opcionalmente.
    return null;
  }

  ///////////////////////////////////////////////////////////////////////////
  // Organización de las columnas ///////////////////////////////////////////

  public ReportThread createRunner(Row params) throws SQLException {
    // Default runner; subclasses can override it to change how a run is executed.
    return new ReportThread(this, params);
  }

  ///////////////////////////////////////////////////////////////////////////
  // ColumnTable padding
  
  public static boolean isPageFull(XArray out, ColumnTable sample) {
    // True when the last page is started but not full and its last slot holds a row. For width 40
    // and 85 slots, 5 are on the last page. An empty out gives 0, and the && stops before get(-1)
    // is reached.
    return (out.size() % sample.getWidth()) > 0
      && out.get(out.size() - 1) != null;
  }

  /**
   * Rows needed by the observation list. When the rows of a page equal the rows the FMT_OBSERV
   * column holds (same font) it is one per entry. Otherwise list 10, page rows 4 and column rows 8
   * gives 5, plus 1 when the height ratio falls short.
   */
  private static int countFormatRows(ColumnTable sample, XArray list) {
    // An empty list counts as zero rows, which countRowsOnPages reads as having no observations.
    if (list.isEmpty()) return 0;
    int width = sample.getWidth();
    int narrow = sample.getColumnHeight("FMT_OBSERV");
    if (width == narrow)
      return list.size();
    else {
      assert width < narrow;
      int rows = list.size() * width / narrow;
      if (rows * FontStyles.VAR_9.getLineHeight() / 
          sample.getColumnStyle("FMT_OBSERV").getLineHeight() < list.size())
        ++rows;
      return rows;
    }
  }

  /**
   * Appends list to out after null slots, so the block ends at the bottom of the page where it
   * fits. Only rows for star are counted; its entries are not added. Example: width 40, pageRows
   * 40, 25 slots used, last one non-null, list of 5, empty star. A separating null makes 26,
   * pageRestRows is 14 >= 5, so 9 nulls go in and the list fills slots 36 to 40.
   */
  public static void padRows(
    XArray out,
    XArray list, XArray star,
    ColumnTable sample, int pageNo
  ) {
    if (list.size() > 0 && isPageFull(out, sample))
      out.add(null);

    int width = sample.getWidth(),
      pageRows = sample.getPageRows(pageNo),
      rowsDone = out.size() % width,
      pageRest = width - rowsDone,
      pageRestRows = pageRows - rowsDone,
      pageSpaces = 0;

    int romeoRows = sample.getPageRows(pageNo - sample.getPageOffset()),
      starRows = countFormatRows(sample, star);
      
    // One more row for the star block itself when it has entries.
    if (!star.isEmpty()) ++starRows;
      
    // A list that fits on one page but not in what is left moves to a new page: with width 40, 38
    // slots used and 5 entries, 2 nulls close the page.
    if (list.size() < width && pageRest < list.size()) {
      while (rowsDone++ < width) {
        out.add(null);
      }
      pageRest = width;
      pageRestRows = pageRows;
    }
    // First choice: the list and the star rows fit in the rows left, so pad until they end at the
    // page's last row. Second choice: the list fits in the slots left and the star rows fit on the
    // page given by the offset, so pad until the list ends at the page's last slot. Otherwise no
    // padding is added.
    if (pageRestRows >= list.size() + starRows)            
      pageSpaces = pageRestRows - list.size() - starRows;
    else if (pageRest > list.size() && starRows - 1 <= romeoRows)
      pageSpaces = pageRest - list.size();

    for (int cursor = 0; cursor < pageSpaces; ++cursor) {
      out.add(null);
    }
    out.addAll(list);
  }

  /**
   * Counts pages from the slots in out and the rows the observation list needs, using width slots
   * per page and the page rows given by the sample. Example: width 40, 85 slots and pageRows 40
   * give k = 2 and lastWidth = 5. With no observations that is 3. With 5 format rows (6 with the
   * extra row) it is k = 3, and 5 + 6 = 11 <= 40, so 3 as well.
   */
  public static int countRowsOnPages(
    XArray out, XArray list, ColumnTable sample, int pageNo
  ) {
    int width = sample.getWidth(),
      pageRows = sample.getPageRows(pageNo),
      fillCount = out.size();

    int formatRows =
      countFormatRows(sample, list);
    // One row is added on top of the format rows when there are any, the same extra row padRows
    // adds for star.
    int romeoRows = formatRows == 0 ? 0 : formatRows + 1;

    int hotel = sample.getPageOffset(),
      hotel1 = sample.getPageRows(-hotel),
      hotel2 = sample.getPageRows(pageNo - hotel),
      k = fillCount / width, lastWidth = fillCount % width;

    if (romeoRows == 0) // No hay observaciones.
      return (lastWidth <= pageRows) ? k + 1 : k + 2;

    if (lastWidth > 0) {
      ++k; // Agrego el final.
      if (lastWidth + romeoRows <= width) { // Caben en una linea.
        return (lastWidth + romeoRows <= pageRows) ? k : k + 1;
      }
      else {
        // Quedan en dos l:neas
        formatRows -= width - lastWidth - 1;
          assert formatRows > 0;
        return k + formatRows / hotel1 + ((formatRows % hotel1 <= hotel2) ? 1 : 2);
      }
    } else {
      return k + formatRows / hotel1 + ((formatRows % hotel1 <= hotel2) ? 1 : 2);
    }
  }

  public void applyFormat(ColumnTable out, FontStyles style) {
    // This FMT_OBSERV column is the one countFormatRows, getObservedList and fillPage work on.
    out.addColumn("FMT_OBSERV", style);
    out.addSpacerAtEnd();
    // An underline-free column.
    out.setColumnVisible("FMT_OBSERV", false);
  }

  public static LinkedList getObservedList(ColumnTable out, String content) {
    // Splits content into the cells of the FMT_OBSERV column.
    return out.getCells("FMT_OBSERV", content);
  }

  /**
   * Writes observation entries into the FMT_OBSERV column once every row slot of out has been
   * placed, entries remain and the column has room. It returns the index of the next unwritten
   * entry, so the caller passes it back on the next page. Example: 10 entries, rowTotal 3, and
   * room for 4 gives 7. Otherwise rowTotal comes back unchanged.
   */
  public static int fillPage(
    XArray out, int rowCount,
    XArray list, int rowTotal,
    ColumnTable table
  ) {
    if (rowCount >= out.size()
     && rowTotal < list.size()
     && table.getColumnHeight("FMT_OBSERV") >= 1) {

      int yorg = table.getTotalHeight();
      
      // When the tallest column's height equals the content height, the box starts at the top and
      // every column is moved back to y 0.
      if (table.getMaxColumnHeight() == table.getContentHeight()) {
        yorg = 0;
        table.setAllColumnsY(0);
      }

      Rectangle psize = table.getBounds();
      // The box runs from yorg to the bottom of the table bounds, in white with the 50% gray
      // level.
      table.addShape(new BoxItem(0, yorg, psize.width, psize.height - yorg, Color.white, PrintLayout.getGrayLevel50()));

      if (yorg > 0)
        table.updateHeights();

      // Heights are recomputed after each entry, so writing stops as soon as the column has no
      // height left.
      while (table.getColumnHeight("FMT_OBSERV") > 0
             && rowTotal < list.size()) {
        table.setColumnValue("FMT_OBSERV", list.get(rowTotal++));
        table.updateHeights();
      }
      return rowTotal;
    }
    else {
      return rowTotal;
    }
  }

  public static boolean hasRoomFor(ColumnTable w, int space) {
    // Free height is the bounds height minus the tallest column: height 500, tallest 420 and space
    // 80 give true.
    return (w.getBounds().height - w.getMaxColumnHeight()) >= space;
  }

  public static void drawTextBlock(
    ColumnTable w, int space, String content
  ) {
    // A copy, so the table's own bounds are not changed; the header spans the full width from the
    // top, less space at the bottom.
    Rectangle psize = new Rectangle(w.getBounds());
    psize.y = 0;
    psize.x = 0;
    psize.height -= space;

    w.setHeader(psize, content, FontStyles.VAR_119);
  }

  public static TextLabel createTextCell(Rectangle bounds, String content, FontStyles style) {
    // Outlined label drawn with the 70% gray level.
    TextLabel label = new TextLabel(bounds, content, style, null, PrintLayout.getGrayLevel70());
    label.setOutlined(true);
    return label;
  }

  ///////////////////////////////////////////////////////////////////////////
  // UTILIDADES COMUNES /////////////////////////////////////////////////////

  public PrintStream getOutStream() {
    // These utilities reach the owner through getOwner, so they need the application still
    // reachable.
    return getOwner().getOutStream();
  }

  public PrintStream getErrStream() {
    return getOwner().getErrStream();
  }

  public void runLater(Runnable task) {
    getOwner().invokeLater(task);
  }

  public void reportError(Throwable x) {
    getOwner().printError(x);
  }

  public void setPageBounds(int x, int y, int width, int height) {
    // A new Rectangle on each call, so a rectangle returned earlier by getPageBounds keeps its old
    // values.
    pageBounds = new Rectangle(x, y, width, height);
  }

  public Rectangle getPageBounds() {
    return pageBounds;
  }
}
