/*
 * Names the settlement types under numeric string codes: cash, check, promissory note, remittance,
 * draft, commercial and bank acceptance bills, letter-of-credit arrival and opening, virtual
 * settlement and digital-currency wallet. The static getName turns a code into its localized
 * label, and the instance getName feeds it the constant's own code.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

public enum SettleMentTypeEnum {
    /**
     * Codes 8 to 13 are unused, and VIRTUAL (14) is declared before CREDIT (7), so ordinals do not
     * follow code order.
     */
    MONEY("0"), PROMISSORY("1"),CHECK("2"),COLLECT("3"),DRAFT("4"),
    BUSINESS("5"),BANK("6"),VIRTUAL("14"),CREDIT("7"),DCEP("15"),CREDITOPEN("16");
	private String value;

	SettleMentTypeEnum(String value) {
		this.value = value;
	}
	@SdkDeprecated
	public String getValue() {
		return value;
	}
	public String getName(){
        return SettleMentTypeEnum.getName(value);
    }
	/**
	 * Labels follow the code, not the constant name: "1" gives the check label and "2" the
	 * promissory-note label. Unknown codes return "", and null throws NullPointerException.
	 */
	public static String getName(String value){
        String name;
        switch (value) {
        case "0":
        	name = ResManager.loadKDString("现金", "SettleMentTypeEnum_0", "fi-cas-common");
        	break;
        case "1":
        	name = ResManager.loadKDString("支票", "SettleMentTypeEnum_1", "fi-cas-common");
        	break;
        case "2":
        	name = ResManager.loadKDString("本票", "SettleMentTypeEnum_2", "fi-cas-common");
        	break;
        case "3":
        	name = ResManager.loadKDString("汇兑", "SettleMentTypeEnum_3", "fi-cas-common");
        	break;
        case "4":
        	name = ResManager.loadKDString("票汇", "SettleMentTypeEnum_4", "fi-cas-common");
        	break;
        case "5":
        	name = ResManager.loadKDString("商业承兑汇票", "SettleMentTypeEnum_5", "fi-cas-common");
        	break;
        case "6":
        	name = ResManager.loadKDString("银行承兑汇票", "SettleMentTypeEnum_6", "fi-cas-common");
        	break;
        case "7":
        	name = ResManager.loadKDString("信用证到单", "SettleMentTypeEnum_7", "fi-cas-common");
        	break;
        case "14":
        	name = ResManager.loadKDString("虚拟结算", "SettleMentTypeEnum_14", "fi-cas-common");
        	break;
        case "15":
        	name = ResManager.loadKDString("数币钱包", "SettleMentTypeEnum_15", "fi-cas-common");
        	break;
        case "16":
        	name = ResManager.loadKDString("信用证开立", "SettleMentTypeEnum_16", "fi-cas-common");
        	break;
        default:
        	name = "";
          break;
        }
        return name;
    }
}
