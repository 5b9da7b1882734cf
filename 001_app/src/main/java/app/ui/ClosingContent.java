/*
 * Builds the year-end closing dialog and, on accept, asks for confirmation before starting
 * ClosingProcedure. When AccountingParams.isEnabled() is true, it also asks for a required
 * profit-and-loss account, prefilled from "129" padded with zeros to the movement level. load
 * first runs ClosingConnectionCheck to learn whether the next exercise already exists. That
 * switches the prompt between a first close and a rebuild of the regularization, closing and
 * opening entries.
 */
package app.ui;

import java.sql.SQLException;

import javax.swing.border.EmptyBorder;

class ClosingContent extends DbActionDialog {
    CodeTextField accountField;
    private CodeTextField descField;

    final ClosingDialog owner;

    ClosingContent(ClosingDialog dialog) {
        super(dialog);
        owner = dialog;
        accountField = new TextFieldEnhancer(owner.year);
        descField = new CodeTextField(40);
        getBindings().addColumn("CUENTA",accountField);
        final GridFormPanel panel = new GridFormPanel();
        panel.setBorder( new EmptyBorder(5,5,5,5) );
        if ( AccountingParams.isEnabled() ) {
            // With movement level 8 the loop gives "12900000". A level of 3 or less leaves "129"
            // as it is.
            final StringBuilder initValue = new StringBuilder("129");
            while ( initValue.length() < dialog.year.getMovementLevel() )
                initValue.append('0');
            AccountSupport.replaceAccountRemote(this,accountField,descField,"Cuenta de Pérdidas y Ganancias");
            setValue(accountField,initValue.toString());
            addRequired(accountField,"Cuenta de Pérdidas y Ganancias");
            panel.addTextRow("Cuenta de Pérdidas y Ganancias:");
            panel.addNext(accountField);
            panel.addComponent(descField);
            panel.nextRow();
            panel.addVerticalSpace(2);
        }
        panel.addTextSpanned("Pulse",2);
        panel.addIcon(Icons.acceptIcon);
        panel.addText("para realizar el cierre del ejercicio.");
        getContentPane().add(panel);
    }

    @Override
    public void load() throws SQLException {
        final boolean isClosed = syncBorder();
        final String message;
        // An already closed year is an error unless accounting parameters are enabled. In that
        // case the user may instead rebuild the existing entries.
        if ( isClosed ) {
            if ( ! AccountingParams.isEnabled() )
                throw new SQLException("El ejercicio ya está cerrado.");
            message = "El ejercicio actual ya está cerrado.\n\n¿Desea reconstruir los asientos de regularización y cierre del ejercicio actual, y el de apertura del ejercicio siguiente?";
        } else
            message = "Se va a proceder al cierre del ejercicio actual y a la apertura del siguiente.\n\n"
                    + "Es muy importante tener guardada una copia de seguridad del ejercicio actual para que el proceso de cierre sea reversible.\n\n"
                    + "¿Desea continuar con el cierre?";
        if ( Dialogs.confirm(getApp(),"Atención",message,"Sí","No",Dialogs.WARNING) ) {
            // The flag reaches the stored procedure as its second argument, choosing a rebuild
            // over a first close.
            new ClosingProcedure(this,isClosed);
            // The procedure runs in its own window; this dialog closes.
            requestClose();
        }
    }

    // Comprueba si ya existe la base de datos del ejercicio siguiente
    private boolean syncBorder() throws SQLException {
        // A one-element array lets the check task hand back its boolean. This dialog serves as
        // both its content and its message handler, and closed[0] stays false if the task never
        // sets it.
        final boolean[] closed= new boolean[1];
        new ClosingConnectionCheck(this,this,closed).execute();
        return closed[0];
    }

}
