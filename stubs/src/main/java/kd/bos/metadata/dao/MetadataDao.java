// Stand-in for the host platform: MetadataDao, reads the designer's form metadata; forms registered here (none by default) are found by number.
package kd.bos.metadata.dao;

import java.util.HashMap;
import java.util.Map;

import kd.bos.metadata.form.FormMetadata;

public class MetadataDao {

    private static final Map<String, FormMetadata> FORMS = new HashMap<>();

    /** Registers a form's metadata under its number (its id is the number). */
    public static void register(String number, FormMetadata metadata) {
        FORMS.put(number, metadata);
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    /** The form's metadata; a form not registered has no controls. */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        FormMetadata metadata = FORMS.get(id);
        return metadata == null ? new FormMetadata() : metadata;
    }
}
