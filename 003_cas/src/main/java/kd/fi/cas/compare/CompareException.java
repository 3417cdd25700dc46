/*
 * Unchecked exception for reconciliation matching that carries only a message.
 */
package kd.fi.cas.compare;

/**
 * 对账匹配异常
 */
public class CompareException extends RuntimeException {

    public CompareException(String message) {
        super(message);
    }
}
