// Stand-in for the host platform: LogORM (class).
package kd.bos.logorm;

public class LogORM {
}
