// Stand-in for the host platform: ConvertServiceHelper, bill conversion by the stored rules (push, push-and-save, draw) through host.Convert; no rule, no conversion.
package kd.bos.servicehelper.botp;

public class ConvertServiceHelper {
    // Bill conversion runs by a stored rule (botp_crlist, see host.Convert): the given rule, else
    // the enabled default rule of the pair; without one it ends unsuccessful with "no conversion rule".
    private static <T extends kd.bos.entity.botp.runtime.ConvertOperationResult> T noRule(T result, String source, String target) {
        result.setSuccess(false);
        result.setMessage(String.format("No conversion rule from %s to %s.", source, target));
        return result;
    }

    /** Converts the selected bills into target bills, handed back by the result (not saved). */
    public static kd.bos.entity.botp.runtime.ConvertOperationResult push(kd.bos.entity.botp.runtime.PushArgs args) {
        return convert(args.getRuleId(), args.getSourceEntityNumber(), args.getTargetEntityNumber(), args.getSelectedRows(), false);
    }

    /** Converts the selected bills and saves the targets through their save operation, keeping the links. */
    public static kd.bos.entity.botp.runtime.ConvertOperationResult pushAndSave(kd.bos.entity.botp.runtime.PushArgs args) {
        return convert(args.getRuleId(), args.getSourceEntityNumber(), args.getTargetEntityNumber(), args.getSelectedRows(), true);
    }

    /** Converts the selected rows into target bills for the target page (one page id in the result). */
    public static kd.bos.entity.botp.runtime.ConvertOperationResult draw(kd.bos.entity.botp.runtime.DrawArgs args) {
        kd.bos.entity.botp.runtime.ConvertOperationResult result = convert(args.getRuleId(), args.getSourceEntityNumber(),
                args.getTargetEntityNumber(), args.getSelectedRows(), false);
        if (result.isSuccess()) {
            result.getCachePageIds().add(args.getTargetPageId() == null ? "draw" : args.getTargetPageId());
        }
        return result;
    }

    /** Succeeds (no filter of its own) when the pair has the rule to draw by. */
    public static kd.bos.entity.botp.runtime.ConvertOperationResult beforeDraw(kd.bos.entity.botp.runtime.BeforeDrawArgs args) {
        kd.bos.entity.botp.runtime.BeforeDrawOpResult result = new kd.bos.entity.botp.runtime.BeforeDrawOpResult();
        if (host.Convert.rule(host.Convert.RULES, args.getRuleId(), args.getSourceEntityNumber(), args.getTargetEntityNumber()) == null) {
            return noRule(result, args.getSourceEntityNumber(), args.getTargetEntityNumber());
        }
        result.setSuccess(true);
        return result;
    }

    private static kd.bos.entity.botp.runtime.ConvertOperationResult convert(String ruleId, String source, String target,
            java.util.List<kd.bos.entity.datamodel.ListSelectedRow> rows, boolean save) {
        kd.bos.entity.botp.runtime.ConvertOperationResult result = new kd.bos.entity.botp.runtime.ConvertOperationResult();
        kd.bos.dataentity.entity.DynamicObject rule = host.Convert.rule(host.Convert.RULES, ruleId, source, target);
        if (rule == null) {
            return noRule(result, source, target);
        }
        java.util.List<kd.bos.dataentity.entity.DynamicObject> targets = host.Convert.convert(rule, source, target, rows, null);
        return host.Convert.result(targets, save ? host.Convert.save(source, target, targets, null) : null, result);
    }
}
