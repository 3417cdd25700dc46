// Stand-in for the host platform: BaseDataCheckRefrenceResult (class).
package kd.bos.basedataref;

public class BaseDataCheckRefrenceResult {
}
