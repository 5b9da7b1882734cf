package app.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Builds the invoice appearance from one data row, reading columns with the prefixes F., L. and M.
 */
class InvoiceLayout {

	    /**
	     * Dimensions of the page.
	     */
	    private Dimension pageSize;

	    /**
	     * Margins of the page.
	     */
	    private Insets margins;

	    /**
	     * Due date caption.
	     */
	    String dueDate;

	    /**
	     * Gross amount caption.
	     */
	    String gross;

	    /**
	     * Financial discount caption.
	     */
	    String discount;

	    /**
	     * Expenses caption.
	     */
	    String expenses;

	    /**
	     * Rectification caption.
	     */
	    String rectification;

	    /**
	     * Rectification month caption.
	     */
	    String rectificationMonth;

	    /**
	     * Font code of the concept table.
	     */
	    private String observationFont;

	    /**
	     * Text Observations
	     */
	    String observations;

	    /**
	     * Label of the copy.
	     */
	    String copyLabel;

	    /**
	     * If it prints the original note with differentiated color.
	     */
	    boolean colorOriginal;

	    /**
	     * If it prints the copy note with a different color.
	     */
	    boolean colorCopy;

	    /**
	     * Format of the due date.
	     */
	    DateFormatter dueDateText;

	    /**
	     * Number format of percentages
	     */
	    DecimalFormatter percentFormat;

	    /**
	     * Format of the amounts.
	     */
	    private DecimalFormatter amountFormat;

	    /**
	     * Format of the totals.
	     */
	    DecimalFormatter totalFormat;

	    /**
	     * Layout of the letterhead area.
	     */
	    PageLayout pageLayout;

	    /**
	     * Header table of the invoice:
	     * <Ul>
	     * <Li> Number.
	     * <Li> Date.
	     * <Li> NIF.
	     * <Li> Page.
	     * </Ul>
	     */
	    ColumnTable headerTable;

	    /**
	     * Table with the concepts of the factura.
	     */
	    ColumnTable conceptTable;

	    /**
	     * Table with the tax bases.
	     */
	    ColumnTable baseTable;

	    /**
	     * Table with the withholding base.
	     */
	    ColumnTable retentionBaseTable;

	    /**
	     * Table with the withholding rate.
	     */
	    ColumnTable retentionPercentTable;

	    /**
	     * Table with the amounts of the withholdings.
	     */
	    ColumnTable retentionAmountTable;

	    /**
	     * Table with the modes of payment.
	     */
	    PaymentTable paymentBlock;

	    /**
	     * Rectangle where the total will be printed.
	     */
	    Rectangle totalRect;

	    /**
	     * Rectangle for the total beside the amount paid.
	     */
	    Rectangle leftRect;

	    /**
	     * Rectangle for the amount paid.
	     */
	    Rectangle rightRect;

	    /**
	     * Layout for the first page of the invoice.
	     */
	    Group firstPage;

	    /**
	     * Layout with the payment and tax tables.
	     */
	    Group secondPage;

	    /**
	     * Layout of the total box.
	     */
	    Group totalsPage;

	    /**
	     * Layout of the total and amount paid boxes.
	     */
	    Group summaryPage;

	    /**
	     * Blank page for duplex printing, or null.
	     */
	    PageFrame duplexPage;

	    /**
	     * Generator of the report.
	     */
	    final VatReportGenerator owner;

	    // Constructor -----------------------------------------------------------

	    /**
	     * Creates an aspect note object.
	     *
	     * @param owner Generator of the report.
	     * @param set Data of the bill.
	     */
	    InvoiceLayout(VatReportGenerator owner, ResultSet set)
	            throws SQLException {

	        this.owner = owner;
	        		
	        // Must run before buildDuplex, because createDuplexPage uses the pageSize and margins
	        // set in createBodyArea.
	        buildLayout(set);
	        buildDuplex(set);
	    }

	    // Internals -------------------------------------------------------------

	    /**
	     * Creates the appearance of the first page.
	     */
	    private void buildLayout(ResultSet set)
	            throws SQLException {

	        // Reading of table FACTURA.
	        readHeader(set);
	        // readHeader must come first, since the concept and tax tables use the formats it
	        // creates. pageLayout must also exist before it is added to the logo section.
	        initLayout();
	        buildHeaderTable(set);
	        buildConceptTable(set);
	        buildPaymentBlock(set);

	        // Preparation of the layout.
	        Section logoSection = new Section(false);
	        logoSection.add(readLetterhead(set), -1);
	        logoSection.newRow();
	        logoSection.add(pageLayout, -1);

	        Letterhead header = new Letterhead();

	        Section contents = createBodyArea(set);
	        contents.add(logoSection, 110);
	        contents.newRow();
	        contents.add(headerTable, 40);
	        contents.newRow();
	        contents.add(conceptTable, -1);

	        addFooterNotes(contents, set);
	        contents.layout();

	        // The concept table font comes from F.FONTOBSERV and is applied after the section is
	        // finished.
	        owner.owner.applyFormat( conceptTable, ReportFormatsWindow.sizeFromCode( observationFont ));

	        firstPage = contents.build();

	        Section summary = new Section(false);
	        summary.add(paymentBlock, -7);
	        summary.add(header, -8);

	        Section leftBlock = new Section(conceptTable.getBounds(), true);
	        leftBlock.addGap(-1);
	        leftBlock.add(summary, 110);
	        leftBlock.layout();

	        // secondPage must exist before buildTaxTables, which adds children to it and takes its
	        // bounds.
	        secondPage = new Group(contents.getElements());
	        secondPage.addChild(paymentBlock.toElement());

	        // Runs last because it needs the letterhead's content area and the finished
	        // secondPage.
	        buildTaxTables( set, header.getContentArea());
	        
	    }

	    /**
	     * Creates the body area of the invoice.
	     */
	    private Section createBodyArea(ResultSet set) throws SQLException {

	        pageSize = new Dimension(owner.getPageBounds().width,
	                owner.getPageBounds().height);

	        // Insets take top, left, bottom, right, which matches PAGMARSUP, PAGMARIZQ, PAGMARINF
	        // and PAGMARDER in that order.
	        margins = new Insets(
	                PrintLayout.toPoints(set.getInt("F.PAGMARSUP")),
	                PrintLayout.toPoints(set.getInt("F.PAGMARIZQ")),
	                PrintLayout.toPoints(set.getInt("F.PAGMARINF")),
	                PrintLayout.toPoints(set.getInt("F.PAGMARDER"))
	        );

	        Rectangle rect = new Rectangle(pageSize);
	        // The body is the page minus the margins. A 595-wide page with left and right margins
	        // of 28 gives 539.
	        rect.width -= margins.left + margins.right;
	        rect.height -= margins.top + margins.bottom;

	        return new Section(rect, true);
	    }

	    /**
	     * Reads the data of the table FACTURA.
	     */
	    private void readHeader(ResultSet set) throws SQLException {

	        rectification = set.getString("F.RECTIFD");
	        rectificationMonth = set.getString("F.RECTIFM");
	        gross = set.getString("F.BRUTO");
	        discount = set.getString("F.DTOPPAG");
	        expenses = set.getString("F.GASTOSF");
	        dueDate = set.getString("F.VENCIMIENTO");
	        dueDateText = readTextFormat(set, "FFECHAVTO");
	        // Percentages use 4.2 digits without grouping; amounts use 8.2 and totals 9.2 with
	        // grouping. All follow F.COMADECIMAL.
	        percentFormat = readNumberFormat(set, 4, 2, false);
	        amountFormat = readNumberFormat(set, 8, 2, true);
	        totalFormat = readNumberFormat(set, 9, 2, true);
	        observationFont = set.getString("F.FONTOBSERV");
	        observations = set.getString("F.OBSERV");
	        copyLabel = set.getString( "F.COPIA");
	        colorOriginal = set.getBoolean("F.COLORORG");
	        colorCopy = set.getBoolean("F.COLORCOP");
	    }

	    /**
	     * Read the data from the letterhead.
	     */
	    private Letterhead readLetterhead(ResultSet set)
	            throws SQLException {

	        ImageData imageHolder = null;

	        byte[] data = (byte[]) set.getObject("L.IMAGEN");
	        // With no image stored, the letterhead is built without one.
	        if (data != null) {
	            imageHolder = new ImageData(data);
	        }
	        String title = null;
	        // The title is read only when F.XTITULO is set; otherwise it stays null.
	        if (set.getBoolean("F.XTITULO")) {
	            title = set.getString("F.TITULO");
	        }

	        String left = set.getString("M.MEMBRETN");
	        String right = set.getString("M.MEMBRETR");

	        return new LetterheadImpl(left, right, imageHolder, title);
	    }

	    /**
	     * Initializes the software components of the layout.
	     */
	    private void initLayout() {

	        pageLayout = new PageLayout();
	        pageLayout.setInsets(2, 2, 2, 2);
	        pageLayout.setPadding(4, 7, 4, 7);
	        pageLayout.setSpacing(10, 10);
	        pageLayout.setFill(PrintLayout.getGrayLevel94());
	    }

	
	    /**
	     * Builds the header table.
	     */
	    private void buildHeaderTable(ResultSet set)
	            throws SQLException {

	        headerTable = new ColumnTable();
	        headerTable.addColumn( "FACTURA",
	                set.getString("F.FACTURA"),
	                -10, HAlign.CENTER, VerticalAlignment.CENTER
	        );
	        headerTable.addColumn( "FECHA",
	                set.getString("F.FECHA"),
	                -25, HAlign.CENTER, VerticalAlignment.CENTER
	        );
	        headerTable.setColumnContent("FECHA", readTextFormat(set, "FFECHA"));
	        if (set.getBoolean("F.XDNICIF")) {
	            // The NIF column appears only when F.XDNICIF is set. It is sized by a 15-character
	            // sample.
	            headerTable.addColumn( "DNICIF",
	                    set.getString("F.DNICIF"),
	                    "123456789012345", HAlign.CENTER, VerticalAlignment.CENTER
	            );
	        }
	        headerTable.addColumn( "PAGINA",
	                set.getString("F.PAGINA"),
	                -7, HAlign.CENTER, VerticalAlignment.CENTER
	        );
	    }

	    /**
	     * Loads the table of the concepts of the ticket.
	     */
	    private void buildConceptTable(ResultSet set)
	            throws SQLException {

	        conceptTable = new ColumnTable(FontStyles.VAR_9);

	        conceptTable.addColumn( "TEXTO", FontStyles.FIX_9, set.getString("F.CONCEPTO"), -1);
	        conceptTable.addColumn( "IMPORTE", set.getString("F.IMPORTE"), totalFormat);
	    }

	    /**
	     * Loads the table with the means of payment.
	     */
	    private void buildPaymentBlock(ResultSet set)
	            throws SQLException {

	        paymentBlock = new PaymentTable(FontStyles.VAR_9_SCALED_86);
	        addPaymentLine(set, paymentBlock, "FORMAPAGO");
	        addPaymentLine(set, paymentBlock, "DFPAGO");
	        addPaymentLine(set, paymentBlock, "BANCO");
	    }

	    private void addPaymentLine(
	            ResultSet header, PaymentTable payment, String name)
	            throws SQLException {

	        // Each payment line appears only when its F.X<name> flag is set, and its caption gets
	        // a trailing colon.
	        if (header.getBoolean("F.X" + name)) {
	            payment.addEntry(name, header.getString("F." + name) + ":");
	        }
	    }

	    /**
	     * Builds the tables of the bases.
	     */
	    private void buildTaxTables(ResultSet set, Rectangle area)
	            throws SQLException {

	        int x = area.x;
	        int y = area.y;
	        int width = area.width;
	        int height = area.height;

	        // The bottom 37 units are kept free for the retention row and the total boxes.
	        baseTable = new ColumnTable(x, y, width, height - 37, FontStyles.VAR_9_SCALED_86);
	        baseTable.addColumn("BASE", set.getString("F.BASE"), totalFormat);
	        baseTable.addColumn("IVAPOR", set.getString("F.IVAPOR"), percentFormat);
	        baseTable.addColumn("IVAIMP", set.getString("F.IVAIMP"), amountFormat);
	        baseTable.addColumn("RECPOR", set.getString("F.RECPOR"), percentFormat);
	        baseTable.addColumn("RECIMP", set.getString("F.RECIMP"), amountFormat);
	        baseTable.addSpacerAtEnd();
	        // Side by side across the area; the retention tables below take these column bounds.
	        baseTable.fitWidth();

	        secondPage.addChild(new ColumnTable(baseTable));
	        Rectangle bounds = baseTable.getColumnBounds("BASE");

	        // The retention tables sit in that 37-unit strip, each aligned under the BASE, IVAPOR
	        // or IVAIMP column.
	        retentionBaseTable = new ColumnTable(
	                x + bounds.x, y + height - 37, bounds.width, 37,
	                FontStyles.VAR_9_SCALED_86
	        );
	        retentionBaseTable.addColumn("RETBASE", set.getString("F.RETBASE"),  totalFormat);
	        retentionBaseTable.addSpacerAtEnd();
	        secondPage.addChild(new ColumnTable(retentionBaseTable));

	        bounds = baseTable.getColumnBounds("IVAPOR");

	        retentionPercentTable = new ColumnTable(
	                x + bounds.x, y + height - 37, bounds.width, 37,
	                FontStyles.VAR_9_SCALED_86
	        );
	        retentionPercentTable.addColumn("RETPOR", set.getString("F.RETPOR"),  percentFormat);
	        retentionPercentTable.addSpacerAtEnd();
	        secondPage.addChild(new ColumnTable(retentionPercentTable));

	        bounds = baseTable.getColumnBounds("IVAIMP");

	        retentionAmountTable = new ColumnTable(
	                x + bounds.x, y + height - 37, bounds.width, 37,
	                FontStyles.VAR_9_SCALED_86
	        );
	        retentionAmountTable.addColumn("RETIMP", set.getString("F.RETIMP"), amountFormat);
	        retentionAmountTable.addSpacerAtEnd();
	        secondPage.addChild(new ColumnTable(retentionAmountTable));

	        // The total boxes run from the RECPOR column to the right edge of the area.
	        int paintX = x + baseTable.getColumnBounds("RECPOR").x;
	        int paintY = y + height - 37;
	        int paintWidth = width - baseTable.getColumnBounds("RECPOR").x;

	        String label = " " + set.getString("F.TOTALF") + " ";
	        String paid = " " + set.getString("F.TOTPAG") + " ";

	        // Total box.

	        totalsPage = new Group(secondPage.getBounds());
	        TextLabel totalCaption = new TextLabel(
	                paintX, paintY, paintWidth, 18, label, FontStyles.BOLD_VAR_10);
	        totalsPage.addChild(new BoxItem(totalCaption.getBounds(),
	                PrintLayout.getGrayLevel88(),
	                PrintLayout.getGrayLevel50()));
	        totalsPage.addChild(totalCaption);
	        // A caption height of 18 plus a value height of 19 fills the 37-unit strip exactly.
	        totalRect = new Rectangle(paintX, paintY + 18, paintWidth, 19);
	        totalsPage.addChild(new BoxItem(totalRect, Color.white, PrintLayout.getGrayLevel50()));

	        // Total and amount paid boxes.

	        summaryPage = new Group(secondPage.getBounds());
	        // Left gets half the width plus 1 and right gets half. For a width of 101 that is 51
	        // plus 50. For 100 it is 51 plus 50, one unit wider than paintWidth.
	        TextLabel leftCaption = new TextLabel(
	                paintX, paintY, paintWidth / 2 + 1, 18, label, FontStyles.BOLD_VAR_9_SCALED_86);
	        TextLabel rightCaption = new TextLabel(
	                paintX + paintWidth / 2 + 1, paintY, paintWidth / 2, 18, paid, FontStyles.BOLD_VAR_9_SCALED_86);
	        summaryPage.addChild(new BoxItem(
	                leftCaption.getBounds(),
	                PrintLayout.getGrayLevel88(),
	                PrintLayout.getGrayLevel50()
	        ));
	        summaryPage.addChild(new BoxItem(
	                rightCaption.getBounds(),
	                PrintLayout.getGrayLevel88(),
	                PrintLayout.getGrayLevel50()
	        ));
	        summaryPage.addChild(leftCaption);
	        summaryPage.addChild(rightCaption);
	        leftRect = new Rectangle(paintX, paintY + 18, paintWidth / 2 + 1, 19);
	        rightRect = new Rectangle(paintX + paintWidth / 2 + 1, paintY + 18, paintWidth / 2, 19);
	        summaryPage.addChild(new BoxItem(leftRect, Color.white, PrintLayout.getGrayLevel50()));
	        summaryPage.addChild(new BoxItem(rightRect, Color.white, PrintLayout.getGrayLevel50()));
	    }

	    /**
	     * Adds the footer notes.
	     */
	    private void addFooterNotes(Section section, ResultSet set)
	            throws SQLException {

	        String text;

	        // Each note is added only when its text is not null, with a 1-unit spacer and a height
	        // of 19.
	        if ((text = set.getString("F.PIE1")) != null) {
	            TextLabel note1 = new TextLabel(text, FontStyles.VAR_9);
	            section.addGap(1);
	            section.add(note1, 19);
	        }

	        if ((text = set.getString("F.PIE2")) != null) {
	            TextLabel note2 = new TextLabel(
	                    text, FontStyles.VAR_9, PrintLayout.getGrayLevel88()
	            );
	            section.addGap(1);
	            section.add(note2, 19);
	        }
	    }

	    // Formats.

	    private DecimalFormatter readNumberFormat(
	            ResultSet set, int whole, int decimals, boolean thousands)
	            throws SQLException {

	        DecimalFormatter result = new DecimalFormatter(whole, decimals, thousands);
	        // F.COMADECIMAL selects the European number format.
	        result.setEuropeanFormat(set.getBoolean("F.COMADECIMAL"));

	        return result;
	    }

	    private DateFormatter readTextFormat(ResultSet set, String name)
	            throws SQLException {

	        // The pattern comes from F.<name>, and the language from F.LENGUAJE.
	        return new DateFormatter(
	                set.getString("F." + name),
	                set.getString("F.LENGUAJE")
	        );
	    }

	    // Second page.

	    private void buildDuplex(ResultSet set)
	            throws SQLException {

	        // Without F.DUPLEX, duplexPage stays null.
	        if (set.getBoolean("F.DUPLEX")) {
	            duplexPage = createDuplexPage();
	        }
	    }

	    /**
	     * Returns a new blank frame on each call. VatSecondaryPage calls it once per page.
	     */
	    final PageFrame createDuplexPage() {

	        // Blank page with the page size and margins.
	        return new PageFrame(pageSize, margins);
	    }
	}
