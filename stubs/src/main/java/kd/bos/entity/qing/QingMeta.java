// Stand-in for the host platform: QingMeta (class).
package kd.bos.entity.qing;

public class QingMeta {
}
