// Stand-in for the host platform: AttachmentInfoPackage (class).
package kd.bos.entity.botp.runtime;

public class AttachmentInfoPackage {
}
