// Stand-in for the host platform: FormMetadataCache, the configuration of forms: the default configuration for every form.
package kd.bos.form;

public class FormMetadataCache {

    public static FormConfig getFormConfig(String formId) {
        return new FormConfig();
    }

    public static FormConfig getListFormConfig(String billFormId) {
        return new FormConfig();
    }
}
