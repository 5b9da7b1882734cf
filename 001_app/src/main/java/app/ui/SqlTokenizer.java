/*
 * Splits SQL text into SqlToken objects one call at a time by driving a LexState machine from
 * SqlLexStates over the characters. setInput resets the text, position and state. next steps
 * through the states, collecting characters in a reused buffer, until a state returns something
 * other than a LexState, and returns that as the token. Outside the cadena state the buffer is
 * upper-cased, so lookups in the static keyword table ignore case. toToken turns a collected word
 * into a keyword from that table or into a code-59 token.
 */
package app.ui;

import java.util.HashMap;

/**
 * Lexer para SQL.
 *
 */
public final class SqlTokenizer
{
	/**
	 * pos is the next character to read and passes length by one once the input has run out.
	 */
	private int pos, length;
	private String input;
	private LexState state;

	private final StringBuilder buffer = new StringBuilder();
	

	/**
	 * Starts with empty input, so the first call to next returns the code-101 token at once.
	 */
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
		// Expects a non-empty buffer. Text in double quotes loses its quotes and is never looked
		// up as a keyword, and text containing a dot is kept whole. Any other word is looked up,
		// so SELECT gives code 80 and SHOP gives a code-59 token whose value is SHOP.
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

	
	public SqlToken next()
	{
		// n counts the steps for this token as a guard against a state loop; past 1001 steps an
		// AssertionError is thrown.
		int n = 0;
		
		buffer.setLength(0);
		// Each call starts from the initial state with an empty buffer, whatever the previous call
		// left behind.
		state = SqlLexStates.inicio;
		
		Object newState;
		char ch;
		
		for (;;)
		{
			// Past the end, one extra step is made with character 0 and pos moves beyond length to
			// mark it. That step returns code 101 if the state is still inicio, or code 0 if it is
			// cadena.
			if (pos < length)
				ch = input.charAt(pos++);
			else
			{
				assert pos == length;
				pos++;
				
				ch = 0;
				
				if (state == SqlLexStates.inicio)
					return SqlToken.forCode(101);
				else if (state == SqlLexStates.cadena)
					return SqlToken.forCode(0);
			}
			
			newState = state.step(buffer, ch);
			// Any result that is not a LexState ends the token.
			if (!(newState instanceof LexState))
				break;
			
				state = (LexState) newState;
				
				// Characters are kept only outside the inicio and comentario states. In cadena
				// they are kept verbatim; elsewhere whitespace is dropped and letters are
				// upper-cased, so select becomes SELECT.
				if (state != SqlLexStates.inicio &&
					state != SqlLexStates.comentario)
					if (state == SqlLexStates.cadena || !Character.isWhitespace(ch))
						buffer.append(state == SqlLexStates.cadena ? ch : Character
							.toUpperCase(ch));
					
			// An error state reached after the end pulls pos back to length.
			if (newState == SqlLexStates.error && pos > length)
				pos = length;
			
			if (n++ > 1000)
				throw new AssertionError(); //bucle.
		}
		
		// The character that ended the token is given back so the next call reads it again: if a
		// token in "ab " ends when the space is read, pos goes from 3 to 2, and after the end it
		// goes from length+1 to length.
		if (pos > 1)
			pos--; //pos > 1 para saltar EOF.
		
		return (SqlToken) newState;
	}


	/** Posicion de lectura que queda por leer. */
	public int position()
	{ return pos; }
		
		
	/**
	 * Keys are upper case to match the buffer; TRUE and FALSE map to code-12 tokens carrying a
	 * Boolean, every other keyword to a plain code token.
	 */
	private static final HashMap keywords = new HashMap();
	static
	{
  		keywords.put("ADD", SqlToken.forCode(1));
  		keywords.put("ALL", SqlToken.forCode(2));
  		keywords.put("ALTER", SqlToken.forCode(3));
  		keywords.put("AND", SqlToken.forCode(4));
  		keywords.put("ANY", SqlToken.forCode(5));
  		keywords.put("AS", SqlToken.forCode(6));
  		keywords.put("ASC", SqlToken.forCode(7));
  		keywords.put("AVG", SqlToken.forCode(8));
  		keywords.put("BIGINT", SqlToken.forCode(9));
  		keywords.put("BINARY", SqlToken.forCode(10));
  		keywords.put("BIT", SqlToken.forCode(11));
  		keywords.put("BY", SqlToken.forCode(13));
  		keywords.put("CALL", SqlToken.forCode(15));
  		keywords.put("CASCADE", SqlToken.forCode(16));
  		keywords.put("CHAR", SqlToken.forCode(17));
  		keywords.put("CHECKPOINT", SqlToken.forCode(18));
  		keywords.put("COMMENT", SqlToken.forCode(20));
  		keywords.put("COMMIT", SqlToken.forCode(21));
  		keywords.put("COUNT", SqlToken.forCode(22));
  		keywords.put("CREATE", SqlToken.forCode(23));
  		keywords.put("DATABASE", SqlToken.forCode(24));
  		keywords.put("DATE", SqlToken.forCode(25));
  		keywords.put("DECIMAL", SqlToken.forCode(26));
  		keywords.put("DEFAULT", SqlToken.forCode(27));
  		keywords.put("DELETE", SqlToken.forCode(28));
  		keywords.put("DESC", SqlToken.forCode(29));
  		keywords.put("DISTINCT", SqlToken.forCode(30));
  		keywords.put("DROP", SqlToken.forCode(32));
  		keywords.put("EXCLUSIVE", SqlToken.forCode(33));
  		keywords.put("FALSE", SqlToken.withValue(12, Boolean.FALSE));
  		keywords.put("FOREIGN", SqlToken.forCode(35));
  		keywords.put("FROM", SqlToken.forCode(36));
  		keywords.put("GET", SqlToken.forCode(37));
  		keywords.put("GRANT", SqlToken.forCode(38));
  		keywords.put("GROUP", SqlToken.forCode(39));
  		keywords.put("HAVING", SqlToken.forCode(40));
  		keywords.put("HOME", SqlToken.forCode(41));
  		keywords.put("IN", SqlToken.forCode(43));
  		keywords.put("INDEX", SqlToken.forCode(44));
  		keywords.put("INSERT", SqlToken.forCode(45));
  		keywords.put("INTEGER", SqlToken.forCode(46));
  		keywords.put("INTO", SqlToken.forCode(47));
  		keywords.put("IS", SqlToken.forCode(49));
  		keywords.put("KEY", SqlToken.forCode(50));
  		keywords.put("LIKE", SqlToken.forCode(51));
  		keywords.put("LOCK", SqlToken.forCode(52));
  		keywords.put("LONG", SqlToken.forCode(53));
  		keywords.put("MAX", SqlToken.forCode(54));
  		keywords.put("MIN", SqlToken.forCode(55));
  		keywords.put("MODE", SqlToken.forCode(56));
  		keywords.put("NCHAR", SqlToken.forCode(58));
  		keywords.put("NOT", SqlToken.forCode(60));
  		keywords.put("NULL", SqlToken.forCode(61));
  		keywords.put("ON", SqlToken.forCode(64));
  		keywords.put("OR", SqlToken.forCode(65));
  		keywords.put("ORDER", SqlToken.forCode(66));
  		keywords.put("PRIMARY", SqlToken.forCode(68));
  		keywords.put("PRIVILEGES", SqlToken.forCode(69));
  		keywords.put("PROCEDURE", SqlToken.forCode(70));
  		keywords.put("PUBLIC", SqlToken.forCode(71));
  		keywords.put("READ", SqlToken.forCode(72));
  		keywords.put("REFERENCES", SqlToken.forCode(73));
  		keywords.put("REVOKE", SqlToken.forCode(75));
  		keywords.put("ROLLBACK", SqlToken.forCode(76));
  		keywords.put("SAVEPOINT", SqlToken.forCode(77));
  		keywords.put("SCHEME", SqlToken.forCode(78));
  		keywords.put("SCRIPT", SqlToken.forCode(79));
  		keywords.put("SELECT", SqlToken.forCode(80));
  		keywords.put("SERIALIZABLE", SqlToken.forCode(81));
  		keywords.put("SET", SqlToken.forCode(82));
  		keywords.put("SHARED", SqlToken.forCode(83));
  		keywords.put("SMALLINT", SqlToken.forCode(84));
  		keywords.put("SUM", SqlToken.forCode(85));
  		keywords.put("TRUE", SqlToken.withValue(12, Boolean.TRUE));
  		keywords.put("TABLE", SqlToken.forCode(87));
  		keywords.put("TIME", SqlToken.forCode(88));
  		keywords.put("TIMESTAMP", SqlToken.forCode(89));
  		keywords.put("TINYINT", SqlToken.forCode(90));
  		keywords.put("TO", SqlToken.forCode(91));
  		keywords.put("TRANSACTION", SqlToken.forCode(92));
  		keywords.put("UNCOMMITTED", SqlToken.forCode(93));
  		keywords.put("UNION", SqlToken.forCode(94));
  		keywords.put("UNIQUE", SqlToken.forCode(95));
  		keywords.put("UPDATE", SqlToken.forCode(96));
  		keywords.put("USER", SqlToken.forCode(97));
  		keywords.put("VALUES", SqlToken.forCode(98));
  		keywords.put("VIEW", SqlToken.forCode(99));
  		keywords.put("WHERE", SqlToken.forCode(100));
	}
}
