/*
 * Reports parameter metadata for a CachedStatement. Only the parameter count is read from the
 * statement. Nullability is always reported as unknown and every parameter as signed. Precision,
 * scale, type, class name and mode are not available and throw SQLException.
 */
package db.jdbc;

import java.sql.ParameterMetaData;
import java.sql.SQLException;

/**
 * Metadatos de los parámetros de un PreparedStatement.
 */
public final class RemoteParameterMetaData implements java.sql.ParameterMetaData {

  /**
   * The statement is queried on each call, so the count reflects it at that moment.
   */
  private CachedStatement owner;

  public RemoteParameterMetaData(CachedStatement owner) {
    this.owner = owner;
  }

  public int getParameterCount() {
    return owner.getParamCount();
  }

  public int isNullable(int param) {
    // Returned for any index, valid or not, because no per-parameter information is kept.
    return ParameterMetaData.parameterNullableUnknown;
  }

  public boolean isSigned(int param) {
    // Answers true for any index without checking it.
    return true;
  }

  public int getPrecision(int param) throws SQLException {
    throw new SQLException("No es posible: XParameterMetaData.getPrecision(int)");
  }

  public int getScale(int param) throws SQLException {
    throw new SQLException("No es posible: XParameterMetaData.getScale(int)");
  }

  public int getParameterType(int param) throws SQLException {
    throw new SQLException("No es posible: XParameterMetaData.getParameterType(int)");
  }

  public String getParameterTypeName(int param) throws SQLException {
    throw new SQLException("No es posible: XParameterMetaData.getParameterTypeName(int)");
  }

  public String getParameterClassName(int param) throws SQLException {
    throw new SQLException("No es posible: XParameterMetaData.getParameterClassName(int)");
  }

  public int getParameterMode(int param) throws SQLException {
    throw new SQLException("No es posible: XParameterMetaData.getParameterMode(int)");
  }

  public Object unwrap(Class iface) throws SQLException {
    throw new SQLException("No es posible: XParameterMetaData.");
  }

  public boolean isWrapperFor(Class iface) {
    return false;
  }
}
