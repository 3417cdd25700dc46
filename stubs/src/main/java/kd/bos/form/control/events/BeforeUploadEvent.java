// Stand-in for the host platform: BeforeUploadEvent, raised before files are uploaded.
package kd.bos.form.control.events;

import java.util.EventObject;

public class BeforeUploadEvent extends EventObject {

    private final java.util.List<java.util.Map<String, Object>> attachInfos = new java.util.ArrayList<>();

    public BeforeUploadEvent(Object source) {
        super(source);
    }

    /** The files about to be uploaded: maps with name, url, size ... */
    public java.util.List<java.util.Map<String, Object>> getAttachInfos() {
        return attachInfos;
    }
}
