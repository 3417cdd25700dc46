// Stand-in for the host platform: ORMDesignException (the ORM's refusal of a query or data entity that does not fit the metadata).
package kd.bos.dataentity.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class ORMDesignException extends KDException {

    private static final long serialVersionUID = 1L;

    public ORMDesignException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
