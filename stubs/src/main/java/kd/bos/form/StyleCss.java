// Stand-in for the host platform: StyleCss (class).
package kd.bos.form;

public class StyleCss {
}
