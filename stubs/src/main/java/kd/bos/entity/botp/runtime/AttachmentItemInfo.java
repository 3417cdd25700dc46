// Stand-in for the host platform: AttachmentItemInfo, one attachment that a bill conversion carries to the target bill.
package kd.bos.entity.botp.runtime;

public class AttachmentItemInfo {
}
