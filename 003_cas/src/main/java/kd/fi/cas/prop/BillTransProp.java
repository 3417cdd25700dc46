/*
 * String keys for bill transfer configuration: a rule name, the transfer bill type, the set and
 * check entries, and their key fields.
 */
package kd.fi.cas.prop;

public class BillTransProp {

    public static final String CAS_BILL_TRANS = "CasBillTrans";
    public static final String TRANSFERBILLTYPE = "transferbilltype";
    public static final String TRANSSETENTRY = "transsetentry";
    public static final String TRANSCHECKENTRY = "transcheckentry";
    public static final String SETKEY = "setkey";
    public static final String CHECKOPKEY = "checkopkey";

}
