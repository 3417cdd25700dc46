/*
 * Lists the options of one system parameter, keyed "1" to "4": cross-currency payment, settlement
 * fee, foreign-currency business and payment date. getName gives each a localized label.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

public enum SysParamCs1046Enum {
	DIFF("1"),FEE("2"),FOREIGN("3"),PAYDATE("4");
	private String value;
	SysParamCs1046Enum(String value){
		this.value = value;
	}
	public String getValue() {
		return value;
	}
	
	public String getName(){
		return SysParamCs1046Enum.getName(value);
	}
	
	/**
	 * Codes outside "1" to "4" return "", and null throws NullPointerException from the switch.
	 */
	public static String getName(String value) {
		String name;
		switch(value) {
		case "1":
			name = ResManager.loadKDString("异币种付款业务", "SysParamCs1046Enum_0", "fi-cas-common");
			break;
		case "2":
			name = ResManager.loadKDString("结算手续费", "SysParamCs1046Enum_1", "fi-cas-common");
			break;
		case "3":
			name = ResManager.loadKDString("外币业务", "SysParamCs1046Enum_2", "fi-cas-common");
			break;
		case "4":
			name = ResManager.loadKDString("付款日期", "SysParamCs1046Enum_3", "fi-cas-common");
			break;
		default:
			name = "";
			break;
		}
		return name;
	}
}
