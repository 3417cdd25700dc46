// Stand-in for the host platform: FormatObject (class).
package kd.bos.entity.format;

public class FormatObject {
}
