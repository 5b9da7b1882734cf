package app.ui;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionListener;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;

import lib.util.DefaultFallbackHolder;
import lib.util.FallbackHolder;
import lib.util.Holder;
import lib.util.TextUtil;
import lib.util.UnwrappingHolder;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;
import lib.util.XTime;

public class DataForm implements MessageHandler {
    
    SortedCursor controller ;
    /**Registro en el que se almacenan los datos del formulario*/
    Row record ;
    /**Valores originales con los que se ha cargado el formulario*/
    Row original ;
    /**Clave primaria*/
    Row keyRecord ;
    /**Registro de la consulta actual*/
    Row queryRecord ;
    /**Columnas de la clave que dependen de la tabla padre*/
    private Row childKeyRecord ;
    /**Clave del registro de la tabla padre*/
    private Row parentKeyRecord ;
    /**Campos enlazados con diálogos de búsqueda*/
    ArrayList fieldBindings = new ArrayList() ;
    /**Tablas con las que está relacionada ésta*/
    ArrayList childLinks ;
    /**Tablas hijas de esta tabla*/
    ArrayList childForms ;
    /**Subconsultas añadidas con 'addSubquery'*/
    private ArrayList subqueries ;
    /**Acciones asociadas a holders, ejecutadas en flushLinks*/
    private LinkedHashMap actionHolders ;
    /**Acciones que se ejecutan en runAfterActions*/
    private LinkedHashSet afterActions ;
    /**Acciones que se ejecutan en runAfterChildActions*/
    private LinkedHashSet afterChildActions ;
    /**Valores por defecto que se aplican a cada holder al preparar un nuevo registro*/
    HashMap pendingValues = new LinkedHashMap() ;
    /**Campos que están activos. El valor es true si el campo está activo
    cuando el formulario es editable*/
    private HashMap enabledStates = new HashMap() ;
    /**Tablas de detalle que se guardan junto con el registro, indexadas por
    nombre de tabla*/
    private LinkedHashMap detailLinks ;
    /**Holders que conservan su valor al preparar un nuevo registro*/
    HashSet pendingHolders = new HashSet() ;
    /**Toolbar del formulario*/
    MaintenanceToolBar toolbar ;
    /**Tabla padre (si la hay)*/
    private WeakReference parentRef ;
    /**Formulario al que se redirige al refrescar la vista*/
    private DataForm redirectForm ;
    /**Primer componente enlazado con bindEvents*/
    private JComponent firstComponent ;
    /**Nombre de procedimiento de modificación*/
    private String procName = "FRM_TABLE" ;
    /**Título del formulario*/
    String title ;
    /**Nombre de la tabla*/
    String tableName ;
    /**Columnas de la clave primaria*/
    String[] keyColumns ;
    /**Tablas de la consulta del registro*/
    private String selectSql ;
    /**Condiciones de unión con los registros relacionados*/
    private String filterSql ;
    /**Sql para recuperar datos con una restricción extra*/
    private String extraWhere ;
    /**Nombre de la tabla padre*/
    private String parentTable ;
    /**Columnas del padre en la clave foránea*/
    private String[] parentKeyColumns ;
    /**Clave de ordenación fijada con setOrderBy*/
    private String orderBy ;
    /**Campo en el que se obtendrá el valor de la numeración (si la hay)*/
    Holder autoNumberHolder ;
    /**Valor obtenido con el procedimiento GET_COLAUTO (si lo hay)*/
    Object autoNumberValue ;
    /**El formulario obtiene su clave de la numeración automática*/
    boolean keyGenerated = true ;
    /**Enviar nulo en la columna numerada al insertar*/
    private boolean nullKeyOnInsert = false ;
    boolean flagK = true ;
    /**La clave primaria es una clave de ordenación (setOrderBy)*/
    boolean sortKeyOnly = false ;
    /**Tras borrar, indica que el valor de la numeración ya se ha obtenido*/
    private boolean autoNumberPending = false ;
    /**El formulario crea el registro en caso de que no exista*/
    private boolean insertIfMissing = true ;
    /**Indica si el formulario está en modo alta*/
    boolean newRecord = false ;
    /**Indica si el formulario está en modo edición*/
    boolean editable = true ;
    /**El formulario debe refrescarse tras guardar*/
    private boolean refreshPending = false ;
    /**Una clave tecleada que da un alta conserva la pestaña elegida (saveUpTo)*/
    private boolean keepTabs = false ;
    /**El formulario recarga su contenido tras guardar el registro*/
    private boolean reloadOnSave = false ;
    /**El formulario recarga su contenido tras guardar un nuevo registro*/
    private boolean reloadOnInsert = false ;
    /**Pedir confirmación si hay cambios sin guardar*/
    private boolean confirmUnsaved = true ;
    boolean clearOnSave = false ;
    boolean flagV = false ;
    private boolean searchEnabled = true ;
    private boolean printEnabled = true ;
    /**Los registros detalle se guardaran juntos en lugar de enviar insert, update
    o delete por cada registro*/
    boolean sendAll = false ;
    /**Evita la reentrada en saveChildLinks*/
    private boolean refreshing = false ;
    /**Oyentes para botones*/
    ActionListener saveAction ;
    private ActionListener insertAction ;
    ActionListener deleteAction ;
    private ActionListener saveOnlyAction ;
    private ActionListener reloadAction ;
    ActionListener changeKeyAction ;
    private ActionListener closeAction ;
    /**Parámetros extra para el procedimiento de modificación*/
    private Object extraParams ;
    /**Vista adicional*/
    RelatedView relatedView ;
    /**Nombre de la dependencia en cascada*/
    String cascadeName ;
    /**Clave en la que se pueden producir cascadas*/
    Row cascadeKey ;

    /**Ventana que posee el formulario*/
    private final FormWindow formWindow ;

    public FormWindow window() {
        return formWindow ;
    }
    
    /**
     * Crea un formulario asociado a una tabla
     * @param window ventana que posee el formulario
     * @param tableName Nombre de la tabla de bbdd asociada a este formulario
     * @param title Título del formulario
     */
    public DataForm(FormWindow window, String tableName, String title) {
        // Registers the form in the window's list before anything else; linkParent reads that
        // list's order.
        window.getTables().add(this);
        this.formWindow = window ;
        this.toolbar = window.getToolbar() ;
        this.tableName = tableName ;
        this.title = title ;
        record = new Row() ;
        controller = new SortedCursor(window.getConnection()) ;
        setSaveAction(true) ;
        setInsertAction(true) ;
        setDeleteAction(true) ;
        setSaveOnlyAction(true) ;
        // Undo and change key are on too: the forms without them turn them off.
        setReloadAction(true) ;
        setChangeKeyAction(true) ;
    }

    /**
     * Joins the titles of all parents with " - ": parent "Orders" and child "Lines" give "Orders -
     * Lines". A null title adds nothing.
     */
    public final String getFullTitle() {
        StringBuilder titleBuf = new StringBuilder() ;
        DataForm parent = getParent() ;
        if (parent != null) {
            titleBuf.append(parent.getFullTitle()) ;
            if (title != null) titleBuf.append(" - ") ;
        }
        if (title != null) titleBuf.append(title) ;
        return titleBuf.toString() ;
    }

    public String getTitle() {
        String title = getFullTitle() ;
        if (newRecord) title = title + "   ++" ;
        return title ;
    }

    /**
     * Fija el nombre del procedimiento de modificación
     * @param procName nombre del procedimiento
     */
    public final void setProcName(String procName) {
        this.procName = procName ;
    }
    
    /**
     * Devuelve el nombre del procedimiento de modificación
     * @return nombre del procedimiento
     */
    public final String getProcName() {
        return procName ;
    }

    /**
     * Fija los parámetros extra del procedimiento de modificación
     * @param value valor de los parámetros
     */
    public final void setExtraParams(Object value) {
        this.extraParams = value ;
    }
    
    /**
     * Extra parameters must be an XMap here; the map is created on first use.
     */
    public final void putExtraParam(String name, Object value) {
        XMap params = (XMap)extraParams ;
        if (params == null) extraParams = params = new XMap() ;
        params.put(name, value) ;
    }
    
    public final void setReloadOnInsert(boolean value) {
        this.reloadOnInsert = value ;
    }
    
    public boolean isReloadOnInsert() {
        return reloadOnInsert ;
    }
    
    public final void setReloadOnSave(boolean value) {
        this.reloadOnSave = value ;
    }

    public boolean isReloadOnSave() {
        return reloadOnSave ;
    }

    public final void setConfirmUnsaved(boolean confirmUnsaved) {
        this.confirmUnsaved = confirmUnsaved ;
    }

    public final void setClearOnSave(boolean clearOnSave) {
        this.clearOnSave = clearOnSave ;
    }

    public final void setSearchEnabled(boolean value) {
        this.searchEnabled = value ;
    }

    public final boolean isSearchEnabled() {
        return searchEnabled ;
    }
    
    public final void setSendAll(boolean value) {
        this.sendAll = value ;
    }

    public final void setKeyGenerated(boolean value) {
        this.keyGenerated = value ;
    }

    /**
     * Turning creation off also turns numbering off.
     */
    public final void setInsertIfMissing(boolean value) {
        this.insertIfMissing = value ;
        if (value == false) setKeyGenerated(false) ;
    }

    /**
     * A null listener disables the action, and the toolbar buttons follow these nulls when records
     * load.
     */
    public final void setSaveAction(boolean value) {
        saveAction = (value? new SaveListener(this) : null) ;
    }

    public final void setInsertAction(boolean value) {
        insertAction = (value? new InsertListener(this) : null) ;
    }

    public final void setDeleteAction(boolean value) {
        deleteAction = (value? new DeleteRecordListener(this) : null) ;
    }

    public final void setSaveOnlyAction(boolean value) {
        saveOnlyAction = (value? new SaveOnlyListener(this) : null) ;
    }

    public final void setReloadAction(boolean value) {
        reloadAction = (value? new ReloadListener(this) : null) ;
    }

    /**
     * Setting a cascade also enables the next action.
     */
    public final void setCascade(String name, Row key) {
        this.cascadeName = name ;
        this.cascadeKey = key ;
        setChangeKeyAction(true) ;
    }
    
    public final void setChangeKeyAction(boolean value) {
        changeKeyAction = (value? new ChangeKeyListener(this) : null) ;
    }

    public final void setCloseAction(boolean value) {
        closeAction = (value? new CloseListener(this) : null) ;
    }

    final ActionListener getSaveAction() {
        return saveAction ;
    }

    final ActionListener getInsertAction() {
        return insertAction ;
    }

    final ActionListener getDeleteAction() {
        return deleteAction ;
    }

    final ActionListener getSaveOnlyAction() {
        return saveOnlyAction ;
    }

    final ActionListener getReloadAction() {
        return reloadAction ;
    }

    final ActionListener getChangeKeyAction() {
        return changeKeyAction ;
    }

    final ActionListener getCloseAction() {
        return closeAction ;
    }

    /**
     * Fija las columnas de la clave primaria
     * @param sortKeyColumn columnas de la clave, separadas por comas
     */
    public void setKeyColumns(String sortKeyColumn) {
        if (this.keyColumns != null) throw new AssertionError("Ya se ha llamado a 'setClavePrimaria'") ;
        String[] clave = TextUtil.splitCsv(sortKeyColumn) ;
        this.keyColumns = clave ;
        if (keyGenerated) {
            // The last key column is treated as the numbered one. A component holder other than
            // IntegerField turns numbering off, while non-component holders keep it.
            autoNumberHolder = record.holderOf(clave[clave.length - 1]) ;
            if (autoNumberHolder instanceof JComponent
            && !(autoNumberHolder instanceof IntegerField)) {
                setKeyGenerated(false) ;
            }
        }
        /*Registro para los valores originales*/
        original = record.emptyCopy() ;
        for (int i = 0; i < clave.length; i++) {
            Holder h = record.holderOf(clave[i]) ;
            if (h instanceof JComponent) {
                JComponent tf = (JComponent)h ;
                tf.setEnabled(true) ;
                if (h instanceof IntegerField) {
                    ((IntegerField)h).setAllowNegative(false) ;
                }
                if (h instanceof CodeTextField) {
                    ((CodeTextField)h).setUppercase(true) ;
                }
            }
        }
        /*Registrar valores por defecto y estado de activación de los campos*/
        for (int i = 1; i <= record.getColumnCount(); i++) {
            Holder h = record.holderAt(i) ;
            if (!pendingValues.containsKey(h)) {
                pendingValues.put(h, null) ;
            }
            if (h instanceof JComponent && !enabledStates.containsKey((JComponent)h)) {
                enabledStates.put((JComponent)h, true) ;
            }
        }
        /*Buscar la columna de la clave con mayor índice en el registro*/
        if (sortKeyOnly == false) {
            int idx = 0 ;
            for (int i = 0; i < clave.length; i++) {
                int idx2 = record.requireColumnIndex(clave[i]) ;
                if (idx < idx2) {
                    idx = idx2 ;
                }
            }
            for (int i = 0; i < clave.length; i++) {
                String col = clave[i] ;
                if (idx == record.requireColumnIndex(col)) {
                    setSortColumn(col, true) ;
                } else {
                    setSortColumn(col, false) ;
                }
            }
        }
        // keyRecord shares its holders with record, so values typed in the form show up in the
        // key.
        keyRecord = new Row() ;
        for (int i = 0; i < clave.length; i++) {
            String col = clave[i] ;
            keyRecord.addColumn(col, record.holderOf(col)) ;
        }
    }
    /**
    Para formularios de tabla de detalle que se ordenan por más de una columna
    */
    public final void setOrderBy(String value) {
        // With no key yet, the order list becomes the key, with numbering off and the last column
        // ignored by isKeyNull. The flags are set before setKeyColumns so it sees them.
        orderBy = value ;
        if (keyColumns == null) {
            keyGenerated = false ;
            sortKeyOnly = true ;
            setKeyColumns(value) ;
        }
    }

    /**
    Registra el formulario padre en el formulario hijo. Las primeras columnas
    de la clave primaria pasan a tomar su valor de las columnas indicadas del
    formulario padre.
    */
    private void linkParent(DataForm parent, String[] parentKeys) {
        // Requires key columns to be set already, and allows a parent only once; both errors are
        // AssertionError.
        if (keyColumns == null) throw new AssertionError(
            "No se ha llamado a 'setClavePrimaria' o a 'setClaveOrdenacion' antes de 'setTablaPadre'") ;
        if (parentTable != null) throw new AssertionError(
            "Ya se ha definido la tabla padre") ;
        parentTable = parent.getTableName() ;
        parentRef = new WeakReference(parent) ;
        parentKeyColumns = parentKeys ;
        parentKeyRecord = new Row() ;
        childKeyRecord = new Row() ;
        // The first parentKeys.length key columns are replaced by one UnwrappingHolder over each
        // parent holder. That holder is shared by record, original, keyRecord and both key records,
        // so the child key follows the parent's values and a parent's move is no change of the
        // child. These columns must not be components in the child.
        for (int i = 0; i < parentKeys.length; i++) {
            if (record.holderOf(keyColumns[i]) instanceof JComponent) {
                throw new AssertionError("Las columnas de la clave de la tabla padre no deben" +
                    " ser subclases de JComponent en las tablas hijas.") ;
            }
            Holder dato = parent.record.holderOf(parentKeys[i]) ;
            UnwrappingHolder b = new UnwrappingHolder(dato) ;
            record.setHolderOf(keyColumns[i], b) ;
            original.setHolderOf(keyColumns[i], b) ;
            keyRecord.setHolderOf(keyColumns[i], b) ;
            childKeyRecord.addColumn(keyColumns[i], b) ;
            parentKeyRecord.addColumn(parentKeys[i], b) ;
        }
        for (int i = 1; i <= parentKeyColumns.length; i++) {
            if (parentKeyRecord.holderAt(i) != keyRecord.holderAt(i)) {
                throw new AssertionError(
                    "Las columnas de la clave de la tabla padre deben ser" +
                    " las primeras columnas de la clave primaria, y además, tener" +
                    " el mismo orden.") ;
            }
        }
        // With an order key, the child key must be the parent key plus one line column: a parent
        // with 2 key columns needs 3 here.
        if (sortKeyOnly && parentKeyColumns.length + 1 != keyColumns.length) {
            throw new AssertionError("La clave primaria de ordenación debe tener " +
            "sólo una columna más (nº de línea) que la de la tabla padre") ;
        }
        if (parent.childForms == null) parent.childForms = new ArrayList() ;
        parent.childForms.add(this) ;
        ArrayList forms = window().getTables() ;
        // Only when the window holds exactly this parent followed by this child does the parent
        // redirect its view to the child.
        if (forms.size() == 2 && forms.get(1) == this && forms.get(0) == parent) {
            /*Con sólo dos formularios, el padre se redirige al hijo*/
            ((DataForm)forms.get(0)).redirectForm = this ;
        }
    }
    public final void linkParent(DataForm parent, String parentKeys) {
        linkParent(parent, TextUtil.splitCsv(parentKeys )) ;
    }
    public final void linkParent(DataForm parent) {
        linkParent(parent, parent.getKeyColumns()) ;
    }

    /**
     * Master form of a detail form; null leaves the form without master, as a top-level form.
     */
    public final void setMaster(DataForm master) {
        if (master != null) linkParent(master) ;
    }
    
    public final DataForm getRedirectForm() {
        return redirectForm ;
    }
    
    public final void setRedirectForm(DataForm value) {
        redirectForm = value ;
    }
    
    protected final JComponent getFirstComponent() {
        return firstComponent ;
    }

    void activate() {
        try {
            FormWindow window = window() ;
            DataForm current = window.getCurrentTable() ;
            if (!current.isKeyNull()) {
                if (!current.newRecord) {
                    if (current.isChanged()) {
                        if (current.canLeave()) {
                            current.saveTask() ;
                        } else {
                            return ;
                        }
                    }
                    window.setCurrentTable(this) ;
                }
            }
        } catch (SQLException ex) {
            printError(ex) ;
        }
    }

    protected final void bindEvents(JComponent component, JComponent toLink) {
        if (firstComponent == null) firstComponent = component ;
        if (component instanceof ToggleListener
        && !(component instanceof TabbedPanel)) {
            ((ToggleListener)component).onToggle(false) ;
        }
        component.addMouseListener(new DoubleClickAdapter(this, component, toLink)) ;
        component.addKeyListener(new EnterKeyAdapter(this, component, toLink)) ;
    }

    /**
    Construye la consulta del registro a partir de los registros relacionados
    y las subconsultas.
    */
    protected void buildQuery() {
        // Builds the form query only once; a second call throws AssertionError. nameMap is keyed
        // by holder identity, because a child-link column counts as the same column only when it
        // shares the holder object with a column already in the query.
        if (queryRecord != null) throw new AssertionError() ;
        IdentityHashMap nameMap = new IdentityHashMap() ;
        queryRecord = new Row() ;
        for (int idx = 1; idx <= record.getColumnCount(); idx++) {
            String name = record.getColumnName(idx) ;
            Holder h = record.holderAt(idx) ;
            queryRecord.addColumn(name, h) ;
            nameMap.put(h, name) ;
        }
        StringBuilder filterSql = new StringBuilder() ;
        StringBuilder selectSql = new StringBuilder(tableName) ;
        if (childLinks != null) {
        for (int i = 0; i < childLinks.size(); i++) {
            boolean hasColumns = false ;
            /* Comprobar si el registro relacionado comparte
            alguna columna con la consulta.*/
            ChildLink lr = (ChildLink)childLinks.get(i) ;
            // For each child link, a column whose holder is already in the query becomes a join
            // condition. A column with a new holder is added as "C<i>.<name>", but only once an
            // earlier column of the same link has matched; columns before the first match are
            // skipped. Dotted names and DefaultFallbackHolder columns are never used. The link
            // joins the FROM list as "<filter> C<i>" only if at least one column matched.
            if (lr.fieldNames.length == 0) continue ;
            for (int idx2 = 1; idx2 <= lr.values.getColumnCount(); idx2++) {
                String name2 = lr.values.getColumnName(idx2) ;
                if (name2.indexOf('.') > 0) continue ;
                if (lr.values.isInstanceAt(idx2, DefaultFallbackHolder.class)) continue ;
                Holder h2 = lr.values.holderAt(idx2) ;
                boolean sentence1 = !nameMap.containsKey(h2) ;
                // The alias uses the link's position in childLinks. columnNameOf builds the same
                // "C<i>." names, so the order of childLinks must not change after this runs.
                name2 = "C" + i + "." + name2 ;
                if (sentence1) {
                    if (!hasColumns) continue ;
                    queryRecord.addColumn(name2, h2) ;
                    nameMap.put(h2, name2) ;
                } else {
                    hasColumns = true ;
                    if (filterSql.length() > 0) filterSql.append(" AND ") ;
                    filterSql.append((String)nameMap.get(h2)) ;
                    // Every join condition built here uses the "*=" outer-join operator, with the
                    // form's column on the left.
                    filterSql.append("*=") ;
                    filterSql.append(name2) ;
                }
            }
            if (hasColumns) {
                selectSql.append(',') ;
                selectSql.append(lr.filter) ;
                selectSql.append(" C") ;
                selectSql.append(i) ;
            }
        }}
        /*Añadir subconsultas correlacionadas, primero los campos
        para el registro de la consulta y después la subconsulta*/
        if (subqueries != null) {
        for (int i = 0; i < subqueries.size(); i++) {
            RowKey sq = (RowKey)subqueries.get(i) ;
            for (int colIdx = 0; colIdx < sq.columnNames.length; colIdx++) {
                String name2 = sq.columnNames[colIdx] ;
                if (sq.data.isInstanceOf(name2, DefaultFallbackHolder.class)) {
                    continue ;
                }
                Holder h2 = sq.data.holderOf(name2) ;
                name2 = "P" + i + "." + name2 ;
                queryRecord.addColumn(name2, h2) ;
                nameMap.put(h2, name2) ;
            }
            selectSql.append(',') ;
            selectSql.append(subqueryClause(sq, i, nameMap)) ;
        }}
        // filterSql stays null when no link matched, so buildWhere returns null instead of an
        // empty string.
        if (filterSql.length() > 0) this.filterSql = filterSql.toString() ;
        this.selectSql = selectSql.toString() ;
        // Runs after selectSql is built, so the form's own query uses the unmerged link filters.
        // The bindings set up next receive the merged filter, values, orderBy and params.
        mergeLinks() ;
        bindFieldBindings() ;
        setNewRecord(keyGenerated && !isKeyNull()) ;
        if (this instanceof TableLookupForm) {
            buildGridLinks() ;
        }
    }

    private void mergeLinks() {
        if (childLinks == null) return ;
        for (int i = 0; i < childLinks.size(); i++) {
            mergeChildLink(i) ;
        }
        if (subqueries != null) {
        for (int i = 0; i < childLinks.size(); i++) {
           mergeSubqueryLink(i) ;
        }}
    }

    /**
     * Gives each search binding the query it will run. cname is the first entry of the key list
     * with a trailing comma: "T,X" gives "T," and "T" gives "T,". The comma keeps a table name
     * from matching a longer name that starts with it.
     */
    private void bindFieldBindings() {
        for (Object object : fieldBindings) {
            FieldBinding fb = (FieldBinding)object ;
            String keyList = fb.getValue() ;
            int idx = keyList.indexOf(',') ;
            String cname = ((idx > 0)? keyList.substring(0, idx + 1) : keyList + ",") ;
            // A binding on this form's own record and table searches with the form query itself.
            if (fb.getData() == record && cname.startsWith(tableName + ",")) {
                fb.setValue(selectSql) ;
                fb.data = queryRecord ;
                fb.setSortKey(buildWhere()) ;
                continue ;
            }
            // Bindings that already carry a childKey are not matched to links. The loop does not
            // stop at a match, so when several links match, the last one in childLinks wins.
            if (childLinks == null || fb.childKey != null) continue ;
            for (Object linkObject : childLinks) {
                ChildLink link = (ChildLink)linkObject ;
                if (matchesLink(link, fb, cname)) {
                    fb.setValue(link.filter) ;
                    fb.data = link.values ;
                    fb.setSortKey(link.orderBy) ;
                    /*Parámetros para el registro relacionado*/
                    fb.setItems(link.params) ;
                    fb.setChildKey(null) ;
                }
            }
        }
    }

    /**
     * A link fits a binding only if all of these hold: the link's first table equals cname; both
     * have the same number of key columns; each key column shares its holder; and every link field
     * also present in the binding's record shares its holder.
     */
    private boolean matchesLink(ChildLink link, FieldBinding fb, String cname) {
        /* Comprobar si el vínculo se puede emplear para
         * 1. Todos los campos de la clave primaria tienen el mismo registro
         * 2. Las columnas del campo relacionado están dentro del vínculo */
        if (!(link.filter + ",").startsWith(cname)) return false ;
        if (link.keyColumns.length != fb.lookup.getColumns().length) return false ;
        Row record = fb.getData() ;
        for (int i = 0; i < link.keyColumns.length; i++) {
            if (record.holderOf(fb.lookup.getColumns()[i])
            != link.values.holderOf(link.keyColumns[i])) return false ;
        }
        for (String fieldName : link.fieldNames) {
            int idx2 = record.getColumnIndex(fieldName) ;
            if (idx2 > 0 && record.holderAt(idx2) != link.values.holderOf(fieldName))
                return false ;
        }
        return true ;
    }

    /**
     * Every query column is added to the grid once. A child link becomes a grid filter only when
     * all its key holders appear in the query, and only its first FROM table is used, aliased
     * C<i>. Rows are built last, after all filters and subquery tables are in.
     */
    private void buildGridLinks() {
        TableLookupForm form = (TableLookupForm)this ;
        BrowsePanel model = form.getTable() ;
        IdentityHashMap nameMap = new IdentityHashMap() ;
        for (int i = 1; i <= queryRecord.getColumnCount(); i++) {
            String name = queryRecord.getColumnName(i) ;
            nameMap.put(queryRecord.holderAt(i), name) ;
            model.addColumnOnce(name) ;
        }
        StringBuilder nameBuf = new StringBuilder() ;
        StringBuilder pChildBuf = new StringBuilder() ;
        if (childLinks != null) {
        for (int i = 0; i < childLinks.size(); i++) {
            ChildLink link = (ChildLink)childLinks.get(i) ;
            boolean addLink = true ;
            nameBuf.setLength(0) ;
            pChildBuf.setLength(0) ;
            for (String col : link.keyColumns) {
                if (nameBuf.length() > 0) {
                    nameBuf.append(',') ;
                    pChildBuf.append(',') ;
                }
                String name = (String)nameMap.get(link.values.holderOf(col)) ;
                if (name == null) {
                    addLink = false ;
                    break ;
                }
                nameBuf.append(name) ;
                pChildBuf.append(col) ;
            }
            if (addLink) {
                String fromTables = link.filter ;
                int idx3 = fromTables.indexOf(',') ;
                if (idx3 > 0) fromTables = fromTables.substring(0, idx3) ;
                fromTables = fromTables + " C" + i ;
                model.addFilter(nameBuf.toString(), pChildBuf.toString(), fromTables) ;
            }
        }}
        if (subqueries != null) {
        for (int i = 0; i < subqueries.size(); i++) {
            RowKey sq = (RowKey)subqueries.get(i) ;
            model.addTable(subqueryClause(sq, i, nameMap)) ;
        }}
        model.buildRows() ;
    }

    /**
     * Merges later child links into this one, so a single lookup query can fill several related
     * tables. Each pass scans the links after this one and merges any whose every key column
     * either shares a holder with a column already gathered, directly or as the delegate of a
     * DefaultFallbackHolder, or is an UnwrappingHolder sent as a "?" parameter. The loop repeats
     * until a pass merges nothing, because each merge adds columns that can satisfy the keys of
     * links skipped earlier. It always ends, since merged links are recorded and never tried
     * again.
     */
    private void mergeChildLink(int idx) {
        ChildLink lr = (ChildLink)childLinks.get(idx) ;
        if (lr instanceof SubTable) return ;
        StringBuilder filter = new StringBuilder(lr.filter) ;
        StringBuilder orderBy = new StringBuilder() ;
        StringBuilder leftSetBuf = new StringBuilder() ;
        ArrayList params = new ArrayList() ;
        ArrayList paramsTemp = new ArrayList() ;
        if (lr.orderBy != null) orderBy.append(lr.orderBy) ;
        boolean exit = false ;
        int alias = 0 ;
        HashSet merges = new HashSet() ;
        LinkedHashMap mergeMap = new LinkedHashMap() ;
        for (int i2 = 1; i2 <= lr.values.getColumnCount(); i2++) {
            mergeMap.put(lr.values.getColumnName(i2), lr.values.holderAt(i2)) ;
        }
        while (!exit) {
            exit = true ;
            for (int linkIdx = idx + 1; linkIdx < childLinks.size(); linkIdx++) {
                ChildLink lr2 = (ChildLink)childLinks.get(linkIdx) ;
                if (lr2 instanceof SubTable) continue ;
                if (merges.contains(lr2)) continue ;
                // Aliases C0, C1... number the tables merged into this link's own filter. They are
                // separate from the C<i> aliases the form query gives each child link.
                String prefix = "C" + alias ;
                int matchCount = 0 ;
                // Stays true only when every key matched through a DefaultFallbackHolder whose
                // delegate is its own fallback, or when the keys are all parameters. In that case
                // the merged columns are wrapped as DefaultFallbackHolder so they count as
                // optional.
                boolean optional = true ;
                leftSetBuf.setLength(0) ;
                // These buffers hold one candidate's conditions and parameters. They are copied
                // into the link only once all its keys matched, so a rejected candidate leaves
                // nothing behind.
                paramsTemp.clear() ;
                /*Un vínculo sólo se puede fusionar cuando todos los campos de su
                clave están ya en la consulta o son valores fijos*/
                for (String keyName : lr2.keyColumns) {
                    Holder h = lr2.values.holderOf(keyName) ;
                    boolean foundMatch = false ;
                    for (Object entryObject : mergeMap.entrySet()) {
                        Map.Entry entry = (Map.Entry)entryObject ;
                        Holder siblingHolder = (Holder)entry.getValue() ;
                        DefaultFallbackHolder dh = siblingHolder instanceof DefaultFallbackHolder
                            ? (DefaultFallbackHolder)siblingHolder : null ;
                        if (!(siblingHolder == h || dh != null && dh.getDelegate() == h))
                            continue ;
                        // " AND " goes in only when a condition already precedes, whether from the
                        // link's own orderBy or from this candidate.
                        if ((orderBy.length() > 0 || leftSetBuf.length() > 0))
                            leftSetBuf.append(" AND ") ;
                        leftSetBuf.append((String)entry.getKey()) ;
                        leftSetBuf.append("*=") ;
                        leftSetBuf.append(prefix).append('.').append(keyName) ;
                        if (dh == null || dh.getDelegate() != dh.getFallback()) {
                            optional = false ;
                        }
                        foundMatch = true ;
                        matchCount++ ;
                        break ;
                    }
                    if (foundMatch == false && h instanceof UnwrappingHolder) {
                        if ((orderBy.length() > 0 || leftSetBuf.length() > 0))
                            leftSetBuf.append(" AND ") ;
                        // A key held by an UnwrappingHolder becomes a "?" placeholder. Its holder
                        // is queued in the same order, so params lines up with the placeholders in
                        // orderBy.
                        leftSetBuf.append("?*=").append(prefix).append('.').append(keyName) ;
                        paramsTemp.add(h) ;
                        matchCount++ ;
                    }
                }
                if (matchCount < lr2.keyColumns.length) continue ;
                for (String valueName : lr2.allFieldNames) {
                    Holder h = lr2.values.holderOf(valueName) ;
                    if (optional && !(h instanceof FallbackHolder)) {
                        h = new DefaultFallbackHolder(h) ;
                    }
                    mergeMap.put(prefix + "." + valueName, h) ;
                }
                String fromTables = lr2.filter ;
                int idx3 = fromTables.indexOf(',') ;
                if (idx3 > 0) fromTables = fromTables.substring(0, idx3) ;
                filter.append("," + fromTables + " " + prefix) ;
                orderBy.append(leftSetBuf) ;
                params.addAll(paramsTemp) ;
                exit = false ;
                merges.add(lr2) ;
                alias++ ;
            }
        }
        // The link is rewritten only when some condition exists. values is rebuilt only if merging
        // added columns, params is null rather than empty, and merged links are kept as weak
        // references in dependents.
        if (orderBy.length() > 0) {
            /*Rehacer lr.values con los campos de las tablas fusionadas*/
            if (lr.values.getColumnCount() != mergeMap.size()) {
                lr.values = new Row() ;
                for (Object entryObject : mergeMap.entrySet()) {
                    Map.Entry entry = (Map.Entry)entryObject ;
                    lr.values.addColumn((String)entry.getKey(),
                        (Holder)entry.getValue()) ;
                }
            }
            lr.filter = filter.toString() ;
            lr.orderBy = orderBy.toString() ;
            lr.params = (params.isEmpty()? null : params) ;
            if (!merges.isEmpty()) {
                lr.dependents = new ArrayList(merges.size()) ;
                for (Object object : merges) {
                    lr.dependents.add(new WeakReference((ChildLink)object)) ;
                }
            }
        }
    }

    /**
     * Tries to join each subquery into this child link. Holders are unwrapped from FallbackHolder
     * first, so subquery keys match the underlying delegates. A subquery is accepted when each of
     * its key holders is a column of the link or an UnwrappingHolder, which is then written as a
     * literal. A subquery with no key columns is always accepted.
     */
    private void mergeSubqueryLink(int idx) {
        ChildLink lr = (ChildLink)childLinks.get(idx) ;
        if (lr instanceof SubTable) return ;
        boolean modified = false ;
        //Tratar de fusionar las subconsultas
        StringBuilder filter = new StringBuilder(lr.filter) ;
        IdentityHashMap nameMap = new IdentityHashMap() ;
        LinkedHashMap mergeMap = new LinkedHashMap() ;
        for (int i2 = 1; i2 <= lr.values.getColumnCount(); i2++) {
            String name = lr.values.getColumnName(i2) ;
            Holder h = lr.values.holderAt(i2) ;
            if (h instanceof FallbackHolder) h = ((FallbackHolder)h).getDelegate() ;
            mergeMap.put(name, h) ;
            nameMap.put(h, name) ;
        }
        for (int i2 = 0; i2 < subqueries.size(); i2++) {
            RowKey sq = (RowKey)subqueries.get(i2) ;
            boolean accept = true ;
            for (String col : sq.keyColumns) {
                Holder h = sq.data.holderOf(col) ;
                accept &= (nameMap.containsKey(h) || h instanceof UnwrappingHolder) ;
            }
            if (accept) {
                for (String col2 : sq.columnNames) {
                    // The "P<i>" prefix uses the subquery's index in subqueries, the same
                    // numbering as the form query.
                    mergeMap.put("P" + i2 + "." + col2, sq.data.holderOf(col2)) ;
                }
                filter.append(',') ;
                filter.append(subqueryClause(sq, i2, nameMap)) ;
                modified = true ;
            }
        }
        if (modified) {
            lr.filter = filter.toString() ;
            lr.values = new Row() ;
            for (Object entryObject : mergeMap.entrySet()) {
                Map.Entry entry = (Map.Entry)entryObject ;
                lr.values.addColumn((String)entry.getKey(), (Holder)entry.getValue()) ;
            }
        }
    }

    /**
     * Unknown components count as disabled, and every component is disabled while the form is not
     * editable.
     */
    public final boolean isComponentEnabled(JComponent comp) {
        Boolean status = (Boolean)enabledStates.get(comp) ;
        return status != null && status && editable ;
    }

    public final void setComponentEnabled(JComponent comp, boolean status) {
        enabledStates.put(comp, status) ;
        comp.setEnabled(status && editable) ;
    }

    public void setEditable(boolean value) {
        editable = value ;
        for (Object entryObject : enabledStates.entrySet()) {
            Map.Entry entry = (Map.Entry)entryObject ;
            ((JComponent)entry.getKey()).setEnabled(value
                && ((Boolean)entry.getValue()).booleanValue()) ;
        }
    }

    public final boolean isEditable() {
        return editable ;
    }

    public final Application getApplication() {
        FormWindow window = window() ;
        return (window == null? null : window.getOwnerWindow()) ;
    }

    public final DataForm getParent() {
        return (parentRef == null? null : (DataForm)parentRef.get()) ;
    }

    @Override
    public final String toString() {
        return "Frm_" + tableName ;
    }
    
    /**
    Tarea completa de guardar el formulario, con control de excepciones
    */
    public final void commitTask() {
        if (getConnection() != null) {
            try {
                new DataFormCommitTask(this, this).execute() ;
            } catch (SQLException ex) {
                cancelWith(ex) ;
            }
        }
    }

    /**
     * Any Throwable raised while cancelling is discarded.
     */
    public final void cancelSilently() {
        try {
            new CancelTask(this, this).execute() ;
            return ;
        } catch (Throwable th) {
        }
    }
    
    void cancelWith(Throwable th) {
        System.out.println("Cancelando...") ;
        cancelSilently() ;
        printError(th) ;
    }

    /**
     * Guarda los datos del formulario en la tabla asociada.
     */
    public void saveTask() throws SQLException {
        new DataFormSaveTask(this, this).execute() ;
    }
    
    /**
     * A redirect form takes over the view once this form has a key (an entry takes its lines);
     * without one the form keeps the view so the key can be typed. A redirect form without a row
     * of its own starts a new one (insertRecord), taking its defaults (this form's values), as a
     * search's children do (SearchChildrenTask). The pending flag and stored number are cleared
     * before the refresh. forceAll puts the cursor on the first field; the refresh in place after a
     * key field is left (DataFormRefreshTask) passes false, so the cursor goes on to the next.
     */
    public void refreshView(boolean forceAll) throws SQLException {
        if (redirectForm != null && !isKeyNull()) {
            if (!redirectForm.isLoaded()) redirectForm.insertRecord() ;
            window().setCurrentTable(redirectForm) ;
        } else {
            if (refreshPending) {
                refreshPending = false ;
                autoNumberValue = null ;
                refreshControls() ;
            }
            if (forceAll) focusFirst() ;
        }
    }

    /**
     * Hands the view to the redirect form once the grid reload that the load queued has run;
     * handed over at once, the detail is found current and keeps the rows shown before.
     */
    protected final void refreshViewLater() {
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                try {
                    refreshView(false);
                } catch (java.sql.SQLException ex) {
                    printError(ex);
                }
            }
        });
    }

    /**
     * onAfterLoad runs only for an existing record with a complete key; otherwise onLoad gets
     * whether the record is new. Enabled tabbed panels refresh later on the event queue.
     */
    public void refreshControls() throws SQLException {
        new DataFormRefreshTask(this, this).execute() ;
        if (isKeyNull() || newRecord) {
            onLoad(newRecord) ;
        } else {
            onAfterLoad() ;
        }
        Set comps = enabledStates.entrySet() ;
        for (Object object : comps) {
            Map.Entry entry = (Map.Entry)object ;
            JComponent comp = (JComponent)entry.getKey() ;
            if (comp instanceof TabbedPanel && ((Boolean)entry.getValue()) && !keepTabs) {
                EventQueue.invokeLater(new ResetSelectionTask(this, comp)) ;
            }
        }
    }

    /**
     * Borrar un registro del formulario
     */
    public void deleteRecord() throws SQLException {
        new DeleteTask(this, this).execute() ;
    }

    public void reloadFromDb() throws SQLException {
        // The edits are dropped first: a numbered form refreshes in place without a query.
        record.copyFrom(original) ;
        refreshPending = false ;
        refreshControls() ;
        focusFirst() ;
    }
    
    public JComponent firstEnabledComponent() {
        for (int i = 1; i <= record.getColumnCount(); i++) {
            if (record.isInstanceAt(i, JComponent.class)) {
                JComponent component = (JComponent)record.holderAt(i) ;
                if (component.isEnabled()) return component ;
            }
        }
        return null ;
    }

    /**
     * Prefers the numbered field when numbering is on and the key is complete, falling back to the
     * first enabled column.
     */
    public void focusFirst() {
        JComponent toFocus = null ;
        if (keyGenerated && !isKeyNull() && autoNumberHolder instanceof JComponent) {
            toFocus = (JComponent)autoNumberHolder ;
            if (!toFocus.isEnabled()) toFocus = null ;
        }
        if (toFocus == null) {
            toFocus = firstEnabledComponent() ;
        }
        UiHelper.requestFocusAfter(2, toFocus) ;
    }

    /**
     * Sustituye los datos del formulario por los valores indicados
     */
    public void applyValues(Row valores) throws SQLException {
        // A null argument is ignored. Both record and original take the values, so the form starts
        // unchanged.
        if (valores != null) {
            record.copyFrom(valores) ;
            original.copyFrom(valores) ;
            setNewRecord(false) ;
            reloadRecord() ;
        }
    }

    /**
     * Relanza la consulta actual del formulario
     */
    public void requery() throws SQLException {
        if (refreshPending) {
            refreshPending = false ;
            refreshControls() ;
        } else if (childForms != null) {
            new RefreshChildrenTask(this, this).execute() ;
        }
        focusFirst() ;
    }

    /**
     * Dar un aviso si hay cambios sin guardar
     */
    public boolean canLeave() {
        // New or unchanged records, or forms with confirmation off, pass without a dialog.
        // Otherwise the answer to "save?" is returned.
        return newRecord || !isChanged() || !confirmUnsaved
            || Dialogs.confirm(toolbar, getFullTitle(),
            "Ha realizado cambios en los datos.\n¿Desea guardar " +
            "estos cambios?", "Sí", "No", Dialogs.QUESTION) ;
    }

    public boolean canClear() {
        return !isChanged() || Dialogs.confirm(toolbar, getFullTitle(),
            "Ha realizado cambios en los datos.\n¿Desea limpiar de todas formas?",
            "Sí", "No", Dialogs.QUESTION) ;
    }

    public boolean confirmDelete() {
        return Dialogs.confirm(toolbar, getFullTitle(),
        "¿Desea borrar el registro actual?", "Sí", "No",
        Dialogs.QUESTION) ;
    }

    public boolean canClose() {
        return true ;
    }

    /**
     * Consent asked by the save action once the form is validated; false leaves the save to the
     * form (a document upload saves on its own thread).
     */
    public boolean canSave() {
        return true ;
    }

    public void onAfterLoad() throws SQLException {
    }
    public void onLoad(boolean loaded) throws SQLException {
    }

    /**
     * Disabling also clears newRecord before the title is built, so the "++" marker disappears.
     */
    void updateChrome(boolean editable) {
        toolbar.save.setEnabled(editable) ;
        if (!editable) newRecord = false ;
        window().setTitle(getTitle()) ;
    }

    /**
     * Compares key columns only; two nulls count as equal.
     */
    boolean hasChanges() {
        for (String name : keyColumns) {
            Object value1 = record.getValueByName(name) ;
            Object value2 = original.getValueByName(name) ;
            if (value1 == null && value2 == null) continue ;
            if (value1 != null && value2 != null && value1.equals(value2)) {
                continue ;
            }
            return true ;
        }
        return false ;
    }

    public final void pushChildValues() {
        if (childLinks == null) return ;
        for (Object object : childLinks) {
            ChildLink lr = (ChildLink)object ;
            lr.pendingValues.copyFrom(lr.values) ;
        }
    }

    public final void searchTask() throws SQLException {
        new SearchTask(this, this).execute() ;
    }

    /**
     * Loads the related rows whose keys changed. The guard stops re-entry from a link that has
     * just loaded (ChildLink.saveIfPossible); it is cleared in finally even on failure.
     */
    public final void saveChildLinks() throws SQLException {
        if (childLinks == null || refreshing) return ;
        try {
            refreshing = true ;
            for (Object object : childLinks) {
                ChildLink lr = (ChildLink)object ;
                lr.saveIfPossible() ;
            }
        } finally {
            refreshing = false ;
        }
    }

    /**
     * Guarda los datos.
     */
    public void save() throws SQLException {
        if (newRecord) {
            insert() ;
        } else {
            update() ;
        }
        // newRecord is read after the statement ran, so the value set in afterOperation decides
        // whether a reload is pending.
        refreshPending = isReloadOnSave() || newRecord && isReloadOnInsert() ;
        if (detailLinks != null) {
            for (Object valueObject : detailLinks.values()) {
                SubTable linkTable = (SubTable)valueObject ;
                linkTable.pendingValues.copyFrom(linkTable.values) ;
            }
        }
    }

    public void insert() throws SQLException {
        PreparedStatement statement = prepareProcedure() ;
        try {
            runStatement(statement, "INSERT") ;
        } finally {
            statement.close() ;
        }
    }

    public void update() throws SQLException {
        PreparedStatement statement = prepareProcedure() ;
        try {
            runStatement(statement, "UPDATE") ;
        } finally {
            statement.close() ;
        }
    }

    /**
     * After a delete, the stored number is used once without querying. Otherwise the key columns
     * before the last are sent, and the typed number too when there is one: for key (A, N), A and
     * N go to GET_COLAUTO, which keeps N while it is free (as FRM_TABLE does on insert). At the
     * first null among the columns before the last, the numbered field is cleared instead.
     */
    private void fetchAutoNumber() throws SQLException {
        if (autoNumberPending) {
            autoNumberPending = false ;
            autoNumberHolder.set(autoNumberValue) ;
            return ;
        }
        boolean isNull = false ;
        XArray keyParams = new XArray() ;
        for (int i = 1; i < keyColumns.length; i++) {
            Object value = keyRecord.getValue(i) ;
            keyParams.add(value) ;
            if (value == null) {
                isNull = true ;
                break ;
            }
        }
        if (!isNull && keyRecord.getValue(keyColumns.length) != null) {
            keyParams.add(keyRecord.getValue(keyColumns.length)) ;
        }
        if (isNull) {
            autoNumberHolder.set(null) ;
        } else {
            PreparedStatement statement = getConnection().prepareStatement(
                "CALL GET_COLAUTO (FALSE,?,?,?)") ;
            Object value ;
            try {
                int idx = 1 ;
                statement.setObject(idx++, tableName) ;
                statement.setObject(idx++, keyRecord.getLayoutKey()) ;
                statement.setObject(idx++, keyParams) ;
                ResultSet result = statement.executeQuery() ;
                // Reads the first row's first column as the new number.
                result.next() ;
                value = result.getObject(1) ;
            } finally {
                statement.close() ;
            }
            autoNumberValue = value ;
            autoNumberHolder.set(value) ;
        }
    }

    /**
     * Before a save, an empty holder takes its default unless it is marked pending; filled
     * holders keep what was typed. clearFields applies the defaults of a new record.
     */
    void applyPendingValues() {
        for (Object object : pendingValues.keySet()) {
            Holder holder = (Holder)object ;
            if (holder.get() == null && !pendingHolders.contains(holder)) {
                applyPendingValue(holder) ;
            }
        }
    }

    /**
     * Defaults are applied first. The number is fetched only when this form is current. A
     * non-component numbered holder gets Integer.MAX_VALUE instead of a fetched value.
     */
    public void prepareSave() throws SQLException {
        beforeSave() ;
        applyPendingValues() ;
        // A numbered form without a key is inserting; only an insert takes a new number, a
        // loaded record keeps its key.
        if (keyGenerated && isKeyNull()) {
            newRecord = true ;
        }
        if (keyGenerated && newRecord
            && window().getCurrentTable() == this) {
            if (autoNumberHolder instanceof JComponent) {
                fetchAutoNumber() ;
            } else {
                autoNumberHolder.set(Integer.MAX_VALUE) ;
            }
        }
        // The snapshot of a new record is taken before child links and child forms are prepared;
        // an update keeps the loaded values, which the procedure receives as the old ones.
        // Children are prepared recursively, each running its after-child actions after its own
        // preparation.
        if (newRecord) original.copyFrom(record) ;
        saveChildLinks() ;
        if (childForms != null) {
            for (Object object : childForms) {
                DataForm form = (DataForm)object ;
                form.prepareSaveAll() ;
                form.runAfterChildActions() ;

            }
        }
    }

    /**
     * Hook run first when the record is prepared for saving, to compute derived columns.
     */
    public void beforeSave() throws SQLException {
    }

    public void prepareSaveAll() throws SQLException {
        prepareSave() ;
    }

    public void deleteRow() throws SQLException {
        PreparedStatement statement = prepareProcedure() ;
        try {
            runStatement(statement, "DELETE") ;
        } finally {
            statement.close() ;
        }
    }

    /**
     * Builds "CALL <procName> (?,?" plus one "?" per detail table. With two detail tables this
     * gives "CALL FRM_TABLE (?,?,?,?)".
     */
    private PreparedStatement prepareProcedure() throws SQLException {
        StringBuilder statementBuf = new StringBuilder() ;
        statementBuf.append("CALL " + procName + " (?,?") ;
        if (detailLinks != null) {
            for (int idx2 = 0; idx2 < detailLinks.size(); idx2++) {
                statementBuf.append(",?") ;
            }
        }
        statementBuf.append(')') ;
        return getConnection().prepareStatement(statementBuf.toString()) ;
    }

    private void runStatement(PreparedStatement statement, String type)
    throws SQLException {
        bindStatement(statement, type) ;
        ResultSet result = statement.executeQuery() ;
        if (result.next()) afterOperation(result, type) ;
    }

    /**
     * Parameter order must match prepareProcedure. The operation type comes first, then one array
     * that is filled in after being bound, then one array per detail table. The main array holds:
     * table, record layout, key layout, keyGenerated, orderBy, new values, old values, sendAll and
     * extraParams, plus four parent entries when the parent uses sendAll.
     */
    private void bindStatement(PreparedStatement statement, String type) throws SQLException {
        XArray params = new XArray() ;
        int idx = 1 ;
        statement.setObject(idx++, type) ;
        statement.setObject(idx++, params) ;
        /*Nombre de tabla y claves*/
        params.add(tableName) ;
        params.add(record.getLayoutKey()) ;
        params.add(keyRecord.getLayoutKey()) ;
        params.add(keyGenerated) ;
        /*Clave de ordenación*/
        params.add(orderBy) ;
        if (type.equals("INSERT")) {
            /*Columnas y valores*/
            XArray allValues = record.getValues() ;
            if (keyGenerated && nullKeyOnInsert) {
                /*Para columnas numeradas, que el valor de la numeración sea nulo*/
                String key = keyColumns[keyColumns.length - 1] ;
                // requireColumnIndex is 1-based and the values array is 0-based. A column at index
                // 3 is slot 2.
                allValues.set(record.requireColumnIndex(key) - 1, null) ;
            }
            params.add(allValues) ;
            /*Sin valores originales*/
            params.add(null) ;
        } else if (type.equals("UPDATE")) {
            params.add(record.getValues()) ;
            params.add(original.getValues()) ;
        } else {
            assert type.equals("DELETE") ;
            params.add(null) ;
            params.add(original.getValues()) ;
        }
        params.add(sendAll) ;
        /*Parámetros extra*/
        params.add(extraParams) ;
        // Extra parameters are consumed by one statement and must be set again before the next.
        extraParams = null ;
        /*Si el padre usa sendAll, se pasan también sus datos*/
        DataForm parent = getParent() ;
        if (parent != null && parent.sendAll) {
            params.add(parent.tableName) ;
            params.add(parent.record.getLayoutKey()) ;
            params.add(parent.keyRecord.getLayoutKey()) ;
            params.add(parent.record.getValues()) ;
        }
        /*Registros de la tabla de detalle*/
        if (detailLinks != null) {
            // detailLinks keeps insertion order, so each table's array lands on the placeholder
            // added for it in prepareProcedure. Each array carries the layout FRM_TABLE reads:
            // table (the filter of a SubTable), columns, key, false, null, new values, old values
            // and sendAll.
            for (Object object : detailLinks.values()) {
                SubTable linkTable = (SubTable)object ;
                XArray subparams = new XArray() ;
                statement.setObject(idx++, subparams) ;
                subparams.add(linkTable.filter) ;
                subparams.add(linkTable.values.getLayoutKey()) ;
                /*Clave de la tabla adicional*/
                subparams.add(linkTable.columnSpec) ;
                subparams.add(false) ;
                subparams.add(null) ;
                if (type.equals("INSERT")) {
                    subparams.add(linkTable.values.getValues()) ;
                    subparams.add(null) ;
                } else if (type.equals("UPDATE")) {
                    subparams.add(linkTable.values.getValues()) ;
                    subparams.add(linkTable.pendingValues.getValues()) ;
                } else {
                    assert type.equals("DELETE") ;
                    subparams.add(null) ;
                    subparams.add(linkTable.pendingValues.getValues()) ;
                }
                subparams.add(sendAll) ;
            }
        }
    }
    
    /**
     * INSERT and UPDATE load the returned row back into the record (an INSERT of a main form
     * into the original too). DELETE with numbering stores
     * the key number from the result and sets autoNumberPending, so the next fetchAutoNumber
     * reuses that number without calling the procedure. The result must contain
     * FRM_CAMBIOS_AJENOS.
     */
    protected void afterOperation(ResultSet result, String operation)
    throws SQLException {
        if (operation.equals("INSERT") || operation.equals("UPDATE")) {
            record.loadFrom(result) ;
            // The inserted row of a main form, with the number the procedure gave, is what
            // DataFormSaveTask restores; a detail line goes on to its next line (TableLookupForm).
            if (operation.equals("INSERT") && getParent() == null) original.copyFrom(record) ;
            // The fetched number is now a stored key: the reload after the save must query it.
            autoNumberValue = null ;
        } else {
            assert operation.equals("DELETE") ;
            if (keyGenerated) {
                int idx = keyColumns.length - 1 ;
                autoNumberValue = result.getObject(keyColumns[idx]) ;
                autoNumberPending = true ;
            }
        }
        if (result.getBoolean("FRM_CAMBIOS_AJENOS")) {
            /*Algún dato del registro cambió, por lo que
            vamos a refrescar la pantalla*/
            DataForm parent = getParent() ;
            // When the row changed, the parent reloads if there is one, since it drives its
            // children. newRecord is then set from the operation, overriding whatever the reload
            // left.
            if (parent != null) {
                parent.refreshAfterChange() ;
            } else {
                refreshAfterChange() ;
            }
            newRecord = operation.equals("INSERT") ;
        }
    }
    
    public void refreshAfterChange()
    throws SQLException {
        loadRecord() ;
        runAfterActions() ;
    }

    /**
     * Always searches from the top parent. A grid reloads its rows if it has any, otherwise it
     * loads by lookup parameters; with no rows it refreshes the controls.
     */
    public void searchRecords() throws SQLException {
        if (getParent() != null) {
            getParent().searchRecords() ;
        } else {
            if (this instanceof TableLookupForm) {
                TableLookupForm gridForm = (TableLookupForm)this ;
                BrowsePanel model = gridForm.getTable() ;
                if (model.hasRows()) {
                    model.reload() ;
                } else {
                    model.reloadAt(gridForm.getLookupParams()) ;
                }
                if (model.hasRows()) {
                    model.focusCurrentCell() ;
                } else {
                    refreshControls() ;
                }
            } else {
                new SearchChildrenTask(this, this).execute() ;
                if (newRecord) {
                    refreshControls() ;
                } else {
                    onAfterLoad() ;
                }
            }
        }
    }
    
    public void onEdit() throws SQLException {
    }
    
    public void showRelated() throws SQLException {
        if (relatedView == null) {
            relatedView = new RelatedView(this) ;
        }
        relatedView.showCentered() ;
    }
    
    /**
     * Builds "UPDATE CASCADE <name> SET c=?,... WHERE c1=? AND c2=?...". Only component columns
     * are in SET; every column is in WHERE. For columns A (component) and B, the statement is "...
     * SET A=? WHERE A=? AND B=?", bound with the new A, the keyRecord value of A, then B. With no
     * component columns there is no SET clause. The name is the form's table unless setCascade
     * gave another one.
     */
    public void cascadeUpdate(Row values) throws SQLException {
        StringBuilder buf = new StringBuilder() ;
        buf.append("UPDATE CASCADE ") ;
        buf.append(cascadeName != null ? cascadeName : tableName) ;
        int origLen = buf.length() ;
        /*Nuevos valores*/
        for (int i = 1; i <= values.getColumnCount(); i++) {
            if (values.isInstanceAt(i, JComponent.class)) {
                buf.append(buf.length() == origLen? " SET " : ",") ;
                buf.append(values.getColumnName(i) + "=?") ;
            }
        }
        /*Condición para el registro actual*/
        for (int i = 1; i <= values.getColumnCount(); i++) {
            buf.append(i == 1? " WHERE " : " AND ") ;
            buf.append(values.getColumnName(i) + "=?") ;
        }
        PreparedStatement stm = getConnection().prepareStatement(buf.toString()) ;
        try {
            int idx = 1 ;
            /*Parámetros para los nuevos valores*/
            for (int i = 1; i <= values.getColumnCount(); i++) {
                if (values.isInstanceAt(i, JComponent.class)) {
                    stm.setObject(idx++, values.getValue(i)) ;
                }
            }
            /*Parámetros para los valores actuales*/
            for (int i = 1; i <= values.getColumnCount(); i++) {
                if (values.isInstanceAt(i, JComponent.class)) {
                    stm.setObject(idx++, keyRecord.getValueByName(
                        values.getColumnName(i))) ;
                } else {
                    stm.setObject(idx++, values.getValue(i)) ;
                }
            }
            stm.executeUpdate() ;
        } finally {
            stm.close() ;
        }
        // The record takes the new key and is reread under it, with its detail tables and child
        // forms, so the cascade leaves no unsaved changes.
        record.copyFrom(values) ;
        reloadRecord() ;
    }
    
    public void onClose() {
    }

    /**
     * With an incomplete key, only the controls are refreshed. When a new record follows the load,
     * the key holders are marked pending and numbering is turned off, so the refresh keeps the
     * typed key and fetches no number. Both are restored in finally, and only the holders added
     * here are unmarked.
     */
    public void reloadRecord() throws SQLException {
        if (isKeyNull()) {
            refreshControls() ;
            return ;
        }
        new DataFormLoadTask(this, this).execute() ;
        if (!newRecord && !isKeyNull()) {
            onAfterLoad() ;
        } else {
            //Conservar los valores de la clave mientras se refresca
            ArrayList restored = new ArrayList(keyRecord.getColumnCount()) ;
            for (int i = 1; i <= keyRecord.getColumnCount(); i++) {
                Holder key = keyRecord.holderAt(i) ;
                if (pendingHolders.add(key)) {
                    restored.add(key) ;
                }
            }
            boolean oldGenerated = keyGenerated ;
            try {
                //Evitar que se use la numeración automática
                keyGenerated = false ;
                refreshControls() ;
            } finally {
                keyGenerated = oldGenerated ;
                for (Object object : restored) {
                    pendingHolders.remove((Holder)object) ;
                }
            }
        }
    }
    
    private void reloadChildren() throws SQLException {
        if (childForms == null) return ;
        for (Object object : childForms) {
            DataForm form = (DataForm)object ;
            form.reloadRecordActions() ;
        }
    }
    
    protected void reloadRecordActions() throws SQLException {
        loadRecord() ;
        runAfterActions() ;
    }
    
    /**
     * With an incomplete key, the toolbar is disabled only when this form is current, and child
     * links are still saved.
     */
    public void loadRecord() throws SQLException {
        boolean isCurrent = window().getCurrentTable() == this ;
        if (isKeyNull()) {
            if (isCurrent) {
                updateChrome(false) ;
                toolbar.delete.setEnabled(false) ;
                toolbar.changePassword.setEnabled(false) ;
            } else if (this instanceof TableLookupForm) {
                // A grid detail form reloads its rows for its master's record.
                scheduleRefresh() ;
            }
            saveChildLinks() ;
        } else {
            /*En el caso de un grid toma los datos de la fila seleccionada
            en lugar de realizar una consulta*/
            if (this instanceof TableLookupForm && !hasChanges()) {
                Row lookupParams = ((TableLookupForm)this).getTable().getCurrentRow() ;
                if (lookupParams != null
                && keyRecord.matchesColumns(lookupParams, keyColumns)) {
                    queryRecord.copyFrom(lookupParams) ;
                    original.copyFrom(record) ;
                    pushChildValues() ;
                    reloadChildren() ;
                    setNewRecord(false) ;
                    return ;
                }
            }
            // A new record whose holder still holds the very number just fetched (same reference)
            // only refreshes its snapshot, so no query runs for a row that was only numbered. With no
            // number fetched (a new line of a grid whose master loaded another record) it loads.
            if (keyGenerated && newRecord && autoNumberValue != null && autoNumberValue == autoNumberHolder.get()) {
                original.copyFrom(record) ;
                saveChildLinks() ;
                return ;
            }
            autoNumberValue = null ;
            if (isCurrent) {
                // The delete button follows deleteAction and the change-password button follows
                // changeKeyAction.
                updateChrome(saveAction != null) ;
                toolbar.delete.setEnabled(deleteAction != null) ;
                toolbar.changePassword.setEnabled(changeKeyAction != null) ;
            }
            boolean isFound = FormHelper.loadRecord(getConnection(), selectSql, keyColumns, queryRecord, buildWhere()) ;
            if (isFound) {
                original.copyFrom(record) ;
                pushChildValues() ;
                reloadChildren() ;
                setNewRecord(false) ;
            } else {
                //Evitar que se cree el registro
                if (!insertIfMissing) {
                    updateChrome(false) ;
                    toolbar.delete.setEnabled(false) ;
                    toolbar.changePassword.setEnabled(false) ;
                    original.setValueByName(keyColumns[keyColumns.length-1], (Object)null) ;
                    throw new SQLException("No se ha encontrado el registro.") ;
                }
                // The values shown stay for a key typed in this form; a detail reloaded for its
                // master's record (reloadChildren, the master current) has no row under it and
                // starts empty, as an empty grid clears it (TableLookupForm.requery).
                if (!isCurrent && getParent() != null) clearFields() ;
                setNewRecord(true) ;
                // A missing row becomes a new record whose original holds only the key values; the
                // totals its lines keep (holders the original shares) start at their defaults, and
                // its lines load for it, as for a found row.
                original.copyFrom(keyRecord) ;
                for (int i = 1; i <= original.getColumnCount(); i++) {
                    if (original.isInstanceAt(i, Holder.class) && record.containsHolder(original.holderAt(i))) {
                        applyPendingValue(original.holderAt(i)) ;
                    }
                }
                reloadChildren() ;
            }
        }
    }
    
    private String buildWhere() {
        StringBuilder buf = new StringBuilder() ;
        if (filterSql != null) buf.append(filterSql) ;
        if (extraWhere != null) {
            if (filterSql != null) buf.append(" AND ") ;
            buf.append("(" + extraWhere + ")") ;
        }
        return (buf.length() == 0? null : buf.toString()) ;
    }
    
    private void setSortColumn(String name, boolean primary) {
        Holder h = record.holderOf(name) ;
        if (keyGenerated && !primary) {
            pendingHolders.add(h) ;
        }
        if (h instanceof CodeTextField) {
            ((CodeTextField)h).addValidator(new ValueListener(this, name)) ;
        } else if (h instanceof KeyboardComboBox) {
            ((KeyboardComboBox)h).addValidator(new ValueListener(this, name)) ;
        }
    }
    
    @Override
    public final void showErrorWithOption(String nField, Row resultRecord,
            String resultField, String checkStartDate) {
        if (childLinks == null) childLinks = new ArrayList() ;
        childLinks.add(new ChildLink(this, nField, resultRecord,
            resultField, checkStartDate, false)) ;
    }
    
    @Override
    public final void showError(String nField, Row resultRecord,
            String resultField) {
        showErrorWithOption(nField, resultRecord, resultField, null) ;
    }
    
    public final void addKeyPair(Holder codifField, Holder nameField, String checkStartDate, String checkEndDate) {
        showErrorWithOption("CODIGO", new Row(codifField, nameField), checkStartDate,
            checkEndDate) ;
    }
    
    public final void addKeyPair(Holder codifField, Holder nameField, String checkStartDate) {
        addKeyPair(codifField, nameField, checkStartDate, null) ;
    }
    
    public final void addProcedure(String nField, Row data, String dateColumn) {
        addSubquery(nField, data, dateColumn, false) ;
    }
    
    public final void addSubquery(String limit, Row data, String entryDate, boolean allVersions) {
        if (subqueries == null) {
            subqueries = new ArrayList() ;
        }
        RowKey sq = new RowKey(this, limit, data, entryDate, allVersions) ;
        subqueries.add(sq) ;
    }
    
    private LookupDialog findLookup(String tableName) {
        return getApplication().getSearchDialog(tableName) ;
    }
    
    public final void addTableLookup(String codif) {
        addLookupField(codif, tableName) ;
    }
    
    public final void addLookupField(String codif, String tableName) {
        LookupDialog lookup = findLookup(tableName) ;
        String[] fields = TextUtil.splitCsv(codif) ;
        for (String str : fields) {
            // Only fields the lookup can order by are searched through it.
            if (record.isInstanceOf(str, JComponent.class) && lookup.getColumnValue(str) != null) {
                new FieldBinding(this, str, toolbar.actions,
                    controller, record, lookup, true, null) ;
            }
        }
    }

    @Override
    public final void showWarning(String nField, Row resultRecord,
        String tableName) {
        addLinkedField(nField, resultRecord, findLookup(tableName)) ;
    }
    
    public void addLinkedField(String srcField, Row mapRecord, LookupDialog fieldLookup) {
        addLinkedField(srcField, mapRecord, fieldLookup,
            fieldLookup.getKey().equals(tableName) || fieldLookup.isAllowsCreate(), null) ;
    }
    
    public final void addLinkedFieldByName(String srcField, Row mapRecord, String lookupName, boolean allowCreate) {
        addLinkedField(srcField, mapRecord, findLookup(lookupName), allowCreate) ;
    }
    
    public void addLinkedField(String srcField, Row mapRecord,
            LookupDialog fieldLookup, boolean allowCreate) {
        addLinkedField(srcField, mapRecord, fieldLookup, allowCreate, null) ;
    }
    
    public final void addLinkedField(String srcField, Row mapRecord,
            LookupDialog fieldLookup, boolean allowCreate, String immValues) {
        String[] srcColumns = TextUtil.splitCsv(srcField) ;
        for (String src : srcColumns) {
            if (mapRecord.isInstanceOf(src, JComponent.class)) {
                new FieldBinding(this, src, toolbar.actions,
                    controller, mapRecord, fieldLookup, allowCreate, immValues) ;
            }
        }
    }
    
    public final void addLinkedForeignKey(String srcField, Row mapRecord,
    String fieldLookup, String fieldLookup2) {
        addLinkedField(srcField, mapRecord, fieldLookup, fieldLookup2, record, tableName) ;
    }
    
    public final void addLinkedField(String srcField, Row mapRecord, String fieldLookup,
    String fieldLookup2, Row opRecord, String tableName) {
        String[] srcColumns = TextUtil.splitCsv(srcField) ;
        String[] paramNames = TextUtil.splitCsv(fieldLookup2) ;
        if (srcColumns.length != paramNames.length) throw new AssertionError() ;
        LookupDialog lookup = findLookup(fieldLookup) ;
        LookupDialog lookup2 = findLookup(tableName) ;
        boolean canCreate = lookup.getKey().equals(this.tableName) || lookup.isAllowsCreate() ;
        boolean canCreate2 = lookup2.getKey().equals(this.tableName) || lookup2.isAllowsCreate() ;
        for (int i = 0; i < srcColumns.length; i++) {
            if (mapRecord.isInstanceOf(srcColumns[i], JComponent.class)) {
                new FieldBinding(this, srcColumns[i], paramNames[i],
                    toolbar.actions, controller, mapRecord, lookup, canCreate,
                    opRecord, lookup2, canCreate2) ;
            }
        }
    }
    
    public final void addCheckedForeignKey(String nField, Row resultRecord,
            String fieldLookup, String checkStartDate) {
        showErrorWithOption(nField, resultRecord, findLookup(fieldLookup).getKey(),
            checkStartDate) ;
        showWarning(nField, resultRecord, fieldLookup) ;
    }

    public final void addLinkedField(String srcField, Row mapRecord,
            String fieldLookup, String fieldLookup2, String checkStartDate) {
        addLinkedField(srcField, mapRecord, fieldLookup, fieldLookup2, tableName, checkStartDate) ;
    }

    public final void addLinkedField(String srcField, Row mapRecord,
    String fieldLookup, String fieldLookup2, String tableName, String checkStartDate) {
        showErrorWithOption(srcField, mapRecord, findLookup(fieldLookup).getKey(),
            checkStartDate) ;
        addLinkedField(srcField, mapRecord, fieldLookup, fieldLookup2, record, tableName) ;
    }
    
    public final void addCheckedKeyPair(Holder codifField, Holder nameField, String chckStartDate, String chkEndDate) {
        addCheckedForeignKey("CODIGO", new Row(codifField, nameField), chckStartDate, chkEndDate) ;
    }
    
    /**
     * A table name registered twice throws AssertionError. Component columns start out enabled.
     */
    public final void addDetailTable(String nField, Row resultRecord, String tableName) {
        if (detailLinks == null) detailLinks = new LinkedHashMap() ;
        if (childLinks == null) childLinks = new ArrayList() ;
        SubTable linkTable = new SubTable(this, nField, resultRecord, tableName) ;
        childLinks.add(linkTable) ;
        if (detailLinks.put(tableName, linkTable) != null) {
            throw new AssertionError() ;
        }
        for (int idx = 1; idx <= resultRecord.getColumnCount(); idx++) {
            Holder h = resultRecord.holderAt(idx) ;
            if (h instanceof JComponent && !enabledStates.containsKey((JComponent)h)) {
                enabledStates.put((JComponent)h, true) ;
            }
        }
    }
    
    /**
    Establecer el valor que tendrán los holders por defecto
    */
    public final void addDefaultValue(Holder holder, Object defValue) {
        // A holder loses pending status unless it is a key holder. Removing before putting moves
        // it to the end, so defaults apply in the order they were last registered.
        if (pendingHolders.contains(holder) && (keyRecord == null || !keyRecord.containsHolder(holder))) {
            pendingHolders.remove(holder) ;
        }
        pendingValues.remove(holder) ;
        pendingValues.put(holder, defValue) ;
    }
    
    public final void addDefaultValue(Row data, String name, Object defValue) {
        addDefaultValue(data.holderOf(name), defValue) ;
    }
    
    public final void addDefaultValue(String name, Object defValue) {
        addDefaultValue(record, name, defValue) ;
    }

    /**
     * A default that is itself a Holder is read at apply time. A holder with no default is set to
     * null.
     */
    public final void applyPendingValue(Holder holder) {
        Object value = pendingValues.get(holder) ;
        if (value instanceof Holder) {
            value = ((Holder)value).get() ;
        }
        holder.set(value) ;
    }
    
    public final void applyPendingValue(Row record, String name) {
        applyPendingValue(record.holderOf(name)) ;
    }
    
    public final void applyPendingValue(String name) {
        applyPendingValue(record, name) ;
    }
    
    /**
    Hace que el holder conserve su valor al preparar un nuevo registro
    */
    public final void markPending(Holder holder) {
        pendingHolders.add(holder) ;
    }
    
    public final void markPending(Row record, String name) {
        markPending(record.holderOf(name)) ;
    }
    
    public final void markPending(String name) {
        markPending(record, name) ;
    }
    
    @Override
    public final void showResult(BackgroundTask action) {
        showResultFor(null, action) ;
    }
    
    /**
     * Only the first holder registered for an action is kept.
     */
    @Override
    public final void showResultFor(Holder holder, BackgroundTask function) {
        FormHelper.bindAction(holder, function) ;
        if (actionHolders == null) {
            actionHolders = new LinkedHashMap() ;
        }
        if (!actionHolders.containsKey(function)) {
            actionHolders.put(function, holder) ;
        }
    }
    
    public final void addAfterAction(BackgroundTask function) {
        if (afterActions == null) {
            afterActions = new LinkedHashSet() ;
        }
        afterActions.add(function) ;
    }
    
    public final void addAfterAction(Holder holder, BackgroundTask function) {
        FormHelper.bindAction(holder, function) ;
        addAfterAction(function) ;
    }
    
    public final void addAfterChildAction(BackgroundTask function) {
        if (afterChildActions == null) {
            afterChildActions = new LinkedHashSet() ;
        }
        afterChildActions.add(function) ;
    }
    
    public final void addAfterChildAction(Holder holder, BackgroundTask function) {
        FormHelper.bindAction(holder, function) ;
        addAfterChildAction(function) ;
    }
    
    public final void addResult(Row record, String name, BackgroundTask a) {
        addAfterChildAction(record.holderOf(name), a) ;
    }
    
    public final void addResult(String name, BackgroundTask a) {
        addResult(record, name, a) ;
    }
    
    public final void addRequiredCheck(Holder holder, String msg) {
        showResultFor(holder, new RequiredFieldTask(this, this, holder, msg)) ;
    }
    
    public final void addRequiredCheck(Row data, String name, String msg) {
        addRequiredCheck(data.holderOf(name), msg) ;
    }
    
    public final void addRequiredCheck(String name, String msg) {
        addRequiredCheck(record, name, msg) ;
    }

    public final void addRequiredDefault(Holder holder, Object defValue, String msg) {
        addRequiredCheck(holder, msg) ;
        addDefaultValue(holder, defValue) ;
    }
    
    public final void setDefaultValue(Holder holder, Object defValue) {
        addDefaultValue(holder, defValue) ;
        showResultFor(holder, new FillDefaultTask(this, this, holder)) ;
    }
    
    public final void setDefaultValue(Row data, String name, Object defValue) {
        setDefaultValue(data.holderOf(name), defValue) ;
    }
    
    public final void setDefaultValue(String name, Object defValue) {
        setDefaultValue(record, name, defValue) ;
    }
    
    public Connection getConnection() {
        return window().getConnection() ;
    }
    
    public final Row getKeyRecord() {
        if (keyRecord == null) {
            throw new AssertionError("No se ha definido la clave primaria") ;
        }
        return keyRecord ;
    }
    
    public final Row getChildKeyRecord() {
        if (childKeyRecord == null) {
            throw new AssertionError("No se ha definido la clave de la tabla padre") ;
        }
        return childKeyRecord ;
    }
    
    public final Row getQueryRecord() {
        return queryRecord ;
    }
    
    public final Row getRecord() {
        return record ;
    }
    
    public final Row getOriginalRecord() {
        return original ;
    }
    
    public final Row getDetailValues(String tableName) {
        return ((SubTable)detailLinks.get(tableName)).values ;
    }
    
    /**
     * Searches the record, then child links as "C<i>.", then subqueries as "P<i>.", matching the
     * aliases from buildQuery. An absent holder throws AssertionError.
     */
    public final String columnNameOf(Holder holder) {
        int count = record.getColumnCount() ;
        for (int i = 1; i <= count; i++) {
            if (record.holderAt(i) == holder) {
                return record.getColumnName(i) ;
            }
        }
        if (childLinks != null) {
            for (int i = 0; i < childLinks.size(); i++) {
                ChildLink link = (ChildLink)childLinks.get(i) ;
                count = link.values.getColumnCount() ;
                for (int j = 1; j <= count; j++) {
                    if (link.values.holderAt(j) == holder) {
                        return "C" + i + "." + link.values.getColumnName(j) ;
                    }
                }
            }
        }
        if (subqueries != null) {
        for (int i = 0; i < subqueries.size(); i++) {
            RowKey sq = (RowKey)subqueries.get(i) ;
            count = sq.data.getColumnCount() ;
            for (int j = 1; j <= count; j++) {
                if (sq.data.holderAt(j) == holder) {
                    return "P" + i + "." + sq.data.getColumnName(j) ;
                }
            }
        }}
        throw new AssertionError("Columna no encontrada.") ;
    }
    
    /**
    Indica si hay cambios sin guardar en el registro o en las tablas de detalle
    */
    public final boolean isChanged() {
        if (!record.equals(original)) {
            return true ;
        }
        if (detailLinks != null) {
            Set entries = detailLinks.entrySet() ;
            for (Object object : entries) {
                Map.Entry entry = (Map.Entry)object ;
                SubTable linkTable = (SubTable)entry.getValue() ;
                if (!linkTable.values.equals(linkTable.pendingValues)) {
                    return true ;
                }
            }
        }
        return false ;
    }
    
    public final void markSaved() {
        original.copyFrom(record) ;
        if (detailLinks != null) {
            Set entries = detailLinks.entrySet() ;
            for (Object object : entries) {
                Map.Entry entry = (Map.Entry)object ;
                SubTable linkTable = (SubTable)entry.getValue() ;
                linkTable.pendingValues.copyFrom(linkTable.values) ;
            }
        }
    }

    public final boolean isNewRecord() {
        return newRecord ;
    }
    
    public final String getTableName() {
        return tableName ;
    }
    
    public final String[] getKeyColumns() {
        return keyColumns ;
    }
    
    public final void reapplyNewState() {
        setNewRecord(newRecord) ;
    }
    /**
     * Forced false when creation is off, there is no save action, or the key is incomplete. The
     * title's "++" marker and the related view refresh follow only for the current form; a grid
     * form that is not current still reloads its grid for its master's record.
     */
    public void setNewRecord(boolean value) {
        newRecord = value ;
        if (!insertIfMissing || saveAction == null) newRecord = false ;
        if (isKeyNull()) newRecord = false ;
        if (window().getCurrentTable() != this) {
            if (this instanceof TableLookupForm) scheduleRefresh() ;
            return ;
        }
        window().setTitle(getTitle()) ;
        scheduleRefresh() ;
    }

    /**
     * Queues the refresh that follows a change of record; the base refreshes the related view.
     */
    protected void scheduleRefresh() {
        EventQueue.invokeLater(new RelatedViewRefresh(this)) ;
    }
    
    /**
     * Needs the key to be defined. With an order key, or a line number the procedure assigns
     * (isServerNumbered), the last column is ignored: for (P, L) only P is checked.
     */
    public final boolean isKeyNull() {
        int len = keyRecord.getColumnCount() ;
        /*Con clave de ordenación, la última columna no cuenta*/
        if (sortKeyOnly || isServerNumbered()) len-- ;
        for (int i = 1; i <= len; i++) {
            if (keyRecord.getValue(i) == null) return true ;
        }
        return false ;
    }

    /**
     * A detail form that inserts and numbers its last key column with a holder of its own that is
     * not a field (a line number such as LINEA or FILE): prepareSave sends Integer.MAX_VALUE there
     * and the procedure assigns the number, so the column is never typed and is not needed for a
     * complete key. A main form numbered the same way (a hidden CODIGO, as RECIBOS, COBROS, PAGOS)
     * is complete without it too. Forms with a field as the numbered column, or with it linked to
     * the parent keep counting it.
     */
    boolean isServerNumbered() {
        return keyGenerated && insertIfMissing && saveAction != null
            && !(autoNumberHolder instanceof JComponent)
            && keyRecord.holderAt(keyRecord.getColumnCount()) == autoNumberHolder ;
    }

    /**
     * Valida el componente que tiene el foco
     */
    boolean validateFocusOwner() {
        boolean hasFocus = true ;
        Component focusOwner = window().getFocusOwner() ;
        if (focusOwner instanceof CodeTextField) {
            hasFocus = ((CodeTextField)focusOwner).runValidators(true) ;
        }
        return hasFocus ;
    }
    
    /**
     * Child links are saved before the holder actions run.
     */
    protected final void flushLinks() throws SQLException {
        if (childLinks != null) {
            for (Object object : childLinks) {
                ChildLink tr = (ChildLink)object ;
                tr.save() ;
            }
        }
        if (actionHolders != null) {
            FormHelper.runActions(actionHolders) ;
        }
    }
    
    protected final void runAfterActions() throws SQLException {
        runActions(afterActions) ;
    }
    /**
     * Regular after-actions run before the after-child actions.
     */
    protected final void runAfterChildActions() throws SQLException {
        runAfterActions() ;
        runActions(afterChildActions) ;
    }
    
    private void runActions(LinkedHashSet executes) throws SQLException {
        if (executes == null) return ;
        for (Object object : executes) {
            BackgroundTask action = (BackgroundTask)object ;
            action.perform() ;
        }
    }
    
    void saveUpTo(Holder clvListener) throws SQLException {
        int len = keyRecord.getColumnCount() ;
        boolean fin = true ;
        for (int campo = 1 ; campo <= len ; campo++) {
            if (keyRecord.holderAt(campo) == clvListener) {
                fin = (campo == len) ;
                break ;
            }
        }
        // With the last key column already typed (the number before the series) the record loads.
        if (!fin && keyRecord.getValue(len) == null) {
            ArrayList importantHolders = new ArrayList(len) ;
            for (int campo = 1 ; campo <= len ; campo++) {
                Holder i = keyRecord.holderAt(campo) ;
                if (pendingHolders.add(i)) {
                    importantHolders.add(i) ;
                }
                if (i == clvListener) break ;
            }
            try {
                refreshControls() ;
            } finally {
                for (Object object : importantHolders) {
                    pendingHolders.remove((Holder)object) ;
                }
            }
            return ;
        }
        // The key of the new record shown does not start it again (its tabs stay as chosen), nor
        // that of a stored one with changes reload it over them; a new key starts one on the tab
        // chosen, as a stored one loads there.
        if ((newRecord || isChanged()) && !isKeyNull() && keyRecord.matchesColumns(original, keyColumns)) return ;
        keepTabs = true ;
        try {
            reloadRecord() ;
        } finally {
            keepTabs = false ;
        }
        if (newRecord) {
            window().setCurrentTable(this) ;
        } else {
            leaveEditModeAsMaster() ;
        }
        // The toolbar and title are the window's: only the current form sets them (loadRecord).
        if (window().getCurrentTable() != this) return ;
        boolean isKeyNull = !isKeyNull() ;
        updateChrome(isKeyNull && saveAction != null) ;
        toolbar.delete.setEnabled(isKeyNull && deleteAction != null && !newRecord) ;
        toolbar.changePassword.setEnabled(isKeyNull && changeKeyAction != null && !newRecord) ;
    }

    /**
     * A stored master reached by its typed key or a key change leaves edit mode, as one reached with
     * the navigation buttons does (FieldBinding), so its detail grids load when shown.
     */
    final void leaveEditModeAsMaster() {
        if (getParent() == null && redirectForm == null && childForms != null) setEditMode(false) ;
    }
    
    /**
     * Builds "label (k1,k2...) P<index>". A label ending in ")" is reopened so the keys follow its
     * own arguments: "F(1)" with key column "A" gives "F(1,A) P0". Otherwise " (" is appended: "F"
     * gives "F (A) P0". With no key columns the call becomes "F () P0".
     */
    private String subqueryClause(RowKey sq, int index, Map nameMap) {
        StringBuilder buf = new StringBuilder() ;
        buf.append(sq.label) ;
        if (sq.label.endsWith(")")) {
            buf.setLength(buf.length() - 1) ;
        } else {
            buf.append(" (") ;
        }
        for (String col : sq.keyColumns) {
            // A comma is added unless the buffer ends with the opening parenthesis.
            if (buf.charAt(buf.length() - 1) != '(') {
                buf.append(',') ;
            }
            Holder key = sq.data.holderOf(col) ;
            Object value = nameMap.get(key) ;
            // A key not in nameMap must be an UnwrappingHolder, and its current value is written
            // into the SQL text. Strings, dates and times go in single quotes with inner quotes
            // doubled, null becomes NULL, and other values use toString.
            if (value == null) {
                assert key instanceof UnwrappingHolder ;
                value = key.get() ;
                if (value instanceof String
                || value instanceof XDate
                || value instanceof XTime) {
                    value = "'" + value.toString().replace("'", "''") + "'" ;
                } else if (value == null) {
                    value = "NULL" ;
                }
            }
            buf.append(value) ;
        }
        buf.append(')') ;
        buf.append(" P" + index) ;
        return buf.toString() ;
    }
    
    /**El formulario sólo consulta: no se guardan cambios ni se mueve el cursor al guardar*/
    boolean readOnly = false ;
    /**El usuario está editando el registro cargado*/
    private boolean editMode = false ;
    /**Modo detalle: parte del registro está fuera de sus campos (el árbol de menús), y se guarda
    aunque los campos no cambien*/
    boolean detailMode = false ;
    /**Clave numerada antes de guardar un alta, para avisar si el alta la cambió*/
    Object savedKey ;
    /**Avisar cuando el alta asigna otra clave a un registro numerado*/
    boolean warnKeyChange = true ;
    /**Cerrar el formulario tras guardar el registro (closeAfterSave) o tras borrarlo
    (closeAfterInsert; sin él, el del padre que lo tenga)*/
    boolean closeAfterSave = false ;
    boolean closeAfterInsert = false ;
    /**Al aceptar un hijo, el padre vuelve a sus valores originales*/
    boolean syncOnAccept = false ;
    /**Oyentes de los botones de menú e impresión*/
    private ActionListener menuAction, printAction ;
    /**Registro editable de la clave (diálogo de cambio de clave)*/
    Row keyEditRecord ;
    /**Registro tal como se cargó la primera vez que se cambió la clave*/
    Row originalRecord ;

    /**
     * Prepara el formulario una sola vez, antes de mostrar la ventana.
     */
    public final void prepare() {
        onPrepare() ;
    }

    protected void onPrepare() {
        buildQuery() ;
    }

    /**
     * Activates or deactivates the form's controls without changing the edit mode: a control is
     * enabled only when the form is active, editable and the control itself is enabled.
     */
    public void setActive(boolean value) {
        for (Object entryObject : enabledStates.entrySet()) {
            Map.Entry entry = (Map.Entry)entryObject ;
            ((JComponent)entry.getKey()).setEnabled(value && editable
                && ((Boolean)entry.getValue()).booleanValue()) ;
        }
    }

    public final boolean isEditing() {
        return editMode ;
    }

    public final void setEditMode(boolean value) {
        editMode = value ;
    }

    public final void setDetailMode(boolean value) {
        detailMode = value ;
    }

    /**
     * Modo búsqueda: los campos con búsqueda posicionan el formulario (setSearchEnabled).
     */
    public final boolean isLookupMode() {
        return searchEnabled ;
    }

    public final void setReadOnly(boolean value) {
        readOnly = value ;
    }

    public final boolean isReadOnly() {
        return readOnly ;
    }

    public final boolean isViewMode() {
        return readOnly ;
    }

    /**
     * A record is loaded when the key is complete and it is not a new record.
     */
    public final boolean isLoaded() {
        return !isKeyNull() && !newRecord ;
    }

    public void refreshView() throws SQLException {
        refreshView(true) ;
    }

    /**
     * Empieza un registro nuevo: los campos toman sus valores por defecto.
     */
    public void clearFields() {
        // Every field not kept by markPending takes its default, and so does an empty kept one.
        for (Object object : pendingValues.keySet()) {
            Holder holder = (Holder)object ;
            if (holder.get() == null || !pendingHolders.contains(holder)) {
                applyPendingValue(holder) ;
            }
        }
    }

    public void initNew() throws SQLException {
        // The defaults just taken, the detail tables' ones too, count as unchanged.
        markSaved() ;
        // As in onPrepare: a numbered form whose key is complete without its number (a line under
        // its entry) starts a new record.
        setNewRecord(keyGenerated && !isKeyNull()) ;
        refreshControls() ;
    }

    public void startEditing() throws SQLException {
        setEditMode(true) ;
        focusFirst() ;
    }

    /**
     * Toolbar state for the current record: same rule as after a key change.
     */
    public void updateState() throws SQLException {
        boolean isKeyComplete = !isKeyNull() ;
        updateChrome(isKeyComplete && saveAction != null) ;
        toolbar.delete.setEnabled(isKeyComplete && deleteAction != null && !newRecord) ;
        toolbar.changePassword.setEnabled(isKeyComplete && changeKeyAction != null && !newRecord) ;
    }

    /**
     * Operaciones de los oyentes del toolbar
     */
    public final ActionListener getSaveListener() {
        return saveAction ;
    }

    public final ActionListener getClearListener() {
        return insertAction ;
    }

    public final ActionListener getDeleteListener() {
        return deleteAction ;
    }

    public final ActionListener getUndoListener() {
        return reloadAction ;
    }

    public final ActionListener getChangePasswordListener() {
        return changeKeyAction ;
    }

    public final ActionListener getMenuListener() {
        if (menuAction == null) menuAction = new MenuHookListener(this, false) ;
        return menuAction ;
    }

    /**
     * Forms that print nothing turn the print button off; it is on by default.
     */
    public final void setPrintEnabled(boolean value) {
        printEnabled = value ;
    }

    public final ActionListener getPrintListener() {
        if (!printEnabled) return null ;
        if (printAction == null) printAction = new MenuHookListener(this, true) ;
        return printAction ;
    }

    /**
     * Hook of the toolbar's menu button.
     */
    public void showMenu() throws SQLException {
        showRelated() ;
    }

    /**
     * Hook of the toolbar's print button; forms that print a record override it.
     */
    public void printRecord() throws SQLException {
        window().printRecords() ;
    }

    /**
     * Hook run before saving; the default validates the field that has the focus.
     */
    public boolean validateForm() throws SQLException {
        return validateFocusOwner() ;
    }

    /**
     * Hook run after a save; inserted tells whether the record was new.
     */
    public void afterInsert(boolean inserted) throws SQLException {
    }

    /**
     * Hook run after the current record was deleted: the view, which the delete's refresh may have
     * handed to a detail form, comes back and the form is cleared for a new record, as a grid form
     * without rows or master does (TableLookupForm.afterSave).
     */
    public void afterSave() throws SQLException {
        window().setCurrentTable(this) ;
        clearTable() ;
        refreshView() ;
    }

    /**
     * Limpia el formulario para dar de alta un registro nuevo.
     */
    public void insertRecord() throws SQLException {
        clearTable() ;
    }

    public void clearTable() throws SQLException {
        clearFields() ;
        initNew() ;
    }

    /**
     * Takes the given key values (a grid's current row) as the key and loads that record.
     */
    public void applyParams(Row params) throws SQLException {
        if (params != null) {
            keyRecord.copyFrom(params) ;
            refreshLookup() ;
        }
    }

    public void refreshLookup() throws SQLException {
        reloadRecord() ;
    }

    /**
     * Guarda el registro: valores por defecto y numeración, comprobaciones de los campos y
     * procedimiento de modificación.
     */
    public void saveChildren() throws SQLException {
        prepareSave() ;
        flushLinks() ;
        save() ;
    }

    /**
     * Abre el diálogo para cambiar la clave del registro actual.
     */
    public void changeKey() throws SQLException {
        new ChangeKeyDialog(this).showCentered() ;
    }

    public final void resetValues() {
        if (keyEditRecord != null) keyEditRecord.copyFrom(keyRecord) ;
    }

    public final void closeForm() {
        window().requestClose() ;
    }

    public final SortedCursor getController() {
        return controller ;
    }

    @Override
    public PrintStream getOutput() {
        return getApplication().getOutStream() ;
    }
    
    @Override
    public PrintStream getErrorOutput() {
        return getApplication().getErrStream() ;
    }
    
    public void runLater(Runnable task) {
        getApplication().invokeLater(task) ;
    }
    
    public void printError(Throwable th) {
        getApplication().printError(th) ;
    }
}
