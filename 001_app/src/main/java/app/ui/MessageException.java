/*
 * Database error that carries a caller-supplied message unchanged.
 */
package app.ui;

@SuppressWarnings("serial")
public class MessageException extends DbException {

    public MessageException(String s) {
        super(s);
    }

}
