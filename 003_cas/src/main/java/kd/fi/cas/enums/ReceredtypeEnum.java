/*
 * Encodes the confirmation state of a received entry as a numeric string: pending 0, confirming 1,
 * confirmed 3, no confirmation needed 4, partly confirmed 5. The static getName maps the code to
 * its localized label, and the instance getName passes its own code there.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

public enum ReceredtypeEnum {
    /**
     * Ordinals do not match codes: ACCOUNTED has ordinal 1 but code "3", and no constant uses "2".
     */
    Pending("0"), ACCOUNTED("3"), CONFIRMING("1"), NOCONFIRM("4"), PARTCONFIRM("5");
    private String value;
    
    ReceredtypeEnum(String value) {
    	this.value = value;
    }
    
    public String getValue() {
    	return value;
    }
    
    public String getName(){
        return ReceredtypeEnum.getName(value);
    }
    
    public static String getName(String value){
        String name;
        switch (value) {
        case "0":
            name = ResManager.loadKDString("待确认", "ReceredtypeEnum_1", "fi-cas-common");
            break;
        case "3":
            name = ResManager.loadKDString("已确认", "ReceredtypeEnum_2", "fi-cas-common");
            break;
        case "1":
            name = ResManager.loadKDString("确认中", "ReceredtypeEnum_3", "fi-cas-common");
            break;
        case "4":
            name = ResManager.loadKDString("无需确认", "ReceredtypeEnum_4", "fi-cas-common");
            break;
        case "5":
        	name = ResManager.loadKDString("部分确认", "ReceredtypeEnum_5", "fi-cas-common");
            break;
        default:
          name = "";
          break;
        }
        return name;
    }
}
