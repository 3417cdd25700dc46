// Stand-in for the host platform: FormConfig (class).
package kd.bos.form;

public class FormConfig {
}
