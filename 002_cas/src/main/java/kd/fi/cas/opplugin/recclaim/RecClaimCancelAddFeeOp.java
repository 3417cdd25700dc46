/*
 * Undoes the added handling fee on claim notices whose isaddfee flag is set. For each entry not
 * both handled and confirmed, it moves e_fee into e_actamt and zeroes the fee. It then recomputes
 * the notice's claim status and part-confirm flag and saves the notice. Finally it applies the
 * same fold to the linked claim bills and saves them. Notices without isaddfee are left untouched.
 */
package kd.fi.cas.opplugin.recclaim;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.RecClaimHelper;
import kd.fi.cas.validator.recclaim.RecClaimCancelAccountValidator;

/**
 * Description 收款认领，取消加计手续费
 */
public class RecClaimCancelAddFeeOp extends AbstractOperationServicePlugIn {

    /**
     * Loads the flag, status fields and notice entry fields that the fee fold and the status
     * recalculation read.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        super.onPreparePropertys(args);
        List<String> lst = args.getFieldKeys();
        lst.add("billno");
        lst.add("isaddfee");
        lst.add("claimstatus");
        lst.add("confirmuser");
        lst.add("entryentity");
        lst.addAll(EntityPropertyHelper.getEntryPropertys("cas_claimcenterbill", "entryentity"));
        lst.add("isunclaim");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        // Reuses the cancel-claim validator, so the same checks apply before any fee is folded
        // back.
        args.addValidator(new RecClaimCancelAccountValidator());
    }

    /*
      isaddfee true，认领手续费，取消认领手续费
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        for (DynamicObject info : e.getDataEntities()) {
            boolean isaddfee = info.getBoolean("isaddfee");
            if (isaddfee) {
                DynamicObjectCollection entryentity = info.getDynamicObjectCollection("entryentity");
                Set<String> foldedClaimNos = new HashSet<>();
                // An entry is folded when either e_handlestatus or e_confirmed is false. Example:
                // e_actamt 100 and e_fee 5 become 105 and 0, and the entry's claim number is
                // recorded.
                entryentity.stream().filter(dy->!dy.getBoolean("e_handlestatus") || !dy.getBoolean("e_confirmed")).forEach(dy->{
                    foldedClaimNos.add(dy.getString("e_claimbill"));
                    //实际认领金额=实际认领金额+认领手续费金额之和
                    //认领手续费金额=0
                    dy.set("e_actamt", dy.getBigDecimal("e_actamt").add(dy.getBigDecimal("e_fee")));
                    dy.set("e_fee", BigDecimal.ZERO);
                });
                //认领状态处理
                RecClaimHelper.processClaimNoticeInfo(info);
                //部分确认标识
                RecClaimHelper.processPartConfirmFlag(info, false);
                // The notice is saved with its recomputed status before the linked claim bills are
                // loaded and changed.
                SaveServiceHelper.save(new DynamicObject[]{info});
                // The claim bills linked through claimno whose notice entries were folded get the
                // same fold on every entry, so they stay consistent with the notice.
                QFilter billnoQf = new QFilter("claimno", "=", info.getString("billno")).and(new QFilter("billno", "in", foldedClaimNos));
                DynamicObject[] claimbills = BusinessDataServiceHelper.load("cas_claimbill", "id,entryentity,entryentity.e_actamt,entryentity.e_fee", new QFilter[]{billnoQf});
                for(DynamicObject claimbill:claimbills){
                    claimbill.getDynamicObjectCollection("entryentity").forEach(dy->{
                        dy.set("e_actamt", dy.getBigDecimal("e_actamt").add(dy.getBigDecimal("e_fee")));
                        dy.set("e_fee", BigDecimal.ZERO);
                    });
                }
                // The linked claim bills are saved together in one call after every entry has been
                // folded.
                SaveServiceHelper.save(claimbills);

            }

        }
    }
}
