// Stand-in for the host platform: QingFieldType (class).
package kd.bos.entity.qing;

public class QingFieldType {
}
