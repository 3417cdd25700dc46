// Stand-in for the host platform: Log (class).
package kd.bos.logging;

public class Log {
}
