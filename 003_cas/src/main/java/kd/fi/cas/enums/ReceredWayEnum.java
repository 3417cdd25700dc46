/*
 * Lists the ways an entry is recorded or matched: by rule, by hand, merged by hand, by claim,
 * automatic match, four manual match variants, confirmation, bank-enterprise payment and
 * returned-note confirmation. Each is keyed by a lowercase code. The instance getName hands its
 * code to the static switch, the only place the localized labels are kept.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

public enum ReceredWayEnum {
    /**
     * handmatch, differmatch, reversematch and singlematch all show a manual-match label,
     * qualified as regular, difference, reverse and single-sided.
     */
    RULE("rule"), HAND("hand"),HANDMERGE("handmerge"),CLAIM("claim"),AUTOMATCH("automatch")
    ,HANDMATCH("handmatch"),DIFFERMATCH("differmatch"),REVERSEMATCH("reversematch"),SINGLEMATCH("singlematch")
    ,CONFIRM("confirm"),BEIPAY("beipay"),RENOTE("renote");
    
    private String value;
    ReceredWayEnum(String value) {
    	this.value = value;
    }
    
    @SdkDeprecated
    public  String getValue() {
    	return value;
    }
    
    public String getName(){
        return ReceredWayEnum.getName(value);
    }
    
    /**
     * Resource keys do not follow case order: handmerge uses _7 and renote uses _11. Keys _0 to
     * _11 are all taken, so a new case needs a different one. Unlisted codes return "", and null
     * throws NullPointerException.
     */
    public static String getName(String value){
        String name;
        switch (value) {
        case "rule":
        	name = ResManager.loadKDString("按规则入账", "ReceredWayEnum_0", "fi-cas-common");
        	break;
        case "hand":
        	name = ResManager.loadKDString("手工入账", "ReceredWayEnum_1", "fi-cas-common");
        	break;
        case "handmerge":
        	name = ResManager.loadKDString("手工合并入账", "ReceredWayEnum_7", "fi-cas-common");
        	break;
        case "claim":
        	name = ResManager.loadKDString("认领入账", "ReceredWayEnum_2", "fi-cas-common");
        	break;
        case "automatch":
        	name = ResManager.loadKDString("自动匹配", "ReceredWayEnum_3", "fi-cas-common");
        	break;
        case "handmatch":
        	name = ResManager.loadKDString("手工匹配（常规匹配）", "ReceredWayEnum_4", "fi-cas-common");
        	break;
            case "differmatch":
                name = ResManager.loadKDString("手工匹配（差额匹配）", "ReceredWayEnum_8", "fi-cas-common");
                break;
            case "reversematch":
                name = ResManager.loadKDString("手工匹配（反向匹配）", "ReceredWayEnum_9", "fi-cas-common");
                break;
            case "singlematch":
                name = ResManager.loadKDString("手工匹配（单边匹配）", "ReceredWayEnum_10", "fi-cas-common");
                break;
        case "confirm":
        	name = ResManager.loadKDString("确认已入账", "ReceredWayEnum_5", "fi-cas-common");
        	break;
        case "beipay":
        	name = ResManager.loadKDString("银企支付", "ReceredWayEnum_6", "fi-cas-common");
        	break;
        case "renote":
            name = ResManager.loadKDString("确认退票", "ReceredWayEnum_11", "fi-cas-common");
            break;
        default:
          name = "";
          break;
        }
        return name;
    }
}
