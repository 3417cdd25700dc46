/*
 * Lists the dimension combinations used to select accounts: organization plus account, optionally
 * with bank, account use, currency or bank category in between. They are keyed by Integer codes 1
 * to 5, and getName maps a code to its localized label.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

public enum SelDimensionEnum {
    ACCOUNT(1), BANK(2),ACCOUNTUSE(3),CURRENCY(4),BANKTYPE(5);

    private Integer value;

    SelDimensionEnum(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }

    public String getName(){
        return SelDimensionEnum.getName(value);
    }

    /**
     * The switch unboxes the Integer, so a null value throws NullPointerException; any other
     * number outside 1 to 5, such as 0, returns "".
     */
    public static String getName(Integer value){
        String name;
        switch (value) {
            case 1:
                name = ResManager.loadKDString("组织+账户", "SelDimensionEnum_0", "fi-cas-common");
                break;
            case 2:
                name = ResManager.loadKDString("组织+银行+账户", "SelDimensionEnum_1", "fi-cas-common");
                break;
            case 3:
                name = ResManager.loadKDString("组织+账户用途+账户", "SelDimensionEnum_2", "fi-cas-common");
                break;
            case 4:
                name = ResManager.loadKDString("组织+币种+账户", "SelDimensionEnum_3", "fi-cas-common");
                break;
            case 5:
                name = ResManager.loadKDString("组织+银行类别+账户", "SelDimensionEnum_4", "fi-cas-common");
                break;
            default:
                name = "";
                break;
        }
        return name;
    }
}
