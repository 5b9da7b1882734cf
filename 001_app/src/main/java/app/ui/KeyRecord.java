/*
 * Represents one index key: the column values selected by a KeyDefinition plus a record number,
 * with ordering, equality and hashing over them. A record built from a layout alone starts
 * editable, so setValue and setRecNo can fill it. Every other constructor freezes the record, and
 * so does the first hashCode or cacheHashCode call; writeTo and the copy constructor check this
 * through hashState. On a page a key is a bit mask of non-null columns, then the non-null values,
 * then the record number when the caller asks for it or the key is not unique.
 */
package app.ui;

import java.math.BigDecimal;
import java.util.HashMap;

import lib.util.BitArray;
import lib.util.XDate;
import lib.util.XTime;

public final class KeyRecord implements Comparable {
	
	private final KeyDefinition layout;
	private final Object[] values;
	private int recNo;
	// 0 = still editable, 1 = frozen without cached hash, anything else = cached hash
	private int hashState;


	public KeyRecord (KeyDefinition layout) {
		this.layout = layout;
		values = new Object[layout.columnCount()];
	}

	public KeyRecord (KeyRecord copy) {
		this(copy.layout);
		// The source must still be editable; the copy is frozen.
		assert copy.hashState == 0;
		recNo = copy.recNo;
		System.arraycopy(copy.values, 0, values, 0, values.length);
		hashState = 1;
	}

	public KeyRecord (KeyDefinition layout, Record source) {
		this(layout, 0, source);
	}

	public KeyRecord (KeyDefinition layout, int recNo, Record source) {
		this(layout);
		this.recNo = recNo;
		// Values come from the record positions that the layout maps each key column to.
		for (int i = 0; i < values.length; i ++)
			values[i] = source.getValue(layout.columnIndex(i));
		hashState = 1;
	}

	public KeyRecord (KeyDefinition layout, Record source, KeyDefinition origin) {
		this(layout);
		// Positions come from origin instead of layout, so a record can be read by another key
		// definition's column mapping.
		for (int i = 0; i < values.length; i ++)
			values[i] = source.getValue(origin.columnIndex(i));
		hashState = 1;
	}

	public KeyRecord (KeyDefinition layout, StreamValueReader in, boolean needsRecId, BitArray mask) {
		this(layout);
		assert mask.getBitCount() == values.length;
		// Columns whose bit is clear stay null, matching writeTo, which writes only non-null
		// values.
		in.readInto(mask);
		for (int i = 0; i < values.length; i++) {
			if (mask.getBit(i)) {
				values[i] = layout.columnType(i).readFrom(in);
			} 
		}
		if (needsRecId || ! layout.isUnique())
			recNo = in.readLength();
		hashState = 1;
	}

	public KeyRecord (KeyDefinition layout, HashMap columns) {
		this(layout);
		for (int i = 0; i < values.length; i ++) 
			setValue(i, columns.get(layout.columnName(i)));
		hashState = 1;
	}

	public KeyRecord (KeyDefinition layout, KeyRecord originKey) {
		this(layout);
		// Columns beyond the origin key get null when ascending and the type's default value
		// otherwise; a two-column origin on a three-column layout copies two values and fills the
		// third.
		int n = Math.min(values.length, originKey.values.length);
		System.arraycopy(originKey.values, 0, values, 0, n);
		for (int i = n; i < values.length; i++) {
			IndexColumn c = layout.getColumn(i);
			values[i] = c.isAscending() ? null : c.columnType().getDefaultValue();
		}
		hashState = 1;
	}

	public void writeTo (BinaryDataWriter out, boolean needsRecId, BitArray mask) {
		assert hashState != 0;
		assert mask.getBitCount() == values.length;
		// The shared mask is overwritten with this key's null pattern before it is written.
		for (int i = 0; i < values.length; i++) 
			mask.setBit(i, values[i] != null);
		out.writeBuffer(mask);
		for (int i = 0; i < values.length; i++) {
			Object x;
			if ((x = values[i]) != null) 
				layout.columnType(i).writeValue(out, x);
		}
		if (needsRecId || ! layout.isUnique())
			out.writeInt(recNo);
    }
    
    public int size () {
    	return values.length;
    }

	// Converts the value through its text form to the Java class of the given type code.
	private Object coerceValue (int type, Object source) {
		try {
			String s = source.toString();
			switch (type) {
				case 1:
					return Byte.valueOf(s);
				case 2:
					return Short.valueOf(s);
				case 3:
					return Integer.valueOf(s);
				case 4:
					return Long.valueOf(s);
				case 5:
					return new BigDecimal(s);
				case 8:
					return s;
				case 10:
					return new XDate(s);
				case 11:
					return new XTime(s);
				// Only single-character text is accepted; a longer string raises DbException, and
				// an empty one fails at charAt, both ending up as BadColumnTypeException.
				case 7:
					if (s.length() > 1)
						throw new DbException("La cadena tiene más de un carácter.");
					return new Character(s.charAt(0));
				default:
					throw new AssertionError();
			}
		} catch (Exception e) {
			// Every conversion failure is reported as BadColumnTypeException carrying the source
			// class, the type code and the cause's message.
			throw new BadColumnTypeException(source.getClass() + " != " + type + "\n" + e.getMessage());
		}
	}

	public void setValue (int index, Object value) {
		assert hashState == 0;
		int t = layout.columnType(index).getKind();
		// A value already of the column's class is stored as is; anything else goes through
		// coerceValue, so the string "42" becomes Integer 42 for code 3.
		values[index] = TypeCodes.isInstance(t, value) ? value : coerceValue(t, value);
	}

	public String columnName (int index) {
		return layout.columnName(index);
	}

	public int columnType (int index) {
		return layout.columnIndex(index);
	}

	public Object getValue (int index) {
		return values[index];
	}

	public boolean sameKey (KeyRecord b) {
		return sameKeyPrefix(b, b.values.length);
	}

	public boolean sameKeyPrefix (KeyRecord key, int prefix) {
		for (int i = 0; i < prefix; i ++) {
			Object a = values[i];
			Object b = key.values[i];
			// Compares only the first prefix columns with each column type's compare, ignoring the
			// record number and the sort direction.
			if (0 != layout.columnType(i).compare(a, b))
				return false;
		}
		return true;
	}

	public boolean matchesFrom (Record rec) {
		for (int i = 0; i < values.length; i ++) {
			Object a = values[i];
			Object b = rec.getValue(layout.columnIndex(i));
			if (layout.columnType(i).compare(a, b) != 0)
				return false;
		}
		return true;
	}

	public int compareWith(KeyRecord that) {
		if (this == that)
			return 0;
		assert layout == that.layout;
		for (int i = 0; i < values.length; i++) {
			Object a = this.values[i]; 
			Object b = that.values[i];
			// A column for which isDescending is true keeps the type's comparison sign; any other
			// column reverses it.
			int r = layout.columnType(i).compare(a, b);
			if (r != 0) {
				return layout.isDescending(i) ? r : - r; 
			}
		}
		// When all columns tie, unique keys are equal, and others order by record number
		// difference; for example, 7 against 4 gives 3.
		return layout.isUnique() ? 0 : recNo - that.recNo;
	}

	@Override
	public boolean equals (Object obj) {
		if (obj != null && obj instanceof KeyRecord) {
			KeyRecord b = (KeyRecord)obj;
			// Keys of different layouts are never equal; for non-unique layouts the record number
			// must match too.
			return layout == b.layout ? compareWith(b) == 0 : false;
		}
		return false;
	}

	/**
	 * Computing the hash stores it in hashState, so calling hashCode also freezes an editable
	 * record.
	 */
	@Override
	public int hashCode () {
		if (hashState == 0 || hashState == 1)
			hashState = computeHash();
		return hashState;
	}

	public void cacheHashCode () {
		assert hashState == 0;
		hashState = computeHash();
	}    

	private int computeHash () {
		int h = 1 + layout.getKeyId();
		for (Object v : values)
			h = 31 * h + hashOf(v);
		// 0 and 1 are state markers in hashState, so a hash landing on either is replaced by -1.
		return h == 0 || h == 1 ? -1 : h;
	}

	private int hashOf (Object v) {
		// Strings hash with TypeCodes.collationHash instead of String.hashCode.
		return v == null ? 0 : v instanceof String ? TypeCodes.collationHash((String) v) : v.hashCode();
	}

	public boolean isHashed () {
		return hashState != 0;
	}

	public void setRecNo (int value) {
    	assert hashState == 0;
		this.recNo = value;
	}

	public int getRecNo() {
		return recNo;
	}

	public int getColumnCount () {
		return layout.getKeyId();
	}
    
	public KeyDefinition getLayout () {
		return layout;
	}

	@Override
	public String toString () {
		StringBuilder sb = new StringBuilder();
		for (Object v : values) 
            sb.append(", ").append(v);
		// Returns null for a layout with no columns; otherwise the values joined by ", ".
		return sb.length() < 2 ? null : sb.substring(2);
	}

    @Override
    public int compareTo(Object o) {
        return compareWith((KeyRecord) o);
    }
}
