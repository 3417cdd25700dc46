// Stand-in for the host platform: ValidataErrorCode (class).
package kd.bos.entity.validate;

public class ValidataErrorCode {
}
