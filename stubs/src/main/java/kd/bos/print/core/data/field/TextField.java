// Stand-in for the host platform: TextField (class).
package kd.bos.print.core.data.field;

public class TextField {
}
