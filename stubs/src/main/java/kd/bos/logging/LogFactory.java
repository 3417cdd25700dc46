// Stand-in for the host platform: LogFactory (class).
package kd.bos.logging;

public class LogFactory {
}
