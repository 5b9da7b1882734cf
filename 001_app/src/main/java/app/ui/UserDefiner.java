/*
 * Adds a user row to SYS.USERS from a parsed token stream, allowed only when the session user is
 * DBA. It reads the login, an optional password passed through AccessControl.digestMd5 when it is
 * a String, and optional NAME or USERGROUP settings. It then inserts the row while holding a row
 * lock keyed on the login, and clears the session's grant cache. The lock is released in a finally
 * block, whether or not parsing or insertion fails.
 */
package app.ui;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import lib.util.TextUtil;

public class UserDefiner {

    public static void defineUser(DatabaseSession session, Iterator tokens)
            throws IOException {

        if (!session.getUserName().equals("DBA")) {
            throw new AccessDeniedException();
        }

        // Nombre y password
        SqlToken token = (SqlToken)tokens.next();
        if (token.getCode() != 59) {
            throw new StatementException();
        }

        // Logins are upper-cased before the reserved-name check, so 'tmp' and 'Sys' are rejected
        // too.
        String login = token.toString().toUpperCase();
        Object passwd = null;

        if (login.equals("TMP") || login.equals("SYS")) {
            throw new StatementException
                    ("Los nombres 'TMP' y 'SYS' no son válidos " +
                            "para definir usuarios");
        }

        token = (SqlToken)tokens.next();

        // Codes 14 and 67 take the token's value as the password and fall through to the break
        // shared with 61 and 82, which leave it null. A value that is not a String is stored as it
        // is.
        switch (token.getCode()) {
            case 14:
            case 67:
                passwd = token.get();
                if (passwd instanceof String) {
                    passwd = AccessControl.digestMd5((String)passwd);
                }
            case 61:
            case 82:
                break;
            default:
                throw new StatementException();
        }

        TableWriter w = session.openTable("SYS.USERS");
        TableDef def = w.getSchema();

        // The lock key holds the login as its first value, and its hash is cached before lockRow
        // uses it.
        KeyRecord user = new KeyRecord
                (def.getPrimaryIndex().getColumns());
        user.setValue(0, login);
        user.cacheHashCode();
        LockHandle lh = w.lockRow(true, user);

        try {
            Record r = new Record(def);

            r.assignValue(def.columnIndexOf("LOGIN"), login);
            r.assignValue(def.columnIndexOf("PASSWORD"), passwd);

            if (tokens.hasNext()) {
                // A password token of code 82 already serves as the separator; otherwise the next
                // token must be code 82. At least one setting list must then follow.
                if (token.getCode() != 82 &&
                        ((SqlToken)tokens.next()).getCode() != 82) {
                    throw new StatementException();
                }

                if (!tokens.hasNext()) {
                    throw new StatementException();
                }

                do {
                    Iterator ei = ((ArrayList)tokens.next()).iterator();

                    token = (SqlToken)ei.next();
                    if (token.getCode() != 59) {
                        throw new StatementException();
                    }

                    String column = token.toString();
                    String opt = null;

                    token = (SqlToken)ei.next();

                    switch (token.getCode()) {
                        case 14:
                        case 67:
                            opt = TextUtil.toDisplayString(token.get());
                        case 61:
                            break;
                        default:
                            throw new StatementException();
                    }

                    // Only NAME and USERGROUP may be set. A group is upper-cased and may not equal
                    // the login, so user BOB cannot join group bob.
                    if (!column.equals("NAME") &&
                            !column.equals("USERGROUP")) {
                        throw new StatementException();
                    }

                    if (column.equals("USERGROUP")) {
                        if (opt != null) {
                            opt = opt.toUpperCase();
                        }
                        if (login.equals(opt)) {
                            throw new DbException
                                    ("El usuario '" + login + "' no puede " +
                                            "pertenecer a un grupo de su mismo nombre");
                        }
                    } else if (!column.equals("NAME")) {
                        throw new StatementException();
                    }

                    // A value of code 61 stores null; each setting list must hold exactly a column
                    // and one value.
                    r.assignValue(def.columnIndexOf(column), opt);

                    if (ei.hasNext()) {
                        throw new StatementException();
                    }

                } while (tokens.hasNext());
            }

            w.insert(r);
            session.clearGrantCache();
        } finally {
            lh.release();
        }
    }
}
