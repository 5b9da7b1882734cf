package lib.sql.call;

import db.jdbc.SQLProcedure;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import lib.util.XArray;

public final class LINE_DELETE extends SQLProcedure {

	private StringBuilder sql = new StringBuilder();
	private PreparedStatement updateStatement;
	private PreparedStatement deleteStatement;
	private String tableName;
	private String[] keyColumns;
	private boolean cascade;

	public void run(String tableName, String[] keyColumns, XArray values,
		boolean cascade)
		throws SQLException
	{
		assert values.size() == keyColumns.length;

		// Las tablas cuyo nombre empieza por '#' siempre se usan en modo no cascada
		if (tableName.charAt(0) == '#')
			cascade = false;

		// Se libera la sentencia preparada en caso de cambiar la tabla o los campos
		if (!equals(this.tableName,tableName) ||
			 !equals(this.keyColumns,keyColumns) ||
			 this.cascade != cascade)
		{
			close();
			this.tableName = tableName;
			this.keyColumns = keyColumns;
			this.cascade = cascade;
		}

		// Se prepara el statement de borrado si no está ya preparado
		if (deleteStatement == null)
		{
			sql.setLength(0);
			sql.append("DELETE FROM ");
			sql.append(tableName);
			sql.append(" WHERE ");
			for (int i=0; i<keyColumns.length; i++)
			{
				if (i > 0)
					sql.append(" AND ");
				sql.append(keyColumns[i]);
				sql.append("=?");
			}
			deleteStatement = prepareStatement(sql.toString());
		}

		// Se establecen los valores de los parámetros y se ejecuta
		for (int i=0; i<keyColumns.length; i++)
			deleteStatement.setObject(i + 1,values.get(i));
		if (deleteStatement.executeUpdate() == 0)
			throw new SQLException("No se ha encontrado la línea a borrar");

		// Se prepara el statement de actualización si no está ya preparado
		if (updateStatement == null)
		{
			sql.setLength(0);
			sql.append("UPDATE ");
			if (this.cascade)
				sql.append("CASCADE ");
			sql.append(tableName);
			sql.append(" SET ");
			sql.append(keyColumns[keyColumns.length - 1]);
			sql.append("=?");
			sql.append(" WHERE ");
			for (int i=0; i<keyColumns.length; i++)
			{
				if (i > 0)
					sql.append(" AND ");
				sql.append(keyColumns[i]);
				sql.append("=?");
			}
			updateStatement = prepareStatement(sql.toString());
		}

		// Se establecen los valores de los parámetros y se ejecuta hasta que
		// no se modifique ninguna línea
		for (int i=0; i<keyColumns.length - 1; i++)
			updateStatement.setObject(i + 2,values.get(i));
		int key = (Integer)values.get(keyColumns.length - 1) + 1;
		while (true)
		{
			updateStatement.setObject(1,key - 1);
			updateStatement.setObject(keyColumns.length + 1,key);
			if (updateStatement.executeUpdate() == 0)
				return;
			++key;
		}
	}

	@Override
	public void close()
		throws SQLException
	{
		close(deleteStatement);
		deleteStatement = null;
		close(updateStatement);
		updateStatement = null;
		tableName = null;
		keyColumns = null;
	}

}
