// Stand-in for the host platform: ConvertOperationResult (class).
package kd.bos.entity.botp.runtime;

public class ConvertOperationResult {
}
