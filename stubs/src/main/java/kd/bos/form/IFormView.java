// Stand-in for the host platform: IFormView (class).
package kd.bos.form;

public class IFormView {
}
