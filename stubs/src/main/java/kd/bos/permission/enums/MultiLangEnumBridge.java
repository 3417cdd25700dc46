// Stand-in for the host platform: MultiLangEnumBridge (permission module), a text with its resource id, loaded in the current language.
package kd.bos.permission.enums;

public class MultiLangEnumBridge {
    private final String description;

    private final String resourceID;

    private final String systemType;

    /** The text in the current language: the stand-in's resources are the original texts. */
    public String loadKDString() {
        return kd.bos.dataentity.resource.ResManager.loadKDString(description, resourceID, systemType);
    }

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }
}
