// Stand-in for the host platform: ValidationErrorInfo (class).
package kd.bos.entity.validate;

public class ValidationErrorInfo {
}
