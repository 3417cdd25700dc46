// Stand-in for the host platform: ValidateResultCollection (class).
package kd.bos.entity.validate;

public class ValidateResultCollection {
}
