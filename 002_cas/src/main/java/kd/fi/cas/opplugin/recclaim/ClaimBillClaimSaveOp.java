/*
 * Runs inside the claim bill save operation. It registers three validators and asks for every
 * header field and both entry collections to be loaded. Inside the transaction it recomputes each
 * bill's claim amount, reconciles its payment or receiving types with its entries, and collects
 * core claim data for each bill. The stored copies of the bills and of their source claims are
 * loaded in one query before the loop. Claim status and the write-back run once for the whole
 * batch after the loop. Errors placed in the shared errorInfo list during validation are copied
 * into the operation result when the operation returns.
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
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.helper.RecClaimBillHelper;
import kd.fi.cas.enums.BusinessTypeEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.RecClaimHelper;
import kd.fi.cas.info.ClaimCoreInfo;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.ClaimBillSaveSubmitValidator;
import kd.fi.cas.validator.claimbill.ClaimBillAutoRenoteValidator;
import kd.fi.cas.validator.recclaim.ClaimBillSaveValidator;

public class ClaimBillClaimSaveOp extends AbstractOperationServicePlugIn {

	/**
	 * 校验器返回的错误信息
	 */
	private List<OperateErrorInfo> errorInfo = new ArrayList<>(5);

	/**
	 * The first validator gets the errorInfo list, and onReturnOperation later reads that same
	 * list instance, so the field must not be reassigned. The save validator is bound to the
	 * cas_claimbill entity before it is added.
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		ClaimBillSaveValidator validator = new ClaimBillSaveValidator();
		validator.setEntityKey("cas_claimbill");
		e.addValidator(new ClaimBillSaveSubmitValidator(errorInfo));
		e.addValidator(validator);
		e.addValidator(new ClaimBillAutoRenoteValidator());
		super.onAddValidators(e);
	}

	/**
	 * The transaction step reads and writes header fields, entryentity rows and payentity rows, so
	 * all three sets of properties are requested here; a field missing from this list would not be
	 * loaded for the operation.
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
            // Bill ids and source claim ids go into one list, so a single load returns both the
            // stored copies of the bills and the claims they came from, and both kinds are looked
            // up in the same id-keyed map.
            claimIdList.addAll(sourceClaimIdList);
            Map<Long, DynamicObject> sourceClaimBillMap = null;
            // Every bill adds two ids to the list, so it is empty only when the batch itself is
            // empty.
            if (claimIdList.size()>0) {
                // Only the id and the claim entry fields used to build core claim data are loaded
                // here, not the whole bill.
                DynamicObject[] sourceClaimBill = BusinessDataServiceHelper.load("cas_claimbill","id,entryentity.e_corebilltype,entryentity.e_corebillid,entryentity.claimdimension,entryentity.claimcomtrol,entryentity.e_corebillentryid,entryentity.e_receivableamt",new QFilter[] {new QFilter("id","in", claimIdList)});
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
                    // Example: payamount 300 with pay entries of 100 and 200 gives a claim amount
                    // of 300; the receivable entries are not read in this branch.
                    DynamicObjectCollection payentityColl = info.getDynamicObjectCollection("payentity");
                    if (EmptyUtil.isNoEmpty(payentityColl)) {
                        for (DynamicObject dynamicObject : payentityColl) {
                            claimamount = claimamount.add(dynamicObject.getBigDecimal("e_payableamt"));
                        }
                    }
                }
                // 否则，认领金额为收款金额分录收款金额之和
                else {
                    // Example: payamount 0 with receivable entries of 80 and 20 gives 100. If the
                    // chosen collection is empty, the amount stays zero.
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
                    // Even when a source claim id is present, the bill's own stored copy is
                    // preferred. The source claim is used only when the bill itself has no stored
                    // row.
                    Long sourceclaimid = info.getLong("sourceclaimid");
                    if(EmptyUtil.isNoEmpty(sourceclaimid)) {
                        DynamicObject dbClaimBill = sourceClaimBillMap.get(info.getLong("id"));
                        //本身记录是否存在
                        if(CasHelper.isNotEmpty(dbClaimBill)){
                            RecClaimHelper.getClaimCoreInfo(info,dbClaimBill,claimCoreInfoList);
                         }else{
                            // If the source claim was not among the loaded rows, the map returns
                            // null and null is passed on.
                            DynamicObject sourceclaim = sourceClaimBillMap.get(sourceclaimid);
                            RecClaimHelper.getClaimCoreInfo(info,sourceclaim,claimCoreInfoList);
                        }
                    }else{
                        DynamicObject dbClaimBill = sourceClaimBillMap.get(info.getLong("id"));
                        //本身记录是否存在
                        if(CasHelper.isNotEmpty(dbClaimBill)){
                            RecClaimHelper.getClaimCoreInfo(info,dbClaimBill,claimCoreInfoList);
                        }else{
                            //首次保存或则直接执行提交
                            RecClaimHelper.getClaimCoreInfo(info,null,claimCoreInfoList);
                        }
                    }

                    //业务类型是付款时补全付款类型
                    String businessType = info.getString("businesstype");
                    // A business type counts as pay when it equals either the name or the value of
                    // BusinessTypeEnum.PAY. Any other value, null included, goes to the receiving
                    // branch. Type filling runs only on this path, where the stored-bill map was
                    // built.
                    if(Arrays.asList(BusinessTypeEnum.PAY.getName(),BusinessTypeEnum.PAY.getValue()).contains(businessType)){
                        fillPayType(info);
                    }else {
                        //业务类型是收款的的时候
                        fillRecType(info);
                    }
                }
            }
            // Runs once for the batch and only after the loop, so every bill already carries its
            // recomputed claim amount. The write-back below uses the core data collected for all
            // bills.
            RecClaimBillHelper.setClaimstatusAndAmt(infos);
            //回写收款认领单和选收款类型的单据
           RecClaimHelper.writeBackAmt(claimCoreInfoList);
        }

	
    /**
     * 事务后处理，执行完operationTransaction方法后执行
     */
    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        // Each error held in errorInfo is appended to the operation result in list order, after
        // the base handling.
        super.onReturnOperation(e);
        for (OperateErrorInfo operateErrorInfo : errorInfo) {
            e.getOperationResult().addErrorInfo(operateErrorInfo);
        }
    }

    /**
     * Reconciles the header payment type with the pay entries and sets multipaymenttype. If no
     * entry has a type, the header type is copied to every entry when both exist. Two or more
     * distinct types mark the bill as multiple, and an empty header gets the first default type.
     * One type with some entries empty leaves the bill unchanged. One type on all entries marks it
     * single, and an empty header takes that type.
     */
    private void fillPayType(DynamicObject bill) {
        if(bill == null){
            return;
        }
        //默认付款类型
        QFilter qFilter = new QFilter("biztype", "=","110").and(new QFilter("default", "=","1")).and(new QFilter("enable", "=","1"));
        // Loads the enabled payment types with biztype 110 that are marked default. Only the
        // multiple-type case below reads this result.
        DynamicObject[] paymentBillType = BusinessDataServiceHelper.load("cas_paymentbilltype", "id,biztype,ispartpayment", new QFilter[] { qFilter });
        //单据头付款类型
        DynamicObject payType = bill.getDynamicObject("paytype");
        // Distinct entry types are counted by DynamicObject equality inside this HashSet. Example:
        // entries A, A, B give a set of size two.
        Set<DynamicObject> entryPayTypes = new HashSet<>(4);
        //单据的付款分录
        DynamicObjectCollection payEntries = bill.getDynamicObjectCollection("payentity");
        // Set when any pay entry has no payment type; a bill with exactly one distinct type is
        // then left untouched.
        boolean isHaveNull = false;
        if (payEntries != null && payEntries.size() > 0){
            for(DynamicObject entry: payEntries){
                DynamicObject ePaymentType = entry.getDynamicObject("e_paymenttype");
                if(ePaymentType != null){
                    entryPayTypes.add(ePaymentType);
                } else {
                    isHaveNull = true;
                }
            }
        }
        // 付款分录上均无付款类型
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
        // 大于1个付款类型，表明是组合，其他情况都是单个付款类型去比较
        if(entryPayTypes.size() > 1){
            // 标记是组合付款
            bill.set("multipaymenttype", Boolean.TRUE);
            // 复合付款类型，使用默认值。
            if(payType == null) {
                // Only an empty header is filled with a default; a header type already present is
                // kept even though the entries differ.
                bill.set("paytype", paymentBillType[0]);
            }
            return;
        }
        //若分录上付款类型为一个，但是分录上还有为空的行，不用做处理
        if (isHaveNull){
            return;
        }
        // 等于1，表明是单值的情况
        DynamicObject ePaymentType = entryPayTypes.iterator().next();
        // 单据头付款类型为空，使用分录上的付款类型。
        if(payType == null) {
            // Example: empty header with entries A, A gives header A and flag false. A header
            // already holding B is kept as B, and only the flag is cleared.
            bill.set("multipaymenttype", Boolean.FALSE);
            bill.set("paytype", ePaymentType);
        }
        else {
            // 标识付款类型为单值
            bill.set("multipaymenttype", Boolean.FALSE);
        }
    }

    /**
     * Same reconciliation as fillPayType, applied to the receiving side. It uses header
     * recpaytype, entryentity rows and their e_receivingtype, the multireceivingtype flag, and
     * defaults from cas_receivingbilltype. Example: entries R, R with an empty header set the
     * header to R.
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
        boolean isHaveNull = false;
        if (recEntries != null && recEntries.size() > 0){
            for(DynamicObject entry: recEntries){
                DynamicObject eReceivingType = entry.getDynamicObject("e_receivingtype");
                if(eReceivingType != null){
                    entryRecTypes.add(eReceivingType);
                } else {
                    isHaveNull = true;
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
                bill.set("recpaytype", receivingBillType[0]);
            }
            return;
        }
        if(isHaveNull){
            return;
        }
        DynamicObject eReceivingType = entryRecTypes.iterator().next();
        if(recType == null) {
            //给单据头收款类型赋值
            bill.set("multireceivingtype", Boolean.FALSE);
            bill.set("recpaytype", eReceivingType);
        }
        else {
            bill.set("multireceivingtype", Boolean.FALSE);
        }
    }
}
