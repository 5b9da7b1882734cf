/*
 * Maps Java value classes to small integer type codes, and compares and hashes values by code.
 * typeCodeOf picks the code for an object, isInstance and checkType test an object against a code,
 * and compareValues orders two values of one code, with null first. Text ordering goes through a
 * 256-entry collation table, built in the static initializer, that gives each letter the weight of
 * its lower-case form and folds accented vowels onto the plain ones. compareStrings,
 * compareNatural and collationHash all read this table, so changing a weight changes sorting and
 * hashing together.
 */
package app.ui;

import java.math.BigDecimal;
import java.util.List;

import lib.util.XDate;
import lib.util.XMap;
import lib.util.XTime;

public final class TypeCodes {

	/**
	 * Null always passes, because isInstance accepts it for any code; a mismatch throws
	 * ValueConversionException naming the class and the code.
	 */
	public static void checkType(int type, Object value) {
		if (!isInstance(type, value)) {
			throw new ValueConversionException(
					value.getClass() + " != " + type);
		}
	}


	public static boolean isInstance(int type, Object value) {
		if (value == null) {
			// Null is accepted before the switch, so even an unknown code does not throw for null.
			return true;
		}
		switch (type) {
			case 1: {
				return value instanceof Byte;
			}
			case 2: {
				return value instanceof Short;
			}
			case 3: {
				return value instanceof Integer;
			}
			case 4: {
				return value instanceof Long;
			}
			case 5: {
				return value instanceof BigDecimal;
			}
			case 6: {
				return value instanceof Boolean;
			}
			case 7: {
				return value instanceof Character;
			}
			case 8: {
				return value instanceof String;
			}
			case 9: {
				return value instanceof String;
			}
			case 10: {
				return value instanceof XDate;
			}
			case 11: {
				return value instanceof XTime;
			}
			case 12: {
				return value instanceof byte[];
			}
			case 13: {
				return value instanceof List<?>;
			}
			case 14: {
				return value instanceof XMap;
			}
			case 15: {
				return value instanceof ChunkedStream;
			}
			default: {
				throw new ValueConversionException(value.getClass().toString());
			}
		}
	}


	public static int compareValues(int type, Object x, Object y) {
		// Identical references, including two nulls, are equal; otherwise null sorts before any
		// value.
		if (x == y) {
			return 0;
		}
		else if (x == null) {
			return -1;
		}
		else if (y == null) {
			return 1;
		}
		switch (type) {
			case 1: {
				return ((Byte) x).compareTo((Byte) y);
			}
			case 2: {
				return ((Short) x).compareTo((Short) y);
			}
			case 3: {
				return ((Integer) x).compareTo((Integer) y);
			}
			case 4: {
				return ((Long) x).compareTo((Long) y);
			}
			case 5: {
				return ((BigDecimal) x).compareTo((BigDecimal) y);
			}
			case 6: {
				return ((Boolean) x).compareTo((Boolean) y);
			}
			case 7: {
				return compareChars(((Character) x).charValue(), ((Character) y).charValue());
			}
			case 8: {
				return compareStrings((String) x, (String) y);
			}
			case 9: {
				return compareNatural((String) x, (String) y);
			}
			case 10: {
				// Dates and times compare by the difference of their int forms.
				return ((XDate) x).getInt() - ((XDate) y).getInt();
			}
			case 11: {
				return ((XTime) x).getInt() - ((XTime) y).getInt();
			}
			// Codes outside 1 to 11 have no ordering and reach this assertion.
			default: {
				throw new AssertionError("Tipo erróneo: " + type);
			}
		}
	}


	public static int compareStrings(String a, String b) {
		if (a == b) {
			return 0;
		}
		int aLen = a.length();
		int bLen = b.length();
		int minLen = Math.min(aLen, bLen);
		int comp;
		for (int i = 0; i < minLen; ++i) {
			if ((comp = compareChars(a.charAt(i), b.charAt(i))) != 0) {
				return comp;
			}
		}
		// With equal prefixes the shorter string sorts first, so "abc" comes before "ABCd".
		return aLen - bLen;
	}


	private static int compareChars(int a, int b) {
		// Characters below 256 compare by collation weight, so 'A' against 'b' gives 194 - 196 =
		// -2, and 'Á' against 'a' gives 0. If either character is 256 or above, the raw code
		// points are subtracted.
		return a == b ? 0 : (a < 256 && b < 256
				? collation[a] - collation[b]
				: a - b);
	}


	/**
	 * Orders strings by their text prefix, then by the number formed by their trailing digits.
	 * "item9" sorts before "item10": both prefixes end at 4, the first digits 9 and 1 are not
	 * zeros, and the shorter length 5 wins.
	 */
	private static int compareNatural(String a, String b) {
		if (a == b) {
			return 0;
		}
		int aStart = trailingDigitsStart(a);
		int bStart = trailingDigitsStart(b);
		// When the digit runs start at different positions, which means the prefixes differ in
		// length, that position alone decides the order: "a12" sorts before "ab1".
		if (aStart != bStart) {
			return aStart - bStart;
		}
		/// compare the prefixes, ignoring case:
		for (int i = 0; i < aStart; ++i) {
			int comp;
			if ((comp = compareChars(a.charAt(i), b.charAt(i))) != 0) {
				return comp;
			}
		}
		/// smaller numbers first; skip common leading zeros:
		int aLen = a.length();
		int bLen = b.length();
		int minLen = Math.min(aLen, bLen);
		for (int i = aStart; i < minLen; ++i) {
			char aChar = a.charAt(i);
			char bChar = b.charAt(i);
			// Shared leading zeros sit at the same positions in both strings, so aStart moves past
			// them for both. A zero facing a non-zero digit sorts first, so "a01" comes before
			// "a1".
			if (aChar == '0' && bChar == '0') {
				++aStart;
			}
			else if (aChar == '0') {
				return -1;
			}
			else if (bChar == '0') {
				return 1;
			}
			else {
				break;
			}
		}
		// Once the leading zeros are past, a longer string means a longer digit run and so a
		// larger number. Equal lengths fall through to a digit-by-digit comparison, so "a001"
		// against "a002" ends with '1' - '2' = -1.
		if (aLen != bLen) {
			return aLen - bLen;
		}
		for (int i = aStart; i < aLen; ++i) {
			int comp;
			if ((comp = a.charAt(i) - b.charAt(i)) != 0) {
				return comp;
			}
		}
		return 0;
	}


	/**
	 * Returns the index where the trailing digits begin, or the length if the string ends in a
	 * non-digit; "item10" gives 4.
	 */
	private static int trailingDigitsStart(String s) {
		int last = s.length() - 1;
		while (last >= 0 && Character.isDigit(s.charAt(last))) {
			--last;
		}
		return last + 1;
	}


	/**
	 * Built like String.hashCode but over collation weights, so strings that compareStrings finds
	 * equal get the same hash; for example, "Año" and "aÑO" hash alike.
	 */
	public static int collationHash(String s) {
		int code = 0;
		int len = s.length();
		char c;
		for (int i = 0; i < len; ++i) {
			c = s.charAt(i);
			code = 31 * code + (c < 256 ? collation[c] : c);
		}
		return code;
	}


	/**
	 * The first matching class wins. String always maps to 8 and never 9, and a class not listed
	 * here throws ValueConversionException.
	 */
	public static int typeCodeOf(Object value) {
		if (value == null) {
			return 0;
		}
		else if (value instanceof Byte) {
			return 1;
		}
		else if (value instanceof Short) {
			return 2;
		}
		else if (value instanceof Integer) {
			return 3;
		}
		else if (value instanceof Long) {
			return 4;
		}
		else if (value instanceof BigDecimal) {
			return 5;
		}
		else if (value instanceof Boolean) {
			return 6;
		}
		else if (value instanceof Character) {
			return 7;
		}
		else if (value instanceof String) {
			return 8;
		}
		else if (value instanceof XDate) {
			return 10;
		}
		else if (value instanceof XTime) {
			return 11;
		}
		else if (value instanceof byte[]) {
			return 12;
		}
		else if (value instanceof List<?>) {
			return 13;
		}
		else if (value instanceof XMap) {
			return 14;
		}
		else if (value instanceof ChunkedStream) {
			return 15;
		}
		else {
			throw new ValueConversionException(value.getClass().toString());
		}
	}


	public static boolean isNullable(Object value) {
		// True for null and for every class typeCodeOf accepts except byte arrays, lists and XMap.
		return value == null ||
				value instanceof Byte ||
				value instanceof Short ||
				value instanceof Integer ||
				value instanceof Long ||
				value instanceof BigDecimal ||
				value instanceof Boolean ||
				value instanceof Character ||
				value instanceof String ||
				value instanceof XDate ||
				value instanceof XTime ||
				value instanceof ChunkedStream;
	}


	private static final int[] collation = new int[256];
	static {
		for (int i = 0; i < collation.length; ++i) {
			// The default weight is twice the code, which leaves odd slots free so Ç and Ñ can sit
			// between their base letter and the next one: Ç gets 199, between c at 198 and d at
			// 200.
			collation[i] = i * 2;
		}
		/// Letters take the weight of their lower-case form, accented vowels that of the
		/// plain vowel; Ç and Ñ sort right after C and N.
		collation['À'] = collation['Á'] = collation['A'] = collation['à'] = collation['á'] =
				collation['a'] = 'a' * 2;
		collation['B'] = collation['b'] =
				'b' * 2;
		collation['C'] = collation['c'] =
				'c' * 2;
		collation['Ç'] = collation['ç'] =
				'c' * 2 + 1;
		collation['D'] = collation['d'] =
				'd' * 2;
		collation['È'] = collation['É'] = collation['E'] = collation['è'] = collation['é'] =
				collation['e'] = 'e' * 2;
		collation['F'] = collation['f'] =
				'f' * 2;
		collation['G'] = collation['g'] =
				'g' * 2;
		collation['H'] = collation['h'] =
				'h' * 2;
		collation['Ì'] = collation['Í'] = collation['I'] = collation['ì'] = collation['í'] =
				collation['i'] = 'i' * 2;
		collation['J'] = collation['j'] =
				'j' * 2;
		collation['K'] = collation['k'] =
				'k' * 2;
		collation['L'] = collation['l'] =
				'l' * 2;
		collation['M'] = collation['m'] =
				'm' * 2;
		collation['N'] = collation['n'] =
				'n' * 2;
		collation['Ñ'] = collation['ñ'] =
				'n' * 2 + 1;
		collation['Ò'] = collation['Ó'] = collation['O'] = collation['ò'] = collation['ó'] =
				collation['o'] = 'o' * 2;
		collation['P'] = collation['p'] =
				'p' * 2;
		collation['Q'] = collation['q'] =
				'q' * 2;
		collation['R'] = collation['r'] =
				'r' * 2;
		collation['S'] = collation['s'] =
				's' * 2;
		collation['T'] = collation['t'] =
				't' * 2;
		collation['Ü'] = collation['Ù'] = collation['Ú'] = collation['U'] = collation['ü'] = collation['ù'] =
				collation['ú'] = collation['u'] =
				'u' * 2;
		collation['V'] = collation['v'] =
				'v' * 2;
		collation['W'] = collation['w'] =
				'w' * 2;
		collation['X'] = collation['x'] =
				'x' * 2;
		collation['Y'] = collation['y'] =
				'y' * 2;
		collation['Z'] = collation['z'] =
				'z' * 2;
	}

}
