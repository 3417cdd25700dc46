// Stand-in for the host platform: ValidateResult (class).
package kd.bos.entity.validate;

public class ValidateResult {
}
