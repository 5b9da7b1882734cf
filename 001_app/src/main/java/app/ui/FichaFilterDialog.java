/*
 * Builds the selection dialog for a FichaListing. syncBorder puts the owner's start and end code
 * fields and its section check boxes into this dialog's bindings row, then hooks contact lookup
 * onto both code and name pairs. applyLinks then reads those check boxes back out of the same row
 * to lay them out, so it must run after syncBorder. When the owner has a classifier, that panel
 * gets its own tab.
 */
package app.ui;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

class FichaFilterDialog extends ReportFrame
{
    final FichaListing owner;

    //--------------------------------------------------

    FichaFilterDialog(FichaListing main)
    {
	super(main);
	owner = main;

	setResizable(true);

	syncBorder();
	applyLinks();
    }

    //==================================================

    private void syncBorder()
    {
	Row borde = getBindings();

	owner.putBindings(getBindings());

	// CLASIFICACION is bound only when a classifier exists, which matches addClassificationRows:
	// it reads that option only in that case.
	if (owner.classifier != null)
	    borde.addColumn("CLASIFICACION", owner.clasificacionSection);
	borde.addColumn("OBSERV", owner.observacionesSection);

	ContactFormWindow.addContactsByType
	    (this,
	     owner.inicioCode, owner.inicioName,
	     owner.tableType,
	     owner.singularNameFor(owner.tableType) + " Inicio");

	ContactFormWindow.addContactsByType
	    (this,
	     owner.finCode, owner.finName,
	     owner.tableType,
	     owner.singularNameFor(owner.tableType) + " Fin");

	// Datos generales marcados por defecto.
	setValue(owner.generalesSection, Boolean.TRUE);
    }

    private void applyLinks()
    { 
	// Inicio/Fin.
	GridFormPanel linkPanel = new GridFormPanel();
	linkPanel.setBorder(new LabeledBorder());
	linkPanel.addLabeledPair("Inicio:", owner.inicioCode, owner.inicioName);
	linkPanel.addLabeledPair("Fin:", owner.finCode, owner.finName);

	// Las secciones.
	Row borde = getBindings();
	// putBindings puts INICIO and FIN first, so counting from the third column picks up only the
	// section check boxes: GENERALES, any that a subclass adds, then CLASIFICACION and OBSERV.
	for (int col = 3; col <= borde.getColumnCount(); ++col)
	    linkPanel.addLabeledRow("", (JComponent)borde.holderAt(col));

	// Layout.
	JPanel page = new JPanel(new BorderLayout());
	page.add(linkPanel, BorderLayout.CENTER);
	page.add(owner.createDestinationPanel(false), BorderLayout.SOUTH);

	if (owner.classifier == null)
	    getContentPane().add(page);
	else  {
	    TabbedPanel tabs = new TabbedPanel();
	    tabs.addTab("Selección", page);
	    tabs.addTab("Clasificación", owner.classifier);
	    getContentPane().add(tabs);
	}
    }
}
