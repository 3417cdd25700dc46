/*
 * Tells whether a type string is exactly "receivebill" or "paybill", case-sensitively; null
 * matches neither.
 */
package kd.fi.cas.util;

public class DraftBillUtils {
    public static final String RP_TYPE_PAY_BILL = "paybill";
    public static final String RP_TYPE_RECEIVE_BILL = "receivebill";

    public static boolean isReceiveBill(String rpType){
        return org.apache.commons.lang3.StringUtils.equals(RP_TYPE_RECEIVE_BILL, rpType);
    }

    public static boolean isPayBill(String rpType){
        return org.apache.commons.lang3.StringUtils.equals(RP_TYPE_PAY_BILL, rpType);
    }


}
