// Stand-in for the host platform: QingData (class).
package kd.bos.entity.qing;

public class QingData {
}
