package app.ui;

import java.util.HashMap;

/**
 * Lexer para SQL.
 *
 */
public final class SqlTokenizer
{
	/**
	 * During end-of-input handling pos can briefly reach length+1.
	 */
	private int pos, length;
	private String input;
	private LexState state;

	private final StringBuilder buffer = new StringBuilder();
	

	public SqlTokenizer()
	{ setInput(""); }

	
	public void setInput(final String newInput)
	{
		input = newInput;
		length = newInput.length();
		pos = 0;
		state = SqlLexStates.inicio;
	}


	/** Pasa una cadena a identificador o palabra reservada. */
	static Object toToken(final StringBuilder cad)
	{
		final int end = cad.length();

		if (cad.charAt(0) == '"' && cad.charAt(end-1) == '"')
			return SqlToken.withValue(59, cad.substring(1, end-1));
		else if (cad.indexOf(".") == -1)
		{
			final String key = cad.toString();
			final SqlToken kw = (SqlToken) keywords.get(key);
			
			return kw == null ? SqlToken.withValue(59, key) : kw;
		}
		else 
			return SqlToken.withValue(59, cad.toString());
	}

	
	/**
	 * The state is reset on each call. Characters go to step until it returns something other than
	 * a LexState, which is the token.
	 */
	public SqlToken next()
	{
		int n = 0;
		
		buffer.setLength(0);
		state = SqlLexStates.inicio;
		
		Object newState;
		char ch;
		
		for (;;)
		{
			if (pos < length)
				ch = input.charAt(pos++);
			else
			{
				assert pos == length;
				pos++;
				
				// The end of input is fed once as character 0. If nothing had started, the result
				// is token 101. Inside an open string it is token 0.
				ch = 0;
				
				if (state == SqlLexStates.inicio)
					return SqlToken.forToken(101);
				else if (state == SqlLexStates.cadena)
					return SqlToken.forToken(0);
			}
			
			newState = state.step(buffer, ch);
			if (!(newState instanceof LexState))
				break;
			
				state = (LexState) newState;
				
				// Nothing is kept in inicio or comentario. String characters are kept verbatim;
				// elsewhere whitespace is dropped and letters are upper-cased, so keywords match
				// in any case.
				if (state != SqlLexStates.inicio &&
					state != SqlLexStates.comentario)
					if (state == SqlLexStates.cadena || !Character.isWhitespace(ch))
						buffer.append(state == SqlLexStates.cadena ? (char)ch : Character
							.toUpperCase((char) ch));
					
			if (newState == SqlLexStates.error && pos > length)
				pos = length;
			
			// This also limits the token length: a 1,100-character string literal throws here.
			if (n++ > 1000)
				throw new AssertionError(); //bucle.
		}
		
		// Puts back the character that ended the token. For "AB", that character is the
		// end-of-input 0 at pos 3, so pos returns to 2 and the next call gives token 101.
		if (pos > 1)
			pos--; //pos > 1 para saltar EOF.
		
		return (SqlToken) newState;
	}


	/** Posicion de lectura que queda por leer. */
	public int position()
	{ return pos; }
		
		
	/**
	 * Keys are upper case to match the upper-cased buffer. TRUE and FALSE both map to token 12,
	 * carrying a Boolean value.
	 */
	private static final HashMap keywords = new HashMap();
	static
	{
  		keywords.put("ADD", SqlToken.forToken(1));
  		keywords.put("ALL", SqlToken.forToken(2));
  		keywords.put("ALTER", SqlToken.forToken(3));
  		keywords.put("AND", SqlToken.forToken(4));
  		keywords.put("ANY", SqlToken.forToken(5));
  		keywords.put("AS", SqlToken.forToken(6));
  		keywords.put("ASC", SqlToken.forToken(7));
  		keywords.put("AVG", SqlToken.forToken(8));
  		keywords.put("BIGINT", SqlToken.forToken(9));
  		keywords.put("BINARY", SqlToken.forToken(10));
  		keywords.put("BIT", SqlToken.forToken(11));
  		keywords.put("BY", SqlToken.forToken(13));
  		keywords.put("CALL", SqlToken.forToken(15));
  		keywords.put("CASCADE", SqlToken.forToken(16));
  		keywords.put("CHAR", SqlToken.forToken(17));
  		keywords.put("CHECKPOINT", SqlToken.forToken(18));
  		keywords.put("COMMENT", SqlToken.forToken(20));
  		keywords.put("COMMIT", SqlToken.forToken(21));
  		keywords.put("COUNT", SqlToken.forToken(22));
  		keywords.put("CREATE", SqlToken.forToken(23));
  		keywords.put("DATABASE", SqlToken.forToken(24));
  		keywords.put("DATE", SqlToken.forToken(25));
  		keywords.put("DECIMAL", SqlToken.forToken(26));
  		keywords.put("DEFAULT", SqlToken.forToken(27));
  		keywords.put("DELETE", SqlToken.forToken(28));
  		keywords.put("DESC", SqlToken.forToken(29));
  		keywords.put("DISTINCT", SqlToken.forToken(30));
  		keywords.put("DROP", SqlToken.forToken(32));
  		keywords.put("EXCLUSIVE", SqlToken.forToken(33));
  		keywords.put("FALSE", SqlToken.withValue(12, Boolean.FALSE));
  		keywords.put("FOREIGN", SqlToken.forToken(35));
  		keywords.put("FROM", SqlToken.forToken(36));
  		keywords.put("GET", SqlToken.forToken(37));
  		keywords.put("GRANT", SqlToken.forToken(38));
  		keywords.put("GROUP", SqlToken.forToken(39));
  		keywords.put("HAVING", SqlToken.forToken(40));
  		keywords.put("HOME", SqlToken.forToken(41));
  		keywords.put("IN", SqlToken.forToken(43));
  		keywords.put("INDEX", SqlToken.forToken(44));
  		keywords.put("INSERT", SqlToken.forToken(45));
  		keywords.put("INTEGER", SqlToken.forToken(46));
  		keywords.put("INTO", SqlToken.forToken(47));
  		keywords.put("IS", SqlToken.forToken(49));
  		keywords.put("KEY", SqlToken.forToken(50));
  		keywords.put("LIKE", SqlToken.forToken(51));
  		keywords.put("LOCK", SqlToken.forToken(52));
  		keywords.put("LONG", SqlToken.forToken(53));
  		keywords.put("MAX", SqlToken.forToken(54));
  		keywords.put("MIN", SqlToken.forToken(55));
  		keywords.put("MODE", SqlToken.forToken(56));
  		keywords.put("NCHAR", SqlToken.forToken(58));
  		keywords.put("NOT", SqlToken.forToken(60));
  		keywords.put("NULL", SqlToken.forToken(61));
  		keywords.put("ON", SqlToken.forToken(64));
  		keywords.put("OR", SqlToken.forToken(65));
  		keywords.put("ORDER", SqlToken.forToken(66));
  		keywords.put("PRIMARY", SqlToken.forToken(68));
  		keywords.put("PRIVILEGES", SqlToken.forToken(69));
  		keywords.put("PROCEDURE", SqlToken.forToken(70));
  		keywords.put("PUBLIC", SqlToken.forToken(71));
  		keywords.put("READ", SqlToken.forToken(72));
  		keywords.put("REFERENCES", SqlToken.forToken(73));
  		keywords.put("REVOKE", SqlToken.forToken(75));
  		keywords.put("ROLLBACK", SqlToken.forToken(76));
  		keywords.put("SAVEPOINT", SqlToken.forToken(77));
  		keywords.put("SCHEME", SqlToken.forToken(78));
  		keywords.put("SCRIPT", SqlToken.forToken(79));
  		keywords.put("SELECT", SqlToken.forToken(80));
  		keywords.put("SERIALIZABLE", SqlToken.forToken(81));
  		keywords.put("SET", SqlToken.forToken(82));
  		keywords.put("SHARED", SqlToken.forToken(83));
  		keywords.put("SMALLINT", SqlToken.forToken(84));
  		keywords.put("SUM", SqlToken.forToken(85));
  		keywords.put("TRUE", SqlToken.withValue(12, Boolean.TRUE));
  		keywords.put("TABLE", SqlToken.forToken(87));
  		keywords.put("TIME", SqlToken.forToken(88));
  		keywords.put("TIMESTAMP", SqlToken.forToken(89));
  		keywords.put("TINYINT", SqlToken.forToken(90));
  		keywords.put("TO", SqlToken.forToken(91));
  		keywords.put("TRANSACTION", SqlToken.forToken(92));
  		keywords.put("UNCOMMITTED", SqlToken.forToken(93));
  		keywords.put("UNION", SqlToken.forToken(94));
  		keywords.put("UNIQUE", SqlToken.forToken(95));
  		keywords.put("UPDATE", SqlToken.forToken(96));
  		keywords.put("USER", SqlToken.forToken(97));
  		keywords.put("VALUES", SqlToken.forToken(98));
  		keywords.put("VIEW", SqlToken.forToken(99));
  		keywords.put("WHERE", SqlToken.forToken(100));
	}
}
