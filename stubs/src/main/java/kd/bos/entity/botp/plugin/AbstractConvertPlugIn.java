// Stand-in for the host platform: AbstractConvertPlugIn, the base of a bill conversion plug-in (source bill to target bill by a rule).
package kd.bos.entity.botp.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeGetSourceDataEventArgs;

/**
 * Keeps the types, rule and option that initialize hands in; before that call the types are null
 * and rule and option are new defaults. Event handlers are empty.
 */
public abstract class AbstractConvertPlugIn {

    private BillEntityType srcMainType;
    private BillEntityType tgtMainType;
    private ConvertRuleElement rule = new ConvertRuleElement();
    private OperateOption option = OperateOption.create();

    /** What the host hands in before the conversion runs. */
    public void initialize(BillEntityType srcMainType, BillEntityType tgtMainType, ConvertRuleElement rule, OperateOption option) {
        this.srcMainType = srcMainType;
        this.tgtMainType = tgtMainType;
        this.rule = rule;
        this.option = option;
    }

    public BillEntityType getSrcMainType() {
        return srcMainType;
    }

    public BillEntityType getTgtMainType() {
        return tgtMainType;
    }

    public ConvertRuleElement getRule() {
        return rule;
    }

    public OperateOption getOption() {
        return option;
    }

    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
    }

    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
    }

    public void beforeGetSourceData(BeforeGetSourceDataEventArgs e) {
    }

    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }
}
