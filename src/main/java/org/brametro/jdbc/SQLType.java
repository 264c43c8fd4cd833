package org.brametro.jdbc;

/**
 * A java.sql.Types code and its precision, null where none was given.
 */
public class SQLType {

    private final int sqlType;

    private final Integer precision;

    public SQLType(int sqlType) {
        this(sqlType, null);
    }

    public SQLType(int sqlType, Integer precision) {
        this.sqlType = sqlType;
        this.precision = precision;
    }

    public int getSqlType() {
        return sqlType;
    }

    public Integer getPrecision() {
        return precision;
    }
}
