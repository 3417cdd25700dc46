// Stand-in for the host platform: PrtDataSource (class).
package kd.bos.print.core.data.datasource;

public class PrtDataSource {
}
