/*
 * Database error signalling a cancelled transaction; fixed message.
 */
package app.ui;

@SuppressWarnings("serial")
public class TransactionCancelledException extends DbException {

    public TransactionCancelledException() {
        super("Se ha cancelado la transacción.");
    }

}
