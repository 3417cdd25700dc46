// Stand-in for the host platform: FormatFactory (class).
package kd.bos.entity.format;

public class FormatFactory {
}
