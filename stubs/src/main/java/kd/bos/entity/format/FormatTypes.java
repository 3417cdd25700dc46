// Stand-in for the host platform: FormatTypes (class).
package kd.bos.entity.format;

public class FormatTypes {
}
