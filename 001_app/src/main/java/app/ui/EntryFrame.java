/*
 * Window for one journal entry, made of a header form and a lines panel that share the accounting
 * context. The header form must be built first, because the lines panel takes its date from the
 * header and links to it as parent. createTableDefinition builds the lookup over ASIENTOS used to
 * pick an entry.
 */
package app.ui;

public class EntryFrame extends FormWindow {
    AccountingParams context;
    JournalEntryForm headerPanel;
    EntryLinesPanel linesPanel;
    DerivedInternalFrame gridController;

    public EntryFrame(Application mainFrame, AccountingParams context) {
        super(mainFrame);
        this.context = context;
        this.headerPanel = new JournalEntryForm(this);
        // EntryLinesPanel's constructor reads headerPanel.entryDate and links to headerPanel, so
        // this line must follow the header's creation.
        this.linesPanel = new EntryLinesPanel(this);
        this.gridController = new DerivedInternalFrame(this, this.headerPanel);
        this.headerPanel.buildPanel();
        setResizable(true);
    }

    /**
     * Lists entries by code, with date ordering, showing the journal number and its TDIARIOS name
     * joined on DIARIO = CODIGO.
     */
    public static LookupDialog createTableDefinition(Application mainFrame) {
        LookupDialog def = new LookupDialog(mainFrame, "Asientos", "ASIENTOS", "CODIGO", 0, true);
        def.addColumn("CODIGO", "C\u00f3digo", 6, "CODIGO");
        def.addColumnLabeled("FECHA", "Fecha", "FECHA,CODIGO");
        def.addNumericColumn("DIARIO", "", 2);
        def.addRelatedColumn("DIARIO", "CODIGO", "TDIARIOS");
        def.addLookupNumericColumn("TDIARIOS.NOMBRE", "Diario", 30);

        return def;
    }
}
