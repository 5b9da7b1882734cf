/*
 * Builds the classification side of a party window: a grid of type codes keyed by the prefix
 * column and TIPO, linked to the party account's CODIGO, with a code and name strip below it. The
 * constructor registers the panel on its PartyForm, and buildTypeGrid must run after that form's
 * partyAccount is set.
 */
package app.ui;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

class ClassificationPanel
        extends TableLookupForm {

    private String prefix;
    private CodeTextField typeCode = new CodeTextField(10);
    private CodeTextField typeName = new CodeTextField(39);
    final PartyForm parent;

    ClassificationPanel(PartyForm owner, String classType) {
        // classType needs at least three characters; for a classType "ABCDE" the lookup table
        // becomes "ABCTIPOS".
        super(owner, classType.substring(0, 3) + "TIPOS", "Clasificación");
        parent = owner;
        owner.classification = this;
        this.prefix = classType;
        setChangeKeyAction(false);
    }

    final void buildTypeGrid() {
        Row view = getRecord();
        view.addColumn(prefix);
        view.addColumn("TIPO", typeCode);
        setKeyColumns(prefix + ",TIPO");
        PartyAccountForm accountForm = parent.partyAccount;
        linkParent(accountForm, "CODIGO");
        // Here the order is reversed: the same "ABCDE" gives "TIPOSABC".
        String tableName = "TIPOS" + prefix.substring(0, 3);
        addCheckedKeyPair(typeCode, typeName, tableName, "Tipos");
        BrowsePanel grid = getTable();
        grid.addChoiceField("TIPO", "Tipo", 10, prefix + ",TIPO");
        grid.addWideField(columnNameOf(typeName), "Nombre", 40);
    }

    final JComponent buildTypePanel() {
        FormPanel fields = new FormPanel();
        fields.setBorder(new LabeledBorder());
        fields.addRow("Tipo:", typeCode, new JLabel(Icons.saveIcon));
        parent.bindKeyListeners(new JComponent[]{typeCode});
        fields.addRow("Nombre:", typeName);
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(getTable(), BorderLayout.CENTER);
        panel.add(fields, BorderLayout.SOUTH);
        return panel;
    }
}
