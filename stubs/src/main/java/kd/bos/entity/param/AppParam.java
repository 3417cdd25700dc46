// Stand-in for the host platform: AppParam (class).
package kd.bos.entity.param;

public class AppParam {
}
