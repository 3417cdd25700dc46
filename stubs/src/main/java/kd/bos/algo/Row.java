// Stand-in for the host platform: Row (one row of a DataSet; values by column name or index).
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {

    Object get(int index);

    Object get(String field);

    String getString(String field);

    String getString(int index);

    Long getLong(String field);

    Long getLong(int index);

    Integer getInteger(String field);

    Integer getInteger(int index);

    BigDecimal getBigDecimal(String field);

    BigDecimal getBigDecimal(int index);

    Boolean getBoolean(String field);

    Boolean getBoolean(int index);

    Date getDate(String field);

    Date getDate(int index);

    Double getDouble(String field);

    java.sql.Timestamp getTimestamp(String field);

    boolean containsField(String field);

    RowMeta getRowMeta();
}
