/*
 * Lays out one receipt on a fixed 550 by 240 page from a format record. It nests Sections of
 * Letterhead cells, lays out the outermost section once, then reads each cell's bounds and places
 * text, images and the shaded box on a shared Group. Cells for account, clauses and client exist
 * only when the XCUENTA, XCLAUSULAS and XCLIENTE flags are set. Their rectangles otherwise stay
 * null. It also keeps paging, colour, duplex and formatting settings and a copy label, which
 * ReceiptPageBuilder reads when it fills each sheet's rows.
 */
package app.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;

class ReceiptLayout {
	final ReceiptPrintSettings owner;
	private Dimension pageSize;
	String clausesVText, amountText, amountWordsText, amountWordsNumText;
	/**
	 * Receipts printed per sheet; newRowPart and ReceiptPageBuilder both use it.
	 */
	int rowsPerPage;
	private int rowSeparation;
	boolean originalColor, copyColor, duplex;
	/**
	 * Receipt content that ReceiptPageBuilder sets on every row part, originals and copies alike.
	 */
	Group page;
	PageLayout headerBox, bodyBox;
	/**
	 * accountRect, clausesRect and clientRect stay null unless their optional cell was created.
	 */
	Rectangle documentRect, amountRect, dateRect, dueDateRect, amountWordsRect, clausesRect, accountRect, clientRect;
	private Rectangle localityRect, paymentRect, boxRect, signatureRect;
	/**
	 * Built by addCopyLabel but not added to page; ReceiptPageBuilder sets it only on copy row
	 * parts.
	 */
	TextLabel copyLabel;
	DecimalFormatter decimalFormat;
	DateFormatter dateFormat;
	
	
	ReceiptLayout (final ReceiptPrintSettings owner, final Row params) {
		final LetterheadImpl pageElement;
		Letterhead documentCell, localityCell, amountCell, dateCell, dueDateCell, amountWordsCell;
		Letterhead paymentCell, boxCell, signature;
		Letterhead clausesText2 = null, accountText2 = null, clientText2 = null;
		Section headerSection, dateSection, textSection, tempSection3, tempSection4, tempSection5, tempSection6;
		String text;

		this.owner = owner;
		// El tamaño de la página es un valor constante
		this.pageSize = new Dimension (550, 240);
		readSettings (params);
		// Cabecera personalizada
		pageElement = buildHeader (params);
		// Datos
		documentCell = new Letterhead ();
		localityCell = new Letterhead ();
		amountCell = new Letterhead ();
		dateCell = new Letterhead ();
		dueDateCell = new Letterhead ();
		amountWordsCell = new Letterhead ();
		paymentCell = new Letterhead ();
		boxCell = new Letterhead ();
		signature = new Letterhead ();
		// Datos condicionales
		if (params.getBooleanByName ("XCUENTA"))
			accountText2 = new Letterhead ();
		if (params.getBooleanByName ("XCLAUSULAS"))
			clausesText2 = new Letterhead ();
		if (params.getBooleanByName ("XCLIENTE"))
			clientText2 = new Letterhead ();
		// Distribución de los bloques
		headerSection = new Section (false);
		headerSection.add (documentCell, -1);
		headerSection.add (localityCell, -1);
		headerSection.add (amountCell, -1);
		dateSection = new Section (false);
		dateSection.add (dateCell, -1);
		dateSection.add (dueDateCell, -1);
		textSection = new Section (true);
		textSection.add (paymentCell, -11);
		textSection.addGap (5);
		textSection.add (boxCell, -12);
		tempSection3 = new Section (true);
		// Clauses come first when present; account and client are added alone when only one
		// exists, nested together in tempSection4 when both do, and omitted when neither does.
		if (clausesText2 != null)
			tempSection3.add (clausesText2, 25);
		if (accountText2 != null && clientText2 == null)
			tempSection3.add (accountText2, 25);
		else if (accountText2 == null && clientText2 != null)
			tempSection3.add (clientText2, 25);
		else if (accountText2 != null && clientText2 != null) {
			tempSection4 = new Section (false);
			tempSection4.add (accountText2, -25);
			tempSection4.add (clientText2, -10);
			tempSection3.add (tempSection4, 25);
		}
		tempSection3.addGap (5);
		tempSection3.add (signature, -1);
		tempSection5 = new Section (false);
		tempSection5.add (textSection, -5);
		tempSection5.addGap (5);
		tempSection5.add (tempSection3, -4);
		tempSection6 = new Section (true);
		tempSection6.add (headerSection, 25);
		tempSection6.add (dateSection, 25);
		tempSection6.add (amountWordsCell, 25);
		tempSection6.addGap (5);
		tempSection6.add (tempSection5, -1);
		// Composición de las áreas
		headerSection = new Section (0, 0, this.pageSize.width, this.pageSize.height, false);
		headerSection.add (pageElement, 80);
		headerSection.addGap (5);
		headerSection.add (tempSection6, -1);
		// Every getBounds call below follows this layout() on the outermost section; reading
		// bounds earlier would happen before the nested sections are laid out.
		headerSection.layout ();
		// Posiciones de los bloques
		this.documentRect = documentCell.getBounds ();
		this.localityRect = localityCell.getBounds ();
		this.amountRect = amountCell.getBounds ();
		this.dateRect = dateCell.getBounds ();
		this.dueDateRect = dueDateCell.getBounds ();
		this.amountWordsRect = amountWordsCell.getBounds ();
		this.paymentRect = paymentCell.getBounds ();
		this.boxRect = boxCell.getBounds ();
		this.signatureRect = signature.getBounds ();
		// Recibo completo
		this.page = new Group (this.pageSize);
		this.page.addChild (pageElement.buildElement ());
		addTextField (this.documentRect, params, "DOCUMENTO");
		addTextField (this.localityRect, params, "LOCALIDAD");
		addTextField (this.dateRect, params, "FECHADOC");
		addTextField (this.dueDateRect, params, "FECHAVEN");
		addTextField (this.paymentRect, params, "DOMIPAGO");
		if (accountText2 != null) {
			this.accountRect = accountText2.getBounds ();
			addTextField (this.accountRect, params, "CUENTA");
		}
		if (clausesText2 != null) {
			this.clausesRect = clausesText2.getBounds ();
			addTextField (this.clausesRect, params, "CLAUSULAS");
		}
		if (clientText2 != null) {
			this.clientRect = clientText2.getBounds ();
			addTextField (this.clientRect, params, "CLIENTE");
		}
		addSignature (params);
		// Área bajo la primera línea del domicilio de pago
		this.headerBox = new PageLayout (this.paymentRect.x, this.paymentRect.y +
			FontStyles.FIELD.getLineHeight (), this.paymentRect.width,
		this.paymentRect.height - FontStyles.FIELD.getLineHeight ());
		// The box starts one FIELD line below the top of the payment rectangle and loses that line
		// from its height: with y 100, height 60 and a line height of 10, it covers y 110 to 160.
		this.headerBox.setPadding (0, 9, 0, 7);
		// Recuadro sombreado
		this.bodyBox = new PageLayout (this.boxRect);
		this.bodyBox.setInsets (2, 2, 2, 2);
		this.bodyBox.setPadding (1, 7, 0, 7);
		this.bodyBox.setArc (10, 10);
		this.bodyBox.setFill (PrintLayout.getGrayLevel94 ());
		// bodyBox, unlike headerBox, is added to the page in this constructor.
		this.page.addChild (this.bodyBox.toElement ());
		// Localidad vertical
		text = params.getStringByName ("LOCALIDADV");
		// Drawn only when LOCALIDADV has text; its top moves down by 1 plus half of one and a half
		// lines, truncated: with a line height of 10 and a half line of 5, that is 1 + 15/2 = 8.
		if (text != null) {
			int horizontalGap = 1;
			int verticalGap = (FontStyles.FIELD.getLineHeight () +
				FontStyles.FIELD.getHalfLineHeight ()) / 2;
			page.addChild (new TextBlock (this.localityRect.x,
				this.localityRect.y + horizontalGap + verticalGap,
				this.localityRect.width, this.localityRect.height - horizontalGap - verticalGap,
				text, FontStyles.CAPTION, null, Color.black));
		}
		// Runs last because it needs dateRect, dueDateRect and paymentRect from the layout.
		addCopyLabel (params);
	}


	private void readSettings (final Row params) {
		this.rowsPerPage = params.getIntByName ("PAGFILAS");
		// PAGSEPAR is converted through PrintLayout.toPoints before it is stored.
		this.rowSeparation = PrintLayout.toPoints (params.getIntByName ("PAGSEPAR"));
		this.clausesVText = params.getStringByName ("CLAUSULASV");
		this.amountText = params.getStringByName ("IMPORTE");
		this.amountWordsText = params.getStringByName ("IMPTXT");
		this.amountWordsNumText = params.getStringByName ("IMPTXTN");
		// Passes 9, 2 and true as minIntegerDigits, maxFractionDigits and alwaysShowZeros;
		// newNumberFormat then sets the European format from COMADECIMAL.
		this.decimalFormat = newNumberFormat (params, 9, 2, true);
		this.dateFormat = newDateFormat (params);
		this.originalColor = params.getBooleanByName ("COLORORG");
		this.copyColor = params.getBooleanByName ("COLORCOP");
		this.duplex = params.getBooleanByName ("DUPLEX");
	}


	/**
	 * The letterhead gets the M.MEMBRETN and M.MEMBRETR texts and, only when L.IMAGEN holds bytes,
	 * a logo image; otherwise the logo is null.
	 */
	private LetterheadImpl buildHeader (final Row params) {
		ImageData logoImage = null;
		byte[] logoData;

		logoData = (byte[]) params.getValueByName ("L.IMAGEN");
		if (logoData != null)
			logoImage = new ImageData (logoData);
		return (new LetterheadImpl (params.getStringByName ("M.MEMBRETN"),
			params.getStringByName ("M.MEMBRETR"), logoImage));
	}
	

	/**
	 * Places the named record value as left- and top-aligned FIELD text in the given rectangle on
	 * the page.
	 */
	private void addTextField (final Rectangle rectangle, final Row params, final String fieldName) {
		TextBlock pageElement;

		pageElement = new TextBlock (rectangle, params.getStringByName (fieldName),
		FontStyles.FIELD, null, Color.black, PrintLayout.getGrayLevel50 ());
		pageElement.setAlignment (HAlign.LEFT, VerticalAlignment.TOP);
		this.page.addChild (pageElement);
	}
	

	private void addSignature (final Row params) {
		byte[] imageData;
		String text;
		Rectangle rectangle;
		ImageData image;
		TextBlock textBlock;

		text = params.getStringByName ("FIRMA");
		imageData = (byte[]) params.getValueByName ("F.IMAGEN");
		if (imageData != null) {
			rectangle = new Rectangle (this.signatureRect);
			if (text != null)
				rectangle.height = (int) (rectangle.height - (FontStyles.CAPTION.getLineHeight () +
					FontStyles.CAPTION.getHalfLineHeight () / 2.0F));
			image = new ImageData (imageData);
			this.page.addChild (new ImageBlock (rectangle, image));
		}
		if (text != null) {
			textBlock = new TextBlock (this.signatureRect, params.getStringByName ("FIRMA"),
				FontStyles.CAPTION, null, Color.black);
			textBlock.setAlignment (HAlign.CENTER, VerticalAlignment.BOTTOM);
			this.page.addChild (textBlock);
		}
	}


	private void addCopyLabel (final Row params) {
		Rectangle rectangle;

		// Spans from the left of the date to the right of the due date. For example, dateRect.x
		// 100 with a due date at 300 and width 100 gives a width of 300. The height reaches from
		// the top of the date down to half the payment height.
		rectangle = new Rectangle (this.dateRect.x, this.dateRect.y,
			this.dueDateRect.x + this.dueDateRect.width - this.dateRect.x, this.paymentRect.y +
			this.paymentRect.height / 2 - this.dateRect.y);
		this.copyLabel = ReportBase.createTextCell (rectangle, params.getStringByName ("COPIA"),
			FontStyles.COPY_LABEL);
	}


	/**
	 * Creates the PagePart for row slot index from the owner's page bounds, the fixed page size,
	 * rowsPerPage and rowSeparation.
	 */
	PagePart newRowPart (final int index) {
		return (new PagePart (this.owner.getPageBounds (), this.pageSize, this.rowsPerPage, 1, 0,
			this.rowSeparation, index));
	}


	private DecimalFormatter newNumberFormat (final Row params, final int minIntegerDigits,
			final int maxFractionDigits, final boolean alwaysShowZeros) {

		DecimalFormatter returnValue;

		returnValue = new DecimalFormatter (minIntegerDigits, maxFractionDigits, alwaysShowZeros);
		returnValue.setEuropeanFormat (params.getBooleanByName ("COMADECIMAL"));
		return (returnValue);
	}


	/**
	 * Date pattern and language come from FFECHA and LENGUAJE.
	 */
	private DateFormatter newDateFormat (final Row params) {
		return (new DateFormatter (params.getStringByName ("FFECHA"),
			params.getStringByName ("LENGUAJE")));
	}
}
