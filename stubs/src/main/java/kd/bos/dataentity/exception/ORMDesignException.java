// Stand-in for the host platform: ORMDesignException (class).
package kd.bos.dataentity.exception;

public class ORMDesignException {
}
