/*
 * Browse of the APUNTES lines of the account loaded in the review header, where lines are marked
 * as reviewed. Taking a line fires ReviewRunner, which toggles its REPASO through ToggleReviewTask
 * and then updates the grid row, the record and the original to match. The menu marks or unmarks
 * all lines through MarkReviewTask, or opens the line's entry. Both tasks write the new review
 * balance into the header's creditTotal. The editing actions are off, so the mark changes only
 * through the procedures.
 */
package app.ui;

import java.sql.SQLException;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

class ReviewLinesPanel extends TableLookupForm {

	final ReviewFrame review;

	private CodeTextField counterpart, counterpartName;
	private CodeTextField imputation, imputationName;
	private MultiLineTextPanel notes;
	/**
	 * Built on the first showMenu and reused after that.
	 */
	private OptionDialog actionChooser;

	ReviewLinesPanel(ReviewFrame review) {
		super(review, "APUNTES", null);
		this.review = review;
		counterpart = new ZeroPaddedField(this.review.params.getMovementLevel());
		counterpartName = new CodeTextField(40);
		imputation = new CodeTextField(4);
		imputationName = new CodeTextField(30);
		notes = new MultiLineTextPanel(2, 2);
		Row row = getRecord();
		row.addColumn("CUENTA");
		row.addColumn("FECHA");
		row.addColumn("ASIENTO");
		row.addColumn("LINEA");
		row.addColumn("CONCEP");
		// ESDEBE, VALOR and REPASO are in the record because ToggleReviewTask sends them from it,
		// and markReview reads REPASO from it.
		row.addColumn("ESDEBE");
		row.addColumn("VALOR");
		row.addColumn("REPASO");
		row.addColumn("CONTRAP", counterpart);
		row.addColumn("IMPUTACION", imputation);
		row.addColumn("OBSERV", notes);
		setKeyColumns("CUENTA,FECHA,ASIENTO,LINEA");
		// Reads the header from the frame, so the frame must build the header before this panel.
		linkParent(review.reviewForm);
		addKeyPair(counterpart, counterpartName, "CUENTAS");
		addKeyPair(imputation, imputationName, "IMPUTACIONES");
		buildColumns();
		setSearchEnabled(false);
		setInsertAction(false);
		setSaveAction(false);
		setDeleteAction(false);
		setPrintEnabled(true);
		setComponentEnabled(counterpart, false);
		setComponentEnabled(imputation,  false);
		setComponentEnabled(notes, false);
	}

    private void buildColumns() {
        BrowsePanel lines = createTable(9);
        lines.addBooleanField("FECHA", "Fecha", "CUENTA,FECHA,ASIENTO,LINEA");
        // The mark is shown second, as column "R".
        lines.addTextField("REPASO", "R");
        lines.addField("ASIENTO",     "Asiento",  6);
        lines.addField("LINEA",       "Lín.",     4);
        lines.addField("CONCEP",      "",         3);
        lines.addFilter("CONCEP", "CODIGO", "CONCONT");
        lines.addWideField("CONCONT.NOMBRE", "Concepto",  12);
        lines.addColumn("DOCUM");
        lines.addColumn("OBSERV");
        lines.addLookupField("Documento",  22, new ReviewDocumentColumnValue(this));
        lines.addColumn("ESDEBE");
        lines.addColumn("VALOR");
        lines.addRangeLookupField("Debe",  8, 2, new ReviewDebitColumnValue(this));
        lines.addRangeLookupField("Haber", 8, 2, new ReviewCreditColumnValue(this));
        lines.addChoiceField("IMPUTACION",   "Impu.",   4);
        // This is the base clause that ReviewFilterListener extends with a REPASO condition.
        lines.setOrderClause("CONCEP<>2 AND CONCEP<>3");
        // ReviewRunner calls markReview each time this listener fires: when the user takes a line
        // with Enter, a double-click or its check box, not when the grid is loaded or reloaded.
        lines.addRefreshListener(new ReviewRunner(this));
    }

    final JComponent buildEditPanel() {
		final FormPanel entryForm = new FormPanel();
		entryForm.setBorder(new LabeledBorder());
		entryForm.addRow("Contrapartida:", counterpart, counterpartName);
		entryForm.addSpacer();
		entryForm.addRow("Imputación:", imputation, imputationName);
		JPanel editPanel = new JPanel(new BorderLayout());
		editPanel.add(entryForm, BorderLayout.NORTH);
		editPanel.add(notes,     BorderLayout.CENTER);
		SplitPane editSplitter = new SplitPane(true, getTable(), editPanel);
		editSplitter.setResizeWeight(1);
		return editSplitter;
    }

    final void markReview() {
    	try {
    		// The procedure runs first, with the mark the line had before the flip. Example:
    		// REPASO false is sent as false, and then the grid row, the record and the original
    		// all become true.
    		new ToggleReviewTask(this, this).execute();
    		Boolean reviewValue = !getRecord().getBooleanByName("REPASO");
        	getTable().getCurrentRow().setValueByName("REPASO", reviewValue);
        	getRecord().setValueByName("REPASO", reviewValue);
        	// The procedure has stored the mark, so leaving the line asks for no save.
        	original.setValueByName("REPASO", reviewValue);
    	}
    	catch (Throwable thr) {
    		// Any failure, a runtime one included, cancels the panel with that error.
    		cancelWith(thr);
    	}
    }

	@Override
	public void showMenu() throws SQLException {
		final String OPT_MARK_ALL = "Marcar todos los apuntes";
		final String OPT_UNMARK_ALL = "Quitar marca en todos los apuntes";
		final String OPT_INSPECT = "Consultar asiento";
		// The dialog is built once and reused.
		if (actionChooser == null) {
			actionChooser = new OptionDialog(getApplication(), "Repaso de Apuntes por Cuenta");
			actionChooser.addStringOption(OPT_MARK_ALL);
			actionChooser.addStringOption(OPT_UNMARK_ALL);
			actionChooser.addStringOption(OPT_INSPECT);
		}
		Object option = actionChooser.showAndGetSelection();
		if (OPT_MARK_ALL.equals(option) || OPT_UNMARK_ALL.equals(option)) {
			// The flag compares the choice by reference with the unmark text. The procedure
			// receives that flag, and the current line's REPASO takes its opposite.
			Boolean mark = (option == OPT_UNMARK_ALL);
			new MarkReviewTask(this, this, mark).execute();
			// The grid is reloaded after the procedure, so its rows show the new marks. The record
			// and the original then get the same value, as in markReview.
			getTable().reload();
			getRecord().setValueByName("REPASO", !mark);
			original.setValueByName("REPASO", !mark);
		}
		else if (OPT_INSPECT.equals(option)) {
			Object entryCode = getRecord().getValueByName("ASIENTO");
			// With no line selected ASIENTO is null and nothing opens.
			if (entryCode != null) {
				Row entryFilter = new Row();
				entryFilter.addColumn("CODIGO");
				entryFilter.setValueByName("CODIGO", entryCode);
				getApplication().runForm("ASIENTOS", entryFilter);
			}
		}
	}
}
