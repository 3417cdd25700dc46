/*
 * Maps a rule's business type to a handling-mode plug-in. Each call builds a new
 * HandleSchemeEditPlugin with that type's mode list.
 */
package kd.fi.cas.formplugin.recclaim.recpayrule;

import java.util.Arrays;

import kd.fi.cas.enums.RecPayRuleTypeEnum;

/**
 * 收付款规则处理模式：按业务类型取处理模式
 */
public class RevPayRuleEditFactory {

    private static final RevPayRuleEditFactory INSTANCE = new RevPayRuleEditFactory();

    public static RevPayRuleEditFactory getInstance() {
        return INSTANCE;
    }

    /**
     * rec: 收款认领、按规则生单; pay: 付款认领、按规则生单; recticket, electicket: 收票认领.
     */
    public IRevPayRuleEditPlugin getBean(String bizType) {
        // The literal is on the left of each comparison, so a null bizType falls through to the
        // last case without an exception.
        if ("rec".equals(bizType)) {
            return new HandleSchemeEditPlugin(Arrays.asList(RecPayRuleTypeEnum.RECV, RecPayRuleTypeEnum.RULE));
        }
        if ("pay".equals(bizType)) {
            return new HandleSchemeEditPlugin(Arrays.asList(RecPayRuleTypeEnum.PAY, RecPayRuleTypeEnum.RULE));
        }
        if ("recticket".equals(bizType) || "electicket".equals(bizType)) {
            return new HandleSchemeEditPlugin(Arrays.asList(RecPayRuleTypeEnum.TICKET));
        }
        // Any other type, null included, gets RULE alone.
        return new HandleSchemeEditPlugin(Arrays.asList(RecPayRuleTypeEnum.RULE));
    }
}
