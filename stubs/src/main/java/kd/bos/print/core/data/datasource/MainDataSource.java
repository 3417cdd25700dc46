// Stand-in for the host platform: MainDataSource (class).
package kd.bos.print.core.data.datasource;

public class MainDataSource {
}
