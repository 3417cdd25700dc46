/*
 * Wraps a plain message in an ErrorCode that carries no code name, and passes no format arguments.
 */
package kd.fi.cas.errorcode;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class KDBatchDealDBException extends KDException {
    public KDBatchDealDBException(String msg) {super(new ErrorCode("", msg), new Object[0]);}
}
