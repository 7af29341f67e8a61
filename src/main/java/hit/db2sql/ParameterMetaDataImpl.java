/*
 * Answers JDBC parameter metadata by passing each index unchanged to the ColumnMetaData that the
 * prepared statement held in lastMetaData when this object was created. When that reference was
 * null, every method returns a neutral answer (0, null or false), and the parameter count is 0.
 * getParameterMode always returns 0, the JDBC value for an unknown mode.
 */
package hit.db2sql;

import java.sql.ParameterMetaData;
import java.sql.SQLException;

public class ParameterMetaDataImpl
  implements ParameterMetaData
{
  protected ColumnMetaData metaData;
  
  public ParameterMetaDataImpl(Db2PreparedStatement statement)
  {
    // Only the reference is captured; if the statement later assigns a new lastMetaData, this
    // object keeps answering from the old one.
    metaData = statement.lastMetaData;
  }

  public String getParameterClassName(int param)
    throws SQLException
  {
    return metaData == null ? null : metaData.getColumnClassName(param);
  }

  public int getParameterCount()
    throws SQLException
  {
    return metaData == null ? 0 : metaData.getColumnCount();
  }

  public int getParameterMode(int param)
    throws SQLException
  {
    return 0;
  }

  public int getParameterType(int param)
    throws SQLException
  {
    return metaData == null ? 0 : metaData.getColumnType(param);
  }

  public String getParameterTypeName(int param)
    throws SQLException
  {
    return metaData == null ? null : metaData.getColumnTypeName(param);
  }

  public int getPrecision(int param)
    throws SQLException
  {
    return metaData == null ? 0 : metaData.getPrecision(param);
  }

  public int getScale(int param)
    throws SQLException
  {
    return metaData == null ? 0 : metaData.getScale(param);
  }

  public int isNullable(int param)
    throws SQLException
  {
    return metaData == null ? 0 : metaData.isNullable(param);
  }

  public boolean isSigned(int param)
    throws SQLException
  {
    return metaData == null ? false : metaData.isSigned(param);
  }

  public <T> T unwrap(Class<T> iface)
    throws SQLException
  {
    if (iface.isInstance(this)) return iface.cast(this);
    throw new SQLException("Not a wrapper for " + iface);
  }

  public boolean isWrapperFor(Class<?> iface)
    throws SQLException
  {
    return iface.isInstance(this);
  }

  public String toString()
  {
    if (metaData == null)
    {
      return super.toString() + " has no parameters";
    }

    String rc = "";
    try
    {
      // getParameterCount is re-read on each pass; if any getter throws, the catch keeps the lines
      // built so far and returns them.
      for (int i = 1; i <= getParameterCount(); i++)
      {
        rc = rc + "#" + i + " " +
          "[" + getParameterClassName(i) + "]" +
          "[" + getParameterTypeName(i) + "]" +
          "[" + getParameterType(i) + "]" +
          "[" + getParameterMode(i) + "]" +
          "[" + getPrecision(i) + "]" +
          "[" + getScale(i) + "]" +
          "[" + isNullable(i) + "]" +
          "[" + isSigned(i) + "]" +
          "\n";
      }
    }
    catch (SQLException e)
    {
      ;
    }

    return rc;
  }
}
