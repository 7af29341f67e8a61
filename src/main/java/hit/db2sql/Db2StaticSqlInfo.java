/*
 * Records, for one numbered section, a name, an enabled flag and two arrays of Column descriptors:
 * a plain one, and an extended one whose entries also carry column names.
 */
package hit.db2sql;

public class Db2StaticSqlInfo {
    protected int sectionNumber;
    protected int columnCount = 0;
    protected int extendedColumnCount = 0;
    protected Column[] columns = null;
    protected Column[] extendedColumns = null;
    protected String name = null;
    protected boolean enabled = false;

    public Db2StaticSqlInfo(int sectionNumber) {
        this.sectionNumber = sectionNumber;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
        // A count of 0 or less leaves the previous array in place, which is null on a fresh
        // object.
        if (columnCount > 0) columns = new Column[columnCount];
    }

    public void setExtendedColumnCount(int columnCount) {
        extendedColumnCount = columnCount;
        if (columnCount > 0) extendedColumns = new Column[columnCount];
    }

    public void setColumn(int columnNumber, int ddmType, int driverType, int length, int precision, int scale, int ccsid) {
        // The index is 0-based and must be below the last count set. This Column constructor skips
        // setTypeInfo, so className and displaySize stay unset.
        columns[columnNumber] = new Column(ddmType, driverType, length, precision, scale, ccsid);
    }

    public void setExtendedColumn(int columnNumber, String name, int ddmType, int driverType, int length, int precision, int scale, int ccsid) {
        // Uses the named Column constructor, which runs setTypeInfo and so may replace driverType
        // with TypeMap's SQL type.
        extendedColumns[columnNumber] = new Column(name, ddmType, driverType, length, precision, scale, ccsid);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getSectionNumber() {
        return sectionNumber;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public int getExtendedColumnCount() {
        return extendedColumnCount;
    }

    public Column getColumn(int columnNumber) {
        return columns[columnNumber];
    }

    public Column getExtendedColumn(int columnNumber) {
        return extendedColumns[columnNumber];
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

}
