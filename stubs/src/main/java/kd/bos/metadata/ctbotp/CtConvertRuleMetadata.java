// Stand-in for the host platform: CtConvertRuleMetadata, the stored metadata of a cross-tenant conversion rule.
package kd.bos.metadata.ctbotp;

import java.util.Date;

import kd.bos.entity.ctbotp.CtConvertRuleElement;

public class CtConvertRuleMetadata {

    private Date createDate;
    private CtConvertRuleElement ruleElement;

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public CtConvertRuleElement getRuleElement() {
        return ruleElement;
    }

    public void setRuleElement(CtConvertRuleElement ruleElement) {
        this.ruleElement = ruleElement;
    }
}
