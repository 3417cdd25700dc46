// Stand-in for the host platform: CtConvertOperationResult (class).
package kd.bos.entity.ctbotp.runtime;

public class CtConvertOperationResult {
}
