// Stand-in for the host platform: ErrorLevel, the severity of an operation or validation message.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Info, Warning, Error, FatalError
}
