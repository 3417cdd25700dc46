/*
 * Holds constants for fetching change bills: an API path and a select list of header fields and
 * entry-row fields. The entry fields come as plain names and after-prefixed names.
 * getSourceChangeBill gives null for any input.
 */
package kd.fi.cas.util.xnyos;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BusinessChangeUtil {
    private static Log log = LogFactory.getLog(BusinessChangeUtil.class);
    public static final String API_URL="/v2/cas/getChangeBill";
    /**
     * Names are joined with no spaces, so each added name needs a leading comma; the entrys.
     * prefix reaches fields on the entry rows rather than the header.
     */
    private static final String payChangeSelectProperties = "id,billno,chgtype,entrys,iscashconfirm"
            + ",entrys.aftersettletype,entrys.aftersettletnumber,entrys.afterpayeracctbank"
            + ",entrys.afterpayeracctcash,entrys.afterpayerbank"
            + ",entrys.afterusage,entrys.afterpaychannel,entrys.afterbizdate,entrys.afterinstitutioncode"
            + ",entrys.settletype,entrys.settletnumber,entrys.payeracctbank,entrys.payeracctcash"
            + ",entrys.payerbank,entrys.usage,entrys.paychannel,entrys.bizdate"
            + ",entrys.afterrecername,entrys.changerecacctbank,entrys.afterrecerbank"
            + ",entrys.afterrecprovince,entrys.afterreccity,entrys.afterrecbanknumber";

    /**
     * Returns null for every array and key, including null ones, without reading either argument.
     */
    public static DynamicObject getSourceChangeBill(DynamicObject[] targetBusinessData, String entityKey) {
        return null;
    }
    
}
