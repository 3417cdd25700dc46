// Stand-in for the host platform: CtConvertServiceHelper, cross-tenant conversion by a stored botp_ctcrlist rule into the one store (host.Convert), the targets marked with the target tenant.
package kd.bos.servicehelper;

public class CtConvertServiceHelper {

    /**
     * Cross-tenant conversion: the other tenant's data is the one store here, so the selected bills
     * are converted by the rule as a push does, each target marked with the target tenant
     * ("tenantid") and account ("accountid"), and stored with a link to its source (the target
     * tenant's save operation is not run here, only the rule's save plug-ins, ICtSavePlugIn).
     */
    public static kd.bos.entity.ctbotp.runtime.CtConvertOperationResult ctPush(kd.bos.entity.ctbotp.runtime.CtPushArgs args) {
        kd.bos.entity.ctbotp.runtime.CtConvertOperationResult result = new kd.bos.entity.ctbotp.runtime.CtConvertOperationResult();
        kd.bos.dataentity.entity.DynamicObject rule = host.Convert.rule(host.Convert.CT_RULES, args.getRuleId(),
                args.getSourceEntityNumber(), args.getTargetEntityNumber());
        if (rule == null) {
            result.setSuccess(false);
            result.setMessage(String.format("No cross-tenant conversion rule from %s to %s.", args.getSourceEntityNumber(), args.getTargetEntityNumber()));
            return result;
        }
        java.util.List<kd.bos.dataentity.entity.DynamicObject> targets = host.Convert.convert(rule, args.getSourceEntityNumber(),
                args.getTargetEntityNumber(), args.getSelectedRows(), null);
        for (kd.bos.dataentity.entity.DynamicObject made : targets) {
            made.set("tenantid", args.gettTenantCode());
            made.set("accountid", args.gettAccountId());
        }
        // the target tenant's own save operation is not this tenant's to run: the targets are stored as converted,
        // numbered and in the saved status, with the rule's save plug-ins before and after
        host.Convert.numberAsSaved(args.getTargetEntityNumber(), targets);
        java.util.List<kd.bos.entity.ctbotp.plugin.save.ICtSavePlugIn> savePlugIns = host.Convert.plugins(rule,
                kd.bos.entity.ctbotp.plugin.save.ICtSavePlugIn.class);
        try {
            for (kd.bos.entity.ctbotp.plugin.save.ICtSavePlugIn plugin : savePlugIns) {
                plugin.beforeSave(new kd.bos.entity.ctbotp.plugin.save.args.BeforeSaveEventArgs(targets));
            }
        } catch (kd.bos.exception.KDBizException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            return result;
        }
        java.util.Set<Long> saved = new java.util.LinkedHashSet<>();
        for (kd.bos.dataentity.entity.DynamicObject made : targets) {
            host.DataStore.put(args.getTargetEntityNumber(), made);
            host.Convert.link(args.getSourceEntityNumber(), made.get("sourcebillid"), args.getTargetEntityNumber(), made.getPkValue());
            saved.add((Long) made.getPkValue());
        }
        for (kd.bos.entity.ctbotp.plugin.save.ICtSavePlugIn plugin : savePlugIns) {
            plugin.afterTargetBillOperation(new kd.bos.entity.ctbotp.plugin.save.args.AfterTargetBillOperationEventArgs(saved));
        }
        result.setSuccess(result.getReporter().getFailIds().isEmpty());
        return result;
    }
}
