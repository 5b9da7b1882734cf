/*
 * Adds typed readers on top of LineReader. Each reader consumes exactly one line, trims it, and
 * returns null for a blank line as well as at end of file. Numbers that cannot be parsed raise the
 * parser's runtime exception, and unrecognised booleans raise IOException.
 */
package app.ui;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;

import lib.util.XDate;

public class TypedLineReader extends LineReader
{
	public TypedLineReader(String path) throws IOException { super(path); }
	public TypedLineReader(String path, boolean binary) throws IOException { super(path, binary); }

	public String readNonEmpty() throws IOException {
		String s = readLine(); if(s == null) return null;
		s = s.trim(); return (s.length() == 0 ? null : s); 
	}

	public Integer readInteger() throws IOException { 
		String s = readNonEmpty(); if(s == null) return null; 
		return Integer.valueOf(s); 
	}
	public BigDecimal readBigDecimal() throws IOException { 
		String s = readNonEmpty(); if(s == null) return null;
		// Decimal commas become dots, so "12,5" parses as 12.5.
		if(s.indexOf((int)',') >= 0) s = s.replace(',','.');
		return new BigDecimal(s); 
	}
	public BigDecimal readScaledDecimal(int scale) throws IOException {
		BigDecimal x = readBigDecimal();
		// With scale 2, "2,345" rounds to 2.35 and "3" is padded to 3.00.
		return (x == null ? x : x.setScale(scale,RoundingMode.HALF_UP));
	}
	public XDate readDate() throws IOException {
		String s = readNonEmpty(); 
		return (s == null ? null : new XDate(s));
	}

	public Boolean readBoolean() throws IOException {
		String s = readNonEmpty();
		if(s == null) return null; else s = s.toUpperCase();
		// The match ignores case, so "true", "t" and "1" all give true.
		if(s.equals("1") || s.equals("T") || s.equals("TRUE")) return true;
		else if(s.equals("0") || s.equals("F") || s.equals("FALSE")) return false; 
		else throw new IOException("Valor 'Boolean' incorrecto: " + s);
	}

	public Boolean readCustomBoolean(String trueValue, String falseValue) throws IOException {
		String s = readNonEmpty();
		// The input is upper-cased before the comparison, so trueValue and falseValue match only
		// when they are given in upper case.
		if(s == null) return null; else s = s.toUpperCase();
		if(s.equals(trueValue)) return true;
		else if(s.equals(falseValue)) return false;
		else throw new IOException("Valor 'Boolean' incorrecto: " + s);
	}
}
