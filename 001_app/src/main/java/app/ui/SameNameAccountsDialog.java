/*
 * Lists the CUENTAS rows at the company's movement level that share one name, each with Debe,
 * Haber and Saldo totals, above their combined balance. loadForName sets the name, resets
 * accepted, lays the dialog out on first use, runs AccountBalanceQuery for the balance field and
 * shows the dialog. The row filter itself is applied lazily in paint. The accept and Escape
 * handlers close the dialog, AutoAcceptCheck accepts on its own when the table has no selectors,
 * and callers read the outcome through init and getSelectedAccount.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.lang.ref.WeakReference;
import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

public class SameNameAccountsDialog extends BaseDialog {
    private WeakReference appRef;
    /**
     * These package-visible fields are used by helper classes here; for example,
     * AccountBalanceQuery fills balanceField and the accept listener sets accepted.
     */
    Connection connection;
    AccountingParams company;
    boolean accepted;
    /**
     * Set by loadForName and cleared by the next paint, which is where the table filter is
     * applied.
     */
    private boolean pendingRefresh;
    BrowsePanel accountTable;
    JButton acceptButton;
    CodeTextField nameField = new CodeTextField(40);
    DecimalField balanceField = new DecimalField(12, 2);

    public SameNameAccountsDialog(Application app, Connection con, AccountingParams company) {
        super(app, "Cuentas con Mismo Nombre", true);
        appRef = new WeakReference(app);
        connection = con;
        this.company = company;
        accepted = false;
        pendingRefresh = false;
        accountTable = new BrowsePanel(7, con, "CUENTAS", "CODIGO", 2, false);
        accountTable.addChoiceField("CODIGO", "Código", company.getMovementLevel(), "NIVEL,NOMBRE,CODIGO");
        // Adds DEBE0..DEBE13 and HABER0..HABER13 as columns so that the three converters below can
        // read all 14 pairs from each row.
        for (int i = 0; i < 14; i++) {
            accountTable.addColumn("DEBE" + i);
            accountTable.addColumn("HABER" + i);
        }
        accountTable.addRangeLookupField("Debe", 12, 2, new DebitTotalCalculator(this));
        accountTable.addRangeLookupField("Haber", 12, 2, new CreditTotalCalculator(this));
        accountTable.addRangeLookupField("Saldo", 12, 2, new BalanceCalculator(this));
        accountTable.addRefreshListener(new AutoAcceptCheck(this));
        acceptButton = createAcceptButton();
        JToolBar toolbar = new JToolBar();
        toolbar.setBorder(new EmptyBorder(4, 4, 2, 2));
        toolbar.setFloatable(false);
        toolbar.setBorderPainted(true);
        toolbar.add(acceptButton);
        toolbar.add(new JLabel("  Aceptar"));
        nameField.setEnabled(false);
        balanceField.setEnabled(false);
        FormPanel form = new FormPanel();
        form.setBorder(new LabeledBorder());
        form.addRow("Nombre:", nameField);
        form.addRow("Saldo:", balanceField);
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(new EmptyBorder(0, 2, 2, 2));
        panel.add(form, BorderLayout.NORTH);
        panel.add(accountTable, BorderLayout.CENTER);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(toolbar, BorderLayout.NORTH);
        getContentPane().add(panel, BorderLayout.CENTER);
    }

    public boolean init() {
        return accepted;
    }

    public Row getSelectedAccount() {
        return accountTable.getCurrentRowPlain();
    }

    /**
     * Shows the accounts with the given name
     *
     * @param accountName Account name
     */
    public void loadForName(String accountName) {
        nameField.setText(accountName);
        accepted = false;
        pendingRefresh = true;
        // Layout runs only on the first load; after that the dialog keeps the size the user left
        // it at.
        if (!accountTable.isLoaded()) {
            accountTable.buildRows();
            Dimension oldSize = getSize();
            pack();
            Dimension minSize = accountTable.getMinimumSize();
            minSize.width = getWidth();
            // The minimum height is the table's minimum plus everything around the table. For
            // example, a dialog 400 high with a table 300 high and a table minimum of 150 gives
            // 250.
            minSize.height += getHeight() - accountTable.getHeight();
            setMinimumSize(minSize);
            // The old size is zero before the dialog has first been sized, and in that case the
            // packed size is kept.
            if (oldSize.width > 0 && oldSize.height > 0) {
                setSize(oldSize.width, oldSize.height);
            }
        }
        try {
            if (false) throw new SQLException();
            new AccountBalanceQuery(this, (BaseFrame) appRef.get()).execute();
        } catch (SQLException err) {
            ((Application) appRef.get()).addRecent(err);
        }
        super.showCentered();
        accountTable.refreshCount();
    }

    @Override
    public void paint(Graphics g) {
        if (pendingRefresh) {
            // NIVEL and NOMBRE match the parameters of AccountBalanceQuery, so the listed rows and
            // the balance cover the same accounts.
            Row filter = new Row();
            filter.addColumn("NIVEL");
            filter.addColumn("NOMBRE");
            filter.setValueByName("NIVEL", company.getMovementLevel());
            filter.setValueByName("NOMBRE", nameField.getText());
            // Cleared before sortBy so that a repaint triggered while sorting does not apply the
            // filter again.
            pendingRefresh = false;
            accountTable.sortBy("CODIGO", filter, true);
        }
        super.paint(g);
    }

    private JButton createAcceptButton() {
        ScaledIconButton button = new ScaledIconButton(Icons.acceptIcon);
        PreferencesDialog.bindButton(button, "Aceptar", new SameNameAccountsAcceptListener(this));
        String actionId = "cancelar";
        Action action = new SameNameAccountsCancelAction(this);
        // Escape anywhere in the focused window fires the cancel action through the button's input
        // map.
        button.getInputMap(JButton.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), actionId);
        button.getActionMap().put(actionId, action);
        return button;
    }
}
