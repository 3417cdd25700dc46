// Stand-in for the host platform: ImportLogger (class).
package kd.bos.entity.plugin;

public class ImportLogger {
}
