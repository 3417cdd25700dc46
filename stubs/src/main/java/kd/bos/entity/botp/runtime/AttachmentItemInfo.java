// Stand-in for the host platform: AttachmentItemInfo (class).
package kd.bos.entity.botp.runtime;

public class AttachmentItemInfo {
}
