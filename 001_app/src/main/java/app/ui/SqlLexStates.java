package app.ui;

import java.math.BigDecimal;

/**
 * Estados del analizador léxico de SQL ({@link SqlTokenizer}). Cada estado recibe el siguiente
 * carácter y devuelve el estado siguiente o el token terminado; el carácter que termina un token
 * se devuelve a la entrada. El carácter 0 marca el final de la entrada.
 */
final class SqlLexStates {

    private SqlLexStates() {
    }

    private static boolean isIdentifierStart(char ch) {
        return Character.isLetter(ch) || ch == '_' || ch == '#' || ch == '$';
    }

    private static boolean isIdentifierPart(char ch) {
        return isIdentifierStart(ch) || Character.isDigit(ch) || ch == '.';
    }

    /** Token de un solo carácter ya leído en el buffer. */
    private static Object symbolToken(char ch) {
        switch (ch) {
            case ',': return SqlToken.forCode(19);
            case '(': return SqlToken.forCode(48);
            case ')': return SqlToken.forCode(31);
            case '?': return SqlToken.forCode(67);
            case '+': return SqlToken.withValue(86, "+");
            case '/': return SqlToken.withValue(57, "/");
            case '=': return SqlToken.withValue(74, "=");
            default: return SqlToken.forCode(0);
        }
    }

    /** Estado inicial: salta los espacios y elige el estado por el primer carácter. */
    static final LexState inicio = new LexState() {
        @Override
        public Object step(StringBuilder buf, char ch) {
            if (Character.isWhitespace(ch))
                return inicio;
            if (isIdentifierStart(ch))
                return identificador;
            if (Character.isDigit(ch))
                return entero;
            switch (ch) {
                case '\'': return cadena;
                case '"': return comillas;
                case ',': case '(': case ')': case '?': case '+': case '/': case '=':
                    return simbolo;
                case '-': return menos;
                case '*': return asterisco;
                case '<': return menor;
                case '>': return mayor;
                default: return error;
            }
        }
    };

    /** Nombre o palabra reservada, con puntos para calificar. */
    static final LexState identificador = new LexState() {
        @Override
        public Object step(StringBuilder buf, char ch) {
            return isIdentifierPart(ch) ? identificador : SqlTokenizer.toToken(buf);
        }
    };

    /** Identificador entre comillas dobles. */
    static final LexState comillas = new LexState() {
        @Override
        public Object step(StringBuilder buf, char ch) {
            if (ch == 0)
                return SqlToken.forCode(0);
            return ch == '"' ? finComillas : comillas;
        }
    };

    static final LexState finComillas = new LexState() {
        @Override
        public Object step(StringBuilder buf, char ch) {
            return SqlTokenizer.toToken(buf);
        }
    };

    /** Número entero; un punto lo convierte en decimal. */
    static final LexState entero = new LexState() {
        @Override
        public Object step(StringBuilder buf, char ch) {
            if (Character.isDigit(ch))
                return entero;
            if (ch == '.')
                return decimal;
            String s = buf.toString();
            try {
                return SqlToken.withValue(SqlToken.INTEGER_VALUE, Integer.valueOf(s));
            } catch (NumberFormatException ex) {
                return SqlToken.withValue(SqlToken.DECIMAL_VALUE, new BigDecimal(s));
            }
        }
    };

    static final LexState decimal = new LexState() {
        @Override
        public Object step(StringBuilder buf, char ch) {
            if (Character.isDigit(ch))
                return decimal;
            return SqlToken.withValue(SqlToken.DECIMAL_VALUE, new BigDecimal(buf.toString()));
        }
    };

    /** Cadena entre comillas simples; el buffer guarda los caracteres tal cual. */
    static final LexState cadena = new LexState() {
        @Override
        public Object step(StringBuilder buf, char ch) {
            return ch == '\'' ? finCadena : cadena;
        }
    };

    /** Tras una comilla dentro de una cadena: otra comilla es una comilla escapada. */
    static final LexState finCadena = new LexState() {
        @Override
        public Object step(StringBuilder buf, char ch) {
            if (ch == '\'')
                return cadena;
            return SqlToken.withValue(SqlToken.STRING_VALUE, buf.substring(1, buf.length() - 1).replace("''", "'"));
        }
    };

    /** Símbolo de un carácter, que termina con el carácter siguiente. */
    static final LexState simbolo = new LexState() {
        @Override
        public Object step(StringBuilder buf, char ch) {
            return symbolToken(buf.charAt(0));
        }
    };

    /** Signo menos o comienzo de comentario "--". */
    static final LexState menos = new LexState() {
        @Override
        public Object step(StringBuilder buf, char ch) {
            if (ch == '-') {
                buf.setLength(0);
                return comentario;
            }
            return SqlToken.withValue(86, "-");
        }
    };

    /** Asterisco, o el operador de combinación externa "*=" como un solo token. */
    static final LexState asterisco = new LexState() {
        @Override
        public Object step(StringBuilder buf, char ch) {
            if (ch == '=')
                return operador;
            return SqlToken.withValue(57, "*");
        }
    };

    static final LexState menor = new LexState() {
        @Override
        public Object step(StringBuilder buf, char ch) {
            if (ch == '=' || ch == '>')
                return operador;
            return SqlToken.withValue(74, "<");
        }
    };

    static final LexState mayor = new LexState() {
        @Override
        public Object step(StringBuilder buf, char ch) {
            if (ch == '=')
                return operador;
            return SqlToken.withValue(74, ">");
        }
    };

    /** Operador de comparación de dos caracteres ya completo en el buffer. */
    static final LexState operador = new LexState() {
        @Override
        public Object step(StringBuilder buf, char ch) {
            return SqlToken.withValue(74, buf.toString());
        }
    };

    /** Comentario hasta el final de la línea. */
    static final LexState comentario = new LexState() {
        @Override
        public Object step(StringBuilder buf, char ch) {
            if (ch == 0)
                return SqlToken.forCode(101);
            return ch == '\n' || ch == '\r' ? inicio : comentario;
        }
    };

    /** Carácter no válido: da el token de error. */
    static final LexState error = new LexState() {
        @Override
        public Object step(StringBuilder buf, char ch) {
            return SqlToken.forCode(0);
        }
    };
}
