/*
 * Wraps a byte stream and replaces each byte whose value is a key of ENTITIES with the characters
 * of its named entity, returning them one per read. Most keys are accented Latin letters, and the
 * rest are symbols. Bytes not in the table, and end of stream, pass through unchanged. Only read()
 * is overridden, so bulk reads go through InputStream's default loop over it. close() closes the
 * wrapped stream once and then drops it.
 */
package app.ui;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Convierte caracteres extendidos a referencias de entidades SGML.
 */

public class EntityInputStream extends InputStream
{
	private InputStream htmlStream;

	public EntityInputStream(InputStream htmlStream) { this.htmlStream = htmlStream; }
	
	/**
	 * Holds the pending entity text and the index of its next character; reads drain it before
	 * taking another byte from the wrapped stream.
	 */
	private String qstr;
	private int qpos;

	@Override
	public int read() throws IOException
	{
		// While a replacement is only partly returned, its next character is served and the
		// wrapped stream is left untouched.
		if(qstr != null && qpos < qstr.length()) return((int)qstr.charAt(qpos++));
		int c = htmlStream.read();
		if(c == -1) return -1;
		// Map keys are Integer, so the int byte value is boxed and matched directly. A null lookup
		// leaves qstr null, so the next read goes straight to the stream.
		qstr = (String)ENTITIES.get(c);
		if(qstr == null) return c;
		qpos = 0;
		// For example, 241 is replaced by "&ntilde;", so one input byte yields 8 reads.
		return (int)qstr.charAt(qpos++);
	}

	@Override
	public void close() throws IOException
	{
		if(htmlStream != null)
		{
			htmlStream.close();
			htmlStream = null;
		}
	}

	/**
	 * Keys range from 161 to 252, and every value is plain ASCII, so each emitted char fits in one
	 * byte.
	 */
	private static final HashMap ENTITIES = new HashMap();
	static
	{
		ENTITIES.put(225, "&aacute;");
		ENTITIES.put(233, "&eacute;");
		ENTITIES.put(237, "&iacute;");
		ENTITIES.put(243, "&oacute;");
		ENTITIES.put(250, "&uacute;");
		ENTITIES.put(193, "&Aacute;");
		ENTITIES.put(201, "&Eacute;");
		ENTITIES.put(205, "&Iacute;");
		ENTITIES.put(211, "&Oacute;");
		ENTITIES.put(218, "&Uacute;");
		ENTITIES.put(224, "&agrave;");
		ENTITIES.put(232, "&egrave;");
		ENTITIES.put(236, "&igrave;");
		ENTITIES.put(242, "&ograve;");
		ENTITIES.put(249, "&ugrave;");
		ENTITIES.put(192, "&Agrave;");
		ENTITIES.put(200, "&Egrave;");
		ENTITIES.put(204, "&Igrave;");
		ENTITIES.put(210, "&Ograve;");
		ENTITIES.put(217, "&Ugrave;");
		ENTITIES.put(228, "&auml;");
		ENTITIES.put(235, "&euml;");
		ENTITIES.put(239, "&iuml;");
		ENTITIES.put(246, "&ouml;");
		ENTITIES.put(252, "&uuml;");
		ENTITIES.put(196, "&Auml;");
		ENTITIES.put(203, "&Euml;");
		ENTITIES.put(207, "&Iuml;");
		ENTITIES.put(214, "&Ouml;");
		ENTITIES.put(220, "&Uuml;");
		ENTITIES.put(231, "&ccedil;");
		ENTITIES.put(199, "&Ccedil;");
		ENTITIES.put(241, "&ntilde;");
		ENTITIES.put(209, "&Ntilde;");
		ENTITIES.put(180, "&acute;");
		ENTITIES.put(170, "&ordf;");
		ENTITIES.put(186, "&ordm;");
		ENTITIES.put(161, "&iexcl;");
		ENTITIES.put(191, "&iquest;");
		ENTITIES.put(174, "&reg;");
		ENTITIES.put(169, "&copy;");
		ENTITIES.put(189, "&frac12;");
		ENTITIES.put(188, "&frac14;");
		ENTITIES.put(190, "&frac34;");
		ENTITIES.put(176, "&deg;");
		ENTITIES.put(168, "&uml;");
		ENTITIES.put(183, "&middot;");
		ENTITIES.put(185, "&sup1;");
		ENTITIES.put(178, "&sup2;");
		ENTITIES.put(179, "&sup3;");
	}
}
