// Stand-in for the host platform: ResultSetHandler (reads the rows of a raw SQL query).
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {

    T handle(ResultSet resultSet) throws Exception;
}
