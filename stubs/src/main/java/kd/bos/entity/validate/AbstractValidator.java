// Stand-in for the host platform: AbstractValidator (interface).
package kd.bos.entity.validate;

public abstract class AbstractValidator {
}
