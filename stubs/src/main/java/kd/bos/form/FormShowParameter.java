// Stand-in for the host platform: FormShowParameter (class).
package kd.bos.form;

public class FormShowParameter {
}
