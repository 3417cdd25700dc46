// Stand-in for the host platform: FormMetadata (class).
package kd.bos.metadata.form;

public class FormMetadata {
}
