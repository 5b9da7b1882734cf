/*
 * Fills each sheet's row slots with the layout's receipt page, colouring originals and copies as
 * the layout says and labelling copies.
 */
package app.ui;

import java.awt.Rectangle;

class ReceiptPageBuilder extends PageSource {
	final ReceiptPrintSettings owner;
	
	
	ReceiptPageBuilder (final ReceiptPrintSettings owner, final Rectangle bounds) {
		super (bounds);
		this.owner = owner;
	}

	
	public @Override
	PageFrame pageAt (int index) {
		PageFrame returnValue;
		int index2, index3;
		PagePart part;

		// In duplex mode even sheets come back null, and odd sheet i holds content page i/2+1, so
		// sheets 1 and 3 map to pages 1 and 2.
		if (this.owner.layout.duplex) {
			if (index %  2 == 0)
				return (null);
			index = index / 2 + 1;
		}
		returnValue = createElement ();
		for (index2 = 0; index2 < this.owner.layout.rowsPerPage; index2++) {
			// Slot k belongs to receipt k/pageCount and is its original when k%pageCount is 0.
			// With 3 rows and a pageCount of 2, page 2 holds slots 3 to 5: the copy of receipt 1,
			// then the original and copy of receipt 2.
			index3 = index2 + (index - 1) * this.owner.layout.rowsPerPage;
			if (index3 / this.owner.pageCount >= this.owner.pageLimit)
				break;
			part = this.owner.layout.newRowPart (index2);
			if (index3 % this.owner.pageCount > 0) {
				part.setColored (this.owner.layout.copyColor);
				part.setLabel (this.owner.layout.copyLabel);
			} else
				part.setColored (this.owner.layout.originalColor);
			part.setContent (this.owner.layout.page);
			returnValue.addPart (part);
		}
		return (returnValue);
	}
}
