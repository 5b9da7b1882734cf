/*
 * Unchecked base of the database errors, carrying a message and an optional free-text detail.
 */
package app.ui;

@SuppressWarnings("serial")
public class DbException extends RuntimeException {

    private String detail;

    public DbException() {
        super();
    }

    public DbException(String s) {
        super(s);
    }

    public DbException(Throwable th) {
        // Takes the wrapped throwable's stack trace as its own; it does not set it as the cause.
        super(messageOf(th));
        setStackTrace(th.getStackTrace());
    }

    /**
     * A null or blank message falls back to the throwable's toString, except for a DbException,
     * which leaves the message null.
     */
    private static String messageOf(Throwable th) {
        String s = th.getMessage();
        if (s == null || s.trim().length() == 0) {
            s = (th instanceof DbException) ? null : th.toString();
        }
        return s;
    }

    public void setDetail(String s) {
        detail = s;
    }

    public String getDetail() {
        return detail;
    }

}
