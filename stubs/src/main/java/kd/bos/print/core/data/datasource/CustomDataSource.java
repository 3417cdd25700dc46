// Stand-in for the host platform: CustomDataSource (class).
package kd.bos.print.core.data.datasource;

public class CustomDataSource {
}
