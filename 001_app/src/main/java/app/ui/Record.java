/*
 * Holds one row as an Object array sized to the table's column count, with null meaning no value.
 * Rows are read from a stream as a presence bitmap followed by the present values in column order,
 * and writeMasked emits the same layout. assignValue converts incoming strings, integers and
 * decimals to the column's kind and reports failures as BadColumnTypeException naming table,
 * column and value. The remaining methods compare rows column by column to build change masks,
 * index keys and primary-key matches.
 */
package app.ui;

import java.math.BigDecimal;
import java.sql.Types;

import lib.util.BitArray;
import lib.util.XDate;
import lib.util.XTime;

public final class Record {
   private final TableDef definition;
   private final Object[] values;

   public Record(TableDef definition) {
      this.definition = definition;
      this.values = new Object[definition.getColumnCount()];
   }

   /**
    * Copies only the array, so both records share the value objects.
    */
   public Record(Record clone) {
      this(clone.definition);
      System.arraycopy(clone.values, 0, this.values, 0, this.values.length);
   }

   public Record(TableDef definition, StreamValueReader reader) {
      this(definition, reader, new BitArray(definition.getColumnCount()), null);
   }

   public Record(TableDef definition, StreamValueReader reader, BitArray present, BitArray deferred) {
      this(definition);

      // The bitmap must already have one bit per column; readInto fills it from the stream.
      assert present.getBitCount() == this.values.length;

      reader.readInto(present);

      for(int i = 0; i < this.values.length; ++i) {
         if(present.getBit(i)) {
            ColumnType col = definition.getColumnType(i);
            // With a deferred mask, a present column whose deferred bit is clear is passed to
            // col.writeTo(reader) rather than stored, so its slot stays null; with no mask every
            // present column is read.
            if(deferred != null && !deferred.getBit(i)) {
               col.writeTo(reader);
            } else {
               this.values[i] = col.readFrom((DataReader)reader);
            }
         }
      }

   }

   public Record(TableDef definition, StreamValueReader reader, BitArray present, boolean deferLarge) {
      this(definition);

      assert present.getBitCount() == this.values.length;

      reader.readInto(present);
      boolean deferred = false;

      int i;
      ColumnType col;
      int sqlType;
      for(i = 0; i < this.values.length; ++i) {
         if(present.getBit(i)) {
            col = definition.getColumnType(i);
            sqlType = col.getSqlType();
            // LONGVARCHAR and LONGVARBINARY columns are skipped here and read in a second pass, so
            // the stream must hold their values after all other present columns.
            if(deferLarge && (sqlType == Types.LONGVARCHAR || sqlType == Types.LONGVARBINARY)) {
               deferred = true;
            } else {
               this.values[i] = col.readFrom((DataReader)reader);
            }
         }
      }

      if(deferred) {
         for(i = 0; i < this.values.length; ++i) {
            if(present.getBit(i)) {
               col = definition.getColumnType(i);
               sqlType = col.getSqlType();
               if(sqlType == Types.LONGVARCHAR || sqlType == Types.LONGVARBINARY) {
                  this.values[i] = col.readFrom((DataReader)reader);
               }
            }
         }
      }

   }

   public void writeTo(BinaryDataWriter writer) {
      // A fresh mask suffices because writeMasked sets every bit.
      BitArray mask = new BitArray(this.values.length);
      this.writeMasked(writer, mask);
   }

   public void writeMasked(BinaryDataWriter writer, BitArray mask) {
      assert mask.getBitCount() == this.values.length;

      int i;
      for(i = 0; i < this.values.length; ++i) {
         mask.setBit(i, this.values[i] != null);
      }

      writer.writeBuffer(mask);

      // Only non-null values follow, in column order, matching the reading constructors.
      for(i = 0; i < this.values.length; ++i) {
         if(this.values[i] != null) {
            this.definition.getColumnType(i).writeValue(writer, this.values[i]);
         }
      }

   }

   public TableDef getDefinition() {
      return this.definition;
   }

   /**
    * With checkDomain false the value is stored as given, with no conversion or check.
    */
   public void setValue(int columnIndex, Object value, boolean checkDomain) {
      if(checkDomain) {
         this.assignValue(columnIndex, value);
      } else {
         this.values[columnIndex] = value;
      }

   }

   public void assignValue(int columnIndex, Object value) {
      Column column = this.definition.getColumn(columnIndex);

      try {
         if(value instanceof String) {
            this.values[columnIndex] = this.parseString(column, (String)value);
         } else if(value instanceof Integer) {
            this.values[columnIndex] = this.convertInteger(column, (Integer)value);
         } else if(value instanceof BigDecimal) {
            this.values[columnIndex] = this.scaleDecimal(column, (BigDecimal)value);
         } else {
            // Any other type is stored before checkValue runs.
            this.values[columnIndex] = value;
            column.checkValue(value);
         }

      } catch (DbException e) {
         throw e;
      } catch (Exception e) {
         throw this.typeError(column, value);
      }
   }

   private Object parseString(Column column, String s) {
      ColumnType type = column.getType();

      // Every failure inside, including the length checks below, is rewrapped by buildError with
      // the original as cause.
      try {
         switch(type.getKind()) {
         case 1:
            return Byte.valueOf(s);
         case 2:
            return Short.valueOf(s);
         case 3:
            return Integer.valueOf(s);
         case 4:
            return Long.valueOf(s);
         case 5:
            return this.scaleDecimal(column, new BigDecimal(s));
         case 7:
            if(s.length() != 1) {
               throw new BadColumnTypeException("Esperaba un caracter no una cadena");
            }

            return new Character(s.charAt(0));
         case 8:
         case 9:
            // Length is limited by precision except for LONGVARCHAR columns.
            if(type.getSqlType() != Types.LONGVARCHAR && s.length() > type.getPrecision()) {
               throw new BadColumnTypeException("Cadena demasiado larga");
            }

            return s;
         case 10:
            return new XDate(s);
         case 11:
            return new XTime(s);
         default:
            throw this.typeError(column, s);
         }
      } catch (Exception e) {
         throw this.buildError(column, s, e);
      }
   }

   /**
    * Narrowing to byte or short keeps only the low bits; for example 300 becomes byte 44.
    */
   private Object convertInteger(Column column, Integer value) {
      switch(column.getType().getKind()) {
      case 1:
         return Byte.valueOf(value.byteValue());
      case 2:
         return Short.valueOf(value.shortValue());
      case 3:
         return value;
      case 4:
         return Long.valueOf(value.longValue());
      case 5:
         return this.scaleDecimal(column, BigDecimal.valueOf((long)value.intValue()));
      default:
         throw this.typeError(column, value);
      }
   }

   /**
    * The type's precision serves as the decimal scale; setScale without rounding throws
    * ArithmeticException when digits would be lost, such as 1.234 at scale 2, and a negative
    * precision leaves the value unchanged.
    */
   private BigDecimal scaleDecimal(Column column, BigDecimal value) {
      if(column.getType().getKind() == 5) {
         int scale = column.getType().getPrecision();
         return scale >= 0?value.setScale(scale):value;
      } else {
         throw this.typeError(column, value);
      }
   }

   public Object getValue(int columnIndex) {
      return this.values[columnIndex];
   }

   /**
    * Values are joined with " : "; values[0] is read unconditionally, so at least one column is
    * required.
    */
   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append(this.values[0]);

      for(int i = 1; i < this.values.length; ++i) {
         sb.append(" : " + this.values[i]);
      }

      return sb.toString();
   }

   private BadColumnTypeException typeError(Column column, Object value) {
      return this.buildError(column, value, (Throwable)null);
   }

   /**
    * The creator prefix is left out for DBA, the value is quoted only for strings and numbers, and
    * the cause's stack trace is copied onto the new exception.
    */
   private BadColumnTypeException buildError(Column column, Object value, Throwable cause) {
      StringBuilder sb = new StringBuilder();
      if(!"DBA".equals(this.definition.getCreator())) {
         sb.append(this.definition.getCreator() + ".");
      }

      sb.append(this.definition.getName());
      sb.append("." + column.getName());
      sb.append(" " + column.getType().toString());
      if(value instanceof String || value instanceof Number) {
         sb.append(" valor \'" + value + "\'");
      }

      if(cause != null) {
         sb.append("  " + cause);
      }

      BadColumnTypeException ex = new BadColumnTypeException(sb.toString());
      if(cause != null) {
         ex.setStackTrace(cause.getStackTrace());
      }

      return ex;
   }

   /**
    * Compares by reference, so equal but distinct value objects are marked as changed.
    */
   public BitArray diff(Record other) {
      assert this.definition == other.definition;

      BitArray mask = new BitArray(this.values.length);

      for(int i = 0; i < this.values.length; ++i) {
         if(this.values[i] != other.values[i]) {
            mask.setBit(i, true);
         }
      }

      return mask;
   }

   /**
    * Returns null when any key column is null, or when uk is given and every key column compares
    * equal to it; otherwise builds a new key from this row. Column positions come from uDef while
    * the column count comes from def.
    */
   public KeyRecord makeKey(Record uk, KeyDefinition uDef, KeyDefinition def) {
      int n = def.columnCount();

      for(int i = 0; i < n; ++i) {
         if(this.values[uDef.columnIndex(i)] == null) {
            return null;
         }
      }

      if(uk == null) {
         return new KeyRecord(def, this, uDef);
      } else {
         assert this.definition == uk.definition;

         for(int i = 0; i < n; ++i) {
            IndexColumn col = uDef.getColumn(i);
            int pos = col.columnIndex();
            if(0 != col.columnType().compare(this.values[pos], uk.values[pos])) {
               return new KeyRecord(def, this, uDef);
            }
         }

         return null;
      }
   }

   /**
    * Same change test as makeKey, but with an explicit record number and no null-column check.
    */
   public KeyRecord makeKeyAt(Record currRecord, KeyDefinition def, int recNo) {
      if(currRecord == null) {
         return new KeyRecord(def, recNo, this);
      } else {
         assert this.definition == currRecord.definition;

         int n = def.columnCount();

         for(int i = 0; i < n; ++i) {
            IndexColumn col = def.getColumn(i);
            int pos = col.columnIndex();
            if(0 != col.columnType().compare(this.values[pos], currRecord.values[pos])) {
               return new KeyRecord(def, recNo, this);
            }
         }

         return null;
      }
   }

   /**
    * Only the primary index columns are compared, so other columns may differ.
    */
   public boolean matchesKey(Record other) {
      assert this.definition == other.definition;

      KeyDefinition pk = this.definition.getPrimaryIndex().getColumns();
      int n = pk.columnCount();

      for(int i = 0; i < n; ++i) {
         IndexColumn c = pk.getColumn(i);
         int ix = c.columnIndex();
         if(0 != c.columnType().compare(this.values[ix], other.values[ix])) {
            return false;
         }
      }

      return true;
   }
}
