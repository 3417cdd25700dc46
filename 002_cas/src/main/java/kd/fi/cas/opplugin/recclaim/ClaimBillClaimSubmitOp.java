/*
 * Runs the claim bill submit operation. A submit validator is held in a field so the keys it
 * reports through getSuccessLatKeys can be released under cas_claimannounce. This release happens
 * both when the operation returns and when it rolls back. Inside the transaction each bill's claim
 * amount is recomputed, its payment or receiving types are reconciled with its entries, and core
 * claim data is gathered. Status, unclaimed amount and the write-back then run once for the batch.
 * After the transaction, bills whose entries point at one of three listed core bill types get an
 * over-amount write-back check for submit.
 */
package kd.fi.cas.opplugin.recclaim;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.helper.RecBillOverAmountHelper;
import kd.fi.cas.business.helper.RecClaimBillHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.BusinessTypeEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.RecClaimHelper;
import kd.fi.cas.info.ClaimCoreInfo;
import kd.fi.cas.mutex.impl.DataLocker;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.ClaimBillSaveSubmitValidator;
import kd.fi.cas.validator.claimbill.ClaimBillAutoRenoteValidator;
import kd.fi.cas.validator.recclaim.ClaimBillSubmitValidator;

/**
 * 收款认领单提交操作：根据付款金额区分认领金额并回写相关单据。
 */

public class ClaimBillClaimSubmitOp extends AbstractOperationServicePlugIn {
    
    /**
     * One instance serves both onReturnOperation and rollbackOperation, which release the same
     * keys with the same entity and tag.
     */
    DataLocker dataLocker = new DataLocker();
    
    /**
     * Created once per plugin instead of inside onAddValidators, because both release calls must
     * read getSuccessLatKeys from the instance that actually ran validation.
     */
    ClaimBillSubmitValidator validator = new ClaimBillSubmitValidator();
    
    /**
     * Header fields and both entry collections are requested because the transaction reads
     * amounts, types and ids from all of them.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        super.onPreparePropertys(args);
        List<String> lst = args.getFieldKeys();
        lst.addAll(EntityPropertyHelper.getPropertys("cas_claimbill"));
        lst.addAll(EntityPropertyHelper.getEntryPropertys("cas_claimbill","entryentity"));
        lst.addAll(EntityPropertyHelper.getEntryPropertys("cas_claimbill","payentity"));
    }
    
    /**
     * 校验器返回的错误信息
     */
    private List<OperateErrorInfo> errorInfo = new ArrayList<>(5);
    
    /**
     * The field validator is bound to cas_claimbill before being added. The errorInfo list goes to
     * the save-submit validator, and onReturnOperation reads back that same instance.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        validator.setEntityKey("cas_claimbill");
        e.addValidator(new ClaimBillSaveSubmitValidator(errorInfo));
        e.addValidator(validator);
        e.addValidator(new ClaimBillAutoRenoteValidator());
        super.onAddValidators(e);
    }
    
    /**
     * 事务前处理
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] infos =  e.getDataEntities();
        //老收款认领单
        List<Long> sourceClaimIdList = Arrays.stream(infos).map(o -> o.getLong("sourceclaimid")).collect(Collectors.toList());
        //本单id + 源认领单id
        List<Long> claimIdList = Arrays.stream(infos).map(o -> o.getLong("id")).collect(Collectors.toList());
        // Merging bill ids and source claim ids lets one query return both stored bills and their
        // source claims in a single map keyed by id.
        claimIdList.addAll(sourceClaimIdList);
        Map<Long, DynamicObject> sourceClaimBillMap = null;
        // Every bill contributes two ids, so the list is empty only for an empty batch.
        if (claimIdList.size()>0) {
            DynamicObject[] sourceClaimBill = BusinessDataServiceHelper.load("cas_claimbill","id,entryentity.e_corebilltype,entryentity.claimdimension,entryentity.claimcomtrol,entryentity.e_corebillid,entryentity.e_corebillentryid,entryentity.e_receivableamt",new QFilter[] {new QFilter("id","in", claimIdList)});
            sourceClaimBillMap = Arrays.stream(sourceClaimBill).collect(Collectors.toMap(o -> o.getLong("id"), Function.identity()));
        }
        List<ClaimCoreInfo> claimCoreInfoList = new ArrayList<>(10);
        for (DynamicObject info : infos) {
            //设置驳回事由为空值
            info.set("rejectreason", null);
            info.set("isnoticemerge",false);
            // 计算单据头认领总金额
            BigDecimal claimamount = BigDecimal.ZERO;
            // 单据头付款金额
            BigDecimal payAmount = info.getBigDecimal("payamount");
            // 付款金额不为0，则认领金额为付款分录应付金额之和
            if (payAmount.compareTo(BigDecimal.ZERO) != 0) {
                // Example: payamount 500 with pay entries of 200 and 300 gives a claim amount of
                // 500; receivable entries are not read here.
                DynamicObjectCollection payentityColl = info.getDynamicObjectCollection("payentity");
                if (EmptyUtil.isNoEmpty(payentityColl)) {
                    for (DynamicObject dynamicObject : payentityColl) {
                        claimamount = claimamount.add(dynamicObject.getBigDecimal("e_payableamt"));
                    }
                }
            }
            // 否则，认领金额为收款金额分录收款金额之和
            else {
                // Example: payamount 0 with receivable entries 40, 60 and 100 gives 200; with no
                // entries the amount stays zero.
                DynamicObjectCollection entryentity = info.getDynamicObjectCollection("entryentity");
                if (EmptyUtil.isNoEmpty(entryentity)) {
                    for (DynamicObject dynamicObject : entryentity) {
                        claimamount = claimamount.add(dynamicObject.getBigDecimal("e_receivableamt"));
                    }
                }
            }
            // 设置认领金额
            info.set("claimamount", null);
            info.set("claimamount", claimamount);
            //记录所有的收款认领单核心数据
            if (null == sourceClaimBillMap) {
                RecClaimHelper.getClaimCoreInfo(info,null,claimCoreInfoList);
            } else {
                // The bill's own stored copy wins over its source claim. The source claim is read
                // only when the bill has no stored row.
                Long sourceclaimid = info.getLong("sourceclaimid");
                if(EmptyUtil.isNoEmpty(sourceclaimid)) {
                    DynamicObject dbClaimBill = sourceClaimBillMap.get(info.getLong("id"));
                    //本身记录是否存在
                    if(CasHelper.isNotEmpty(dbClaimBill)){
                        RecClaimHelper.getClaimCoreInfo(info,dbClaimBill,claimCoreInfoList);
                    }else{
                        // A source claim missing from the loaded rows yields null, and null is
                        // passed on.
                        DynamicObject sourceclaim = sourceClaimBillMap.get(sourceclaimid);
                        RecClaimHelper.getClaimCoreInfo(info,sourceclaim,claimCoreInfoList);
                    }
                }else{
                    // With no source claim id, the choice is between the bill's stored copy and
                    // null.
                    DynamicObject dbClaimBill = sourceClaimBillMap.get(info.getLong("id"));
                    //本身记录是否存在
                    if(CasHelper.isNotEmpty(dbClaimBill)){
                        RecClaimHelper.getClaimCoreInfo(info,dbClaimBill,claimCoreInfoList);
                    }else{
                        //首次保存或则直接执行提交
                        RecClaimHelper.getClaimCoreInfo(info,null,claimCoreInfoList);
                    }
                }
                String businessType = info.getString("businesstype");
                // The type matches pay on either the name or the value of BusinessTypeEnum.PAY.
                // Anything else, null included, is handled as receiving.
                if(Arrays.asList(BusinessTypeEnum.PAY.getName(),BusinessTypeEnum.PAY.getValue()).contains(businessType)){
                    //业务类型是付款时补全付款类型
                    fillPayType(info);
                }else{
                    //业务类型是收款的时候
                    fillRecType(info);
                }
            }
        }
        //设置单据的收款认领状态和未认领金额
        RecClaimBillHelper.setClaimstatusAndAmt(infos);
        //回写收款认领单和选收款类型的单据
        RecClaimHelper.writeBackAmt(claimCoreInfoList);
    }
    
    /**
     * Runs after the transaction body has finished. Each bill that isNeedValidate accepts is
     * passed to the over-amount helper with the SUBMIT operation and a false flag.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        for (DynamicObject info : e.getDataEntities()) {
            if (isNeedValidate(info)) {
                RecBillOverAmountHelper.getWriteBackVad(info, WriteBackOperateEnum.SUBMIT,false);
            }
        }
    }
    
    /**
     * Returns at the first entry whose core bill type is non-empty and one of the three listed
     * keys. Entries that all point elsewhere, or an empty entry collection, give false.
     */
    private boolean isNeedValidate(DynamicObject info) {
        DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity");
        List<String> list = Arrays.asList("fr_glreim_paybill", "fr_glreim_recbill", "ar_finarbill");
        for (DynamicObject entry : entrys) {
            String corebilltype = entry.getString("e_corebilltype");
            if (EmptyUtil.isNoEmpty(corebilltype) && list.contains(corebilltype)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * 事务后处理，执行完operationTransaction方法后执行
     */
    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        // Releases the validator's successful keys before the base handling and before the stored
        // errors are copied into the result.
        dataLocker.batchRelease(validator.getSuccessLatKeys(), "cas_claimannounce", "ClaimBillClaimSubmitOp");
        super.onReturnOperation(e);
        for (OperateErrorInfo operateErrorInfo : errorInfo) {
            e.getOperationResult().addErrorInfo(operateErrorInfo);
        }
    }
    
    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        // The same release as in onReturnOperation, so the keys taken during validation are also
        // let go when the transaction rolls back.
        dataLocker.batchRelease(validator.getSuccessLatKeys(), "cas_claimannounce", "ClaimBillClaimSubmitOp");
    }

    /**
     * Aligns the header payment type with the pay entries and sets multipaymenttype. With no typed
     * entries, a present header type is pushed to every entry. Two or more distinct types set the
     * flag and fill an empty header with the first default. One type with some empty entries
     * changes nothing. One type on all entries clears the flag and fills an empty header with it.
     */
    private void fillPayType(DynamicObject bill) {
        if(bill == null){
            return;
        }
        //默认付款类型
        QFilter qFilter = new QFilter("biztype", "=","110").and(new QFilter("default", "=","1")).and(new QFilter("enable", "=","1"));
        // Queries enabled default payment types with biztype 110; only the multiple-type branch
        // uses the result.
        DynamicObject[] paymentBillType = BusinessDataServiceHelper.load("cas_paymentbilltype", "id,biztype,ispartpayment", new QFilter[] { qFilter });
        //单据头付款类型
        DynamicObject payType = bill.getDynamicObject("paytype");
        Set<DynamicObject> entryPayTypes = new HashSet<>(4);
        //单据的付款分录
        DynamicObjectCollection payEntries = bill.getDynamicObjectCollection("payentity");
        // The flag is true when at least one pay entry has no payment type.
        boolean flag = false;
        if (payEntries != null && payEntries.size() > 0){
            for(DynamicObject entry: payEntries){
                DynamicObject ePaymentType = entry.getDynamicObject("e_paymenttype");
                if(ePaymentType != null){
                    entryPayTypes.add(ePaymentType);
                } else {
                    flag = true;
                }
            }
        }
        if(entryPayTypes == null || entryPayTypes.size() <= 0) {
            //单据头有付款类型且存在分录时，用单据头付款类型填充分录，否则什么操作也不做
            if(payType != null && payEntries != null && payEntries.size() > 0){
                bill.set("multipaymenttype",Boolean.FALSE);
                for(DynamicObject entry : payEntries){
                    entry.set("e_paymenttype", payType);
                }
                return;
            }
            return;
        }
        if(entryPayTypes.size() > 1){
            bill.set("multipaymenttype", Boolean.TRUE);
            if(payType == null) {
                // An existing header type is never replaced here; only an empty header takes the
                // first default.
                bill.set("paytype", paymentBillType[0]);
            }
            return;
        }
        if (flag){
            return;
        }
        DynamicObject ePaymentType = entryPayTypes.iterator().next();
        // Example: header empty and entries A, A give header A and flag false; a header already
        // set to B stays B.
        if(payType == null) {
            bill.set("multipaymenttype", Boolean.FALSE);
            bill.set("paytype", ePaymentType);
        }
        else {
            bill.set("multipaymenttype", Boolean.FALSE);
        }
    }
    
    /**
     * Mirrors fillPayType for receiving. It works on recpaytype, entryentity and e_receivingtype,
     * sets multireceivingtype, and takes defaults from cas_receivingbilltype.
     */
    private void fillRecType(DynamicObject bill) {
        if(bill == null){
            return;
        }
        QFilter qFilter = new QFilter("biztype", "=","110").and(new QFilter("default", "=","1")).and(new QFilter("enable", "=","1"));
        DynamicObject[] receivingBillType = BusinessDataServiceHelper.load("cas_receivingbilltype", "id,biztype,ispartreceivable", new QFilter[] { qFilter });
        DynamicObject recType = bill.getDynamicObject("recpaytype");
        Set<DynamicObject> entryRecTypes = new HashSet<>(4);
        DynamicObjectCollection recEntries = bill.getDynamicObjectCollection("entryentity");
        // The flag is true when at least one receiving entry has no receiving type, which stops
        // the single-type step below.
        boolean flag = false;
        if (recEntries != null && recEntries.size() > 0){
            for(DynamicObject entry: recEntries){
                DynamicObject eReceivingType = entry.getDynamicObject("e_receivingtype");
                if(eReceivingType != null){
                    entryRecTypes.add(eReceivingType);
                } else {
                    flag = true;
                }
            }
        }
        if(entryRecTypes == null || entryRecTypes.size() <= 0) {
            //单据头有收款类型且存在分录时，用单据头收款类型填充分录，否则什么操作也不做
            if(recType != null && recEntries != null && recEntries.size() > 0){
                bill.set("multireceivingtype",Boolean.FALSE);
                for(DynamicObject entry : recEntries){
                    entry.set("e_receivingtype", recType);
                }
                return;
            }
            return;
        }
        if(entryRecTypes.size() > 1){
            bill.set("multireceivingtype", Boolean.TRUE);
            if(recType == null) {
                // Example: entries R and S with an empty header mark the bill as multiple and set
                // the header to the first default loaded.
                bill.set("recpaytype", receivingBillType[0]);
            }
            return;
        }
        if(flag){
            return;
        }
        DynamicObject eReceivingType = entryRecTypes.iterator().next();
        // Example: header empty and entries R, R give header R and flag false; a header already
        // set keeps its value.
        if(recType == null) {
            bill.set("multireceivingtype", Boolean.FALSE);
            bill.set("recpaytype", eReceivingType);
        }
        else {
            bill.set("multireceivingtype", Boolean.FALSE);
        }
    }
    
}
