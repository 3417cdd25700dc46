/*
 * Tells sales receipts apart from other receipts, using the constant's own name as its code
 * string, and turns that code into a localized label through the static getName.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

public enum RecTypeEnum {
    SalesRec("SalesRec"),OtherRec("OtherRec");
    private String value;
    
    RecTypeEnum(String value) {
    	this.value = value;
    }
    @SdkDeprecated
    public String getValue() {
        return value;
    }

    public String getName(){
        return RecTypeEnum.getName(value);
    }

    /**
     * Matching is case-sensitive, so "salesrec" returns "", as does any other unlisted code.
     */
    public static String getName(String value){
        String name;
        switch (value) {
        case "SalesRec":
        	name = ResManager.loadKDString("销售收款", "RecTypeEnum_0", "fi-cas-common");
        	break;
        case "OtherRec":
        	name = ResManager.loadKDString("其他收款", "RecTypeEnum_1", "fi-cas-common");
        	break;
        default:
          name = "";
          break;
        }
        return name;
    }
}
