/*
 * Represents SQL tokens by small integer codes. names gives the keyword or punctuation text for
 * each code, and instances holds one shared token for each code that needs no value. Codes with a
 * payload, such as booleans, strings, numbers, dates and times, get a new token per value, while
 * four unnamed codes are shared per interned text through internPool. writeTo emits a code byte
 * and then any payload, and readFrom reverses it. Parameter tokens are the only mutable ones and
 * are bound through set.
 */
package app.ui;

import java.io.EOFException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import lib.util.Holder;
import lib.util.XDate;
import lib.util.XTime;

public final class SqlToken implements Holder {

    /**
     * These Integer constants unbox when they are compared with an int code.
     */
    public static final Integer BOOLEAN_VALUE = 12;
    public static final Integer STRING_VALUE = 14;

    public static final Integer INTEGER_VALUE = 62;
    public static final Integer DECIMAL_VALUE = 63;
    public static final Integer DATE_VALUE = 34;
    public static final Integer TIME_VALUE = 42;

    public static final Integer NULL_TOKEN = 61;
    public static final Integer PARAMETER_TOKEN = 67;

    public static final Integer BINARY_TOKEN = 10;

    private final int code;
    /**
     * Null for shared tokens; set changes it only on parameter tokens.
     */
    private Object value;

    /**
     * Maps interned text to the single token for that text, and is accessed only while
     * synchronized on the map.
     */
    private static final Map internPool = new HashMap();
    /**
     * Indexed by code from 0 to 101. A null entry marks a code whose token carries a value, and a
     * code out of range throws ArrayIndexOutOfBoundsException.
     */
    private static final String[] names = new String[102];
    private static final SqlToken[] instances = new SqlToken[names.length];

    static {
        names[1] = "ADD";
        names[2] = "ALL";
        names[3] = "ALTER";
        names[4] = "AND";
        names[5] = "ANY";
        names[6] = "AS";
        names[7] = "ASC";
        names[8] = "AVG";
        names[9] = "BIGINT";
        names[10] = "BINARY";
        names[11] = "BIT";
        names[13] = "BY";
        names[15] = "CALL";
        names[16] = "CASCADE";
        names[17] = "CHAR";
        names[18] = "CHECKPOINT";
        names[19] = ",";
        names[20] = "COMMENT";
        names[21] = "COMMIT";
        names[22] = "COUNT";
        names[23] = "CREATE";
        names[24] = "DATABASE";
        names[25] = "DATE";
        names[26] = "DECIMAL";
        names[27] = "DEFAULT";
        names[28] = "DELETE";
        names[29] = "DESC";
        names[30] = "DISTINCT";
        names[31] = ")";
        names[32] = "DROP";
        names[33] = "EXCLUSIVE";
        names[35] = "FOREIGN";
        names[36] = "FROM";
        names[37] = "GET";
        names[38] = "GRANT";
        names[39] = "GROUP";
        names[40] = "HAVING";
        names[41] = "HOME";
        names[43] = "IN";
        names[44] = "INDEX";
        names[45] = "INSERT";
        names[46] = "INTEGER";
        names[47] = "INTO";
        names[48] = "(";
        names[49] = "IS";
        names[50] = "KEY";
        names[51] = "LIKE";
        names[52] = "LOCK";
        names[53] = "LONG";
        names[54] = "MAX";
        names[55] = "MIN";
        names[56] = "MODE";
        names[58] = "NCHAR";
        names[60] = "NOT";
        names[61] = "NULL";
        names[64] = "ON";
        names[65] = "OR";
        names[66] = "ORDER";
        names[67] = "?";
        names[68] = "PRIMARY";
        names[69] = "PRIVILEGES";
        names[70] = "PROCEDURE";
        names[71] = "PUBLIC";
        names[72] = "READ";
        names[73] = "REFERENCES";
        names[75] = "REVOKE";
        names[76] = "ROLLBACK";
        names[77] = "SAVEPOINT";
        names[78] = "SCHEME";
        names[79] = "SCRIPT";
        names[80] = "SELECT";
        names[81] = "SERIALIZABLE";
        names[82] = "SET";
        names[83] = "SHARED";
        names[84] = "SMALLINT";
        names[85] = "SUM";
        names[87] = "TABLE";
        names[88] = "TIME";
        names[89] = "TIMESTAMP";
        names[90] = "TINYINT";
        names[91] = "TO";
        names[92] = "TRANSACTION";
        names[93] = "UNCOMMITTED";
        names[94] = "UNION";
        names[95] = "UNIQUE";
        names[96] = "UPDATE";
        names[97] = "USER";
        names[98] = "VALUES";
        names[99] = "VIEW";
        names[100] = "WHERE";
        names[101] = "FIN_SENTENCIA";

        names[0] = "ERROR";

        // tokens that carry a value get no shared instance
        for (int code = 0; code <= 101; code++) {
            // Code 67 has a name but still gets no instance, since each parameter holds its own
            // bound value.
            switch (code) {
            case 12:
            case 14:
            case 57:
            case 59:
            case 62:
            case 63:
            case 34:
            case 42:
            case 67:
            case 74:
            case 86:
                instances[code] = null;
                break;
            default:
                instances[code] = new SqlToken(code);
                break;
            }
        }
    }

    /**
     * Returns the shared token. A parameter code builds a new token on each call, so bindings
     * never collide; the assert checks this only with assertions enabled.
     */
    public static SqlToken forCode(int code) {
        SqlToken token = instances[code];
        if (token == null) {
            assert code == PARAMETER_TOKEN;
            token = new SqlToken(PARAMETER_TOKEN);
        }
        return token;
    }

    /**
     * For the four interned codes, the same text always yields the same instance, created on first
     * use under the pool lock. Any other code must be unnamed and gets a fresh token.
     */
    public static SqlToken withValue(int code, Object value) {
        SqlToken token;

        switch (code) {
        case 57:
        case 59:
        case 74:
        case 86:
            // these tokens are shared per interned text
            String key = ((String) value).intern();
            synchronized (internPool) {
                token = (SqlToken) internPool.get(key);
                if (token == null) {
                    token = new SqlToken(code, value);
                    internPool.put(key, token);
                }
            }
            break;
        default:
            assert names[code] == null;
            token = new SqlToken(code, value);
            break;
        }

        return token;
    }

    /**
     * Named codes return the shared token without reading anything. Payload codes read their value
     * with the matching reader call, and an unknown code throws AssertionError.
     */
    public static SqlToken readFrom(int code, DataReader reader) throws EOFException {
        SqlToken token = instances[code];
        if (token != null) {
            return token;
        }

        switch (code) {
        case 12:
            return new SqlToken(code, reader.readBoolean());
        case 14:
            return new SqlToken(code, reader.readString());
        case 62:
            return new SqlToken(code, reader.readLength());
        case 63:
            return new SqlToken(code, reader.readDecimal());
        case 34:
            return new SqlToken(code, reader.readDate());
        case 42:
            return new SqlToken(code, reader.readTime());
        case 67:
            return new SqlToken(PARAMETER_TOKEN);
        case 57:
        case 59:
        case 74:
        case 86:
            return withValue(code, reader.readString().intern());
        default:
            throw new AssertionError(code);
        }
    }

    private SqlToken(int code) {
        this.code = code;
    }

    private SqlToken(int code, Object value) {
        this.code = code;
        this.value = value;
    }

    /**
     * The code byte goes first, and a payload follows only for unnamed codes. Since "?" is named,
     * a parameter writes just its code, so its bound value is not written and readFrom returns an
     * unbound parameter.
     */
    public void writeTo(DataWriter writer) {
        writer.writeByte(code);

        if (names[code] == null) {
            switch (code) {
            case 12:
                writer.writeBoolean((Boolean) value);
                break;
            case 14:
            case 57:
            case 59:
            case 74:
            case 86:
                writer.writeString((String) value);
                break;
            case 62:
                writer.writeInt((Integer) value);
                break;
            case 63:
                writer.writeDecimal((BigDecimal) value);
                break;
            case 34:
                writer.writeDate((XDate) value);
                break;
            case 42:
                writer.writeTime((XTime) value);
                break;
            default:
                throw new AssertionError(code);
            }
        }
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        // Named tokens print their text, so a parameter prints "?"; value tokens print their
        // value.
        String s = names[code];
        return s != null ? s : value.toString();
    }

    @Override
    public void set(Object value) {
        // Only parameter tokens may be bound; the assert checks this only with assertions enabled.
        assert code == PARAMETER_TOKEN;
        this.value = value;
    }

    @Override
    public Object get() {
        return value;
    }

}
