// Stand-in for the host platform: RowMapper (class).
package kd.bos.form.operate.webapi;

public class RowMapper {
}
