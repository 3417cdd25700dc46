// Stand-in for the host platform: FormMetadataCache (class).
package kd.bos.form;

public class FormMetadataCache {
}
