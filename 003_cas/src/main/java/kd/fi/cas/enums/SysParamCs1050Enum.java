/*
 * Holds a single option, payment date under code "1", and maps it to its localized label. Every
 * other code gives "", and a null code throws NullPointerException.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

public enum SysParamCs1050Enum {
	PAYDATE("1");
	private String value;
	SysParamCs1050Enum(String value){
		this.value = value;
	}
	public String getValue() {
		return value;
	}
	
	public String getName(){
		return SysParamCs1050Enum.getName(value);
	}
	
	public static String getName(String value) {
		String name;
		switch(value) {
		case "1":
			name = ResManager.loadKDString("付款日期", "SysParamCs1050Enum_0", "fi-cas-common");
			break;
		default:
			name = "";
			break;
		}
		return name;
	}
}
