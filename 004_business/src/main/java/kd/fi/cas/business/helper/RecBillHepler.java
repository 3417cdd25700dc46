/*
 * Helpers for receipt bills (cas_recbill). They cover hot reversal, which marks an original bill
 * and then builds, saves and runs a negated red copy of it. They also undo a reversal by deleting
 * bank journal rows and clearing the flag, match a counterparty by name, push settlement-center
 * collections, decode operation errors, and set write-off amounts during posting. The dealReverse
 * overloads share one flow: flag and save the original, clone it, then the two-argument form
 * negates the clone, saves it and runs the receivingrec operation on it. Every method is static
 * and works on DynamicObject rows passed in by the caller.
 */
package kd.fi.cas.business.helper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.enums.AutoMatchFlagEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.PayAndRecBizTypeEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CodeRuleHelper;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.fi.cas.extpoint.recbill.IHotRecField;

public class RecBillHepler {
    private static JournalServiceAdapter journalServiceAdapter = new JournalServiceAdapter();
    private static Log logger = LogFactory.getLog(RecBillHepler.class);

    /**
     * 判断单据是否需要过账
     */
    @SdkDeprecated
    public static boolean isNeedBook(DynamicObject info){
        //结算方式为承诺类时不需要过账
        boolean settlePromise = DraftHelper.isSettlePromise(info.get("settletype"));
        if(settlePromise){
            return false;
        }
        //收款类型为虚拟账户收款时不需要过账
        DynamicObject receivingType = info.getDynamicObject("receivingtype");
        // A missing receivingtype counts as not virtual, so such a bill still needs booking unless
        // its settlement type is a promise type.
        boolean isVirtualRec = receivingType != null && "107".equals(receivingType.getString("biztype"));
        if(isVirtualRec){
            return false;
        }
        return true;
    }



    /**
     * Turns a clone of recBill into its red counterpart and books it. Amounts and write-off fields
     * are negated, and settlement is reset so the whole negated receivable is unsettled. Links
     * back to recBill are written, extension plugins may adjust the bill, then it is saved and run
     * through receivingrec. recBill is only read here; the single-bill overloads flag and save it
     * before cloning.
     */
    public static DynamicObject dealReverse(DynamicObject newRecBill,DynamicObject recBill){
        // Read from the original, not the clone; it decides near the end whether the source type
        // and id are overwritten.
        boolean isNotice = "cas_claimcenterbill".equals(recBill.getString("sourcebilltype")); // 来源是否为认领中心单
        //金额相反取负
        newRecBill.set("actrecamt", newRecBill.getBigDecimal("actrecamt").negate());
        newRecBill.set("fee", newRecBill.getBigDecimal("fee").negate());
        newRecBill.set("localamt", newRecBill.getBigDecimal("localamt").negate());
        newRecBill.set("billstatus", "C");
        String generateNumber = CodeRuleHelper.generateNumber("cas_recbill", newRecBill, null, null);
        // When the code rule yields nothing, the bill number is the current time as
        // yyyyMMddHHmmss, so a run at 14:05:09 gives a number ending in 140509.
        if(StringUtils.isEmpty(generateNumber)){
            //编码规则未生成单号时以时间戳作为单号
            generateNumber = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        }
        newRecBill.set("billno", generateNumber);
        //单据的热启状态取反
        newRecBill.set("hotaccount", "2"); // 红字数据
        newRecBill.set("hotedrecvnum", recBill.getString("billno"));// 被热启红字时单据的单据编号
        newRecBill.set("hotedrecvid", recBill.getLong("id"));// 被热启红字的单据id
        newRecBill.set("settleamount",BigDecimal.ZERO);
        newRecBill.set("settleamountbase",BigDecimal.ZERO);
        // Cleared so the voucher state copied from the original does not carry over to the red
        // bill.
        newRecBill.set("isvoucher",null);
        DynamicObjectCollection entrys = newRecBill.getDynamicObjectCollection("entry");
        // One-element arrays let the forEach lambda, which can only capture effectively final
        // locals, accumulate the header unsettled totals.
        BigDecimal[] unsettleamount = {BigDecimal.ZERO};
        BigDecimal[] unsettleamountbase = {BigDecimal.ZERO};
        entrys.forEach(entry->{
            entry.set("e_receivableamt",entry.getBigDecimal("e_receivableamt").negate());
            entry.set("e_receivablelocamt",entry.getBigDecimal("e_receivablelocamt").negate());
            entry.set("e_discountamt",entry.getBigDecimal("e_discountamt").negate());
            entry.set("e_discountlocamt",entry.getBigDecimal("e_discountlocamt").negate());
            entry.set("e_fee",entry.getBigDecimal("e_fee").negate());
            entry.set("e_actamt",entry.getBigDecimal("e_actamt").negate());
            entry.set("e_localamt",entry.getBigDecimal("e_localamt").negate());
            entry.set("e_lockamt",entry.getBigDecimal("e_lockamt").negate());
            entry.set("e_unlockamt",entry.getBigDecimal("e_unlockamt").negate());
            entry.set("e_settledamt",BigDecimal.ZERO);
            entry.set("e_settledlocalamt",BigDecimal.ZERO);
            // Read after the negation above, so unsettled equals the negated receivable. An entry
            // receivable of 100 becomes -100 with unsettled -100, and two such entries give a
            // header unsettleamount of -200.
            entry.set("e_unsettledamt",entry.getBigDecimal("e_receivableamt"));
            unsettleamount[0] = unsettleamount[0].add(entry.getBigDecimal("e_receivableamt"));
            entry.set("e_unsettledlocalamt",entry.getBigDecimal("e_receivablelocamt"));
            unsettleamountbase[0] = unsettleamountbase[0].add(entry.getBigDecimal("e_receivablelocamt"));
        });
        newRecBill.set("unsettleamount",unsettleamount[0]);
        newRecBill.set("unsettleamountbase",unsettleamountbase[0]);
        // Claim-center sourced bills keep the original source type and id; all others point their
        // source at the original receipt bill.
        if (isNotice) {
            // 来源认领中心单的，来源类型不变
        } else {
            newRecBill.set("sourcebilltype", "cas_recbill");
            newRecBill.set("sourcebillid", String.valueOf(recBill.getPkValue()));
        }

        //核销金额取反
        newRecBill.set("matchamountrec", newRecBill.getBigDecimal("matchamountrec").negate());
        newRecBill.set("unmatchamountrec", newRecBill.getBigDecimal("unmatchamountrec").negate());
        newRecBill.set("matchamountpay", newRecBill.getBigDecimal("matchamountpay").negate());
        newRecBill.set("unmatchamountpay", newRecBill.getBigDecimal("unmatchamountpay").negate());

        // Extension plugins registered for IHotRecField may change fields of the red bill. Any
        // exception they throw is logged and swallowed, so the save below still runs.
        try {
            PluginProxy<IHotRecField> pluginProxy = PluginProxy.create(IHotRecField.class,
                "kd.sdk.fi.cas.extpoint.recbill.IHotRecField");
            pluginProxy.callReplace(plugin -> {
                plugin.setAHotRecField(newRecBill);
                return null;
            });
        }catch (Exception e){
            logger.error("kd.sdk.fi.cas.extpoint.recbill.IHotRecField Exception:", e);
        }

        // The operation below receives only the primary key, so the red bill is saved first.
        SaveServiceHelper.save(new DynamicObject[]{newRecBill});
        //以锁定、热启方式执行收款操作
        OperateOption option = OperateOption.create();
        option.setVariableValue("isLock", "true");
        option.setVariableValue("isHot", "true");
        // The original bill id is passed as text in blueBillId alongside the hot flag, which tells
        // receivingrec which bill this red bill reverses.
        option.setVariableValue("blueBillId", recBill.getLong("id")+"");
        OperationResult operationResult = OperateServiceHelper.execOperateWithoutThrow("receivingrec",
            "cas_recbill", new Object[]{newRecBill.getPkValue()}, option);
        if(!operationResult.isSuccess()){
            throw new KDBizException(OperateServiceHelper.decodeErrorMsg(operationResult));
        }
        return newRecBill;
    }


    /**
     * 热启收款单：原单标记为被热启，并生成一张金额取反的红字单据
     * @param recBill 原收款单数据
     * @param bizDate 热启单据的业务日期
     * @param defaultVirtualSetType 不为空时作为红字单据的结算方式
     */
    public static DynamicObject dealReverse(DynamicObject recBill,Date bizDate,DynamicObject defaultVirtualSetType){
        // The original is flagged and saved before cloning, so the clone starts with hotaccount 1,
        // which the two-argument overload then overwrites with 2.
        recBill.set("hotaccount", "1");// 成功热启之后单据本身单据状态 = 被热启
        SaveServiceHelper.save(new DynamicObject[]{recBill});
        // The copy becomes the red bill. Before negation, only its business date and, when a
        // settlement type is given, that type differ from the original.
        DynamicObject newRecBill = (DynamicObject) OrmUtils.clone(recBill, recBill.getDataEntityType(), true,true);
        newRecBill.set("bizdate",bizDate);
        if (defaultVirtualSetType != null) {
            newRecBill.set("settletype", defaultVirtualSetType);
        }
        return dealReverse(newRecBill,recBill);
    }

    /**
     * Keeps the original settlement type.
     */
    public static DynamicObject dealReverse(DynamicObject recBill,Date bizDate) {
       return dealReverse(recBill,bizDate,null);
    }

    /**
     * Same flow as the three-argument form but keeps the original business date and settlement
     * type.
     */
    public static DynamicObject dealReverse(DynamicObject recBill) {
        recBill.set("hotaccount", "1");// 成功热启之后单据本身单据状态 = 被热启
        SaveServiceHelper.save(new DynamicObject[]{recBill});
        DynamicObject  newRecBill = (DynamicObject) OrmUtils.clone(recBill, recBill.getDataEntityType(), true,true);
        return  dealReverse(newRecBill,recBill);
    }
    /**
     * 热启时 删除账簿并修改单据上的热启标志
     */
    public static void checkJournal(DynamicObject info){
        // Journal rows are deleted only when the bill's org has bill-book journaling on; with no
        // org, nothing is deleted and only the flag reset below runs.
        Boolean isBillBook = false;
        DynamicObject org = info.getDynamicObject("org");
        if (org != null){
            isBillBook = SystemParameterHelper.isBillBookJournal(org.getLong("id"));
        }
        if (isBillBook){
            // Matches journal rows created from this bill by its entity name and id.
            QFilter filter = new QFilter("sourcebilltype", "=", info.getDynamicObjectType().getName())
                .and("sourcebillid", "=", info.getString("id"));
            DeleteServiceHelper.delete("cas_bankjournal", new QFilter[]{filter});
        }

        // Uses hotedrecvid, which dealReverse sets to the original bill id; only the first
        // match is reset.
        DynamicObject[] bills = BusinessDataServiceHelper.load(info.getDynamicObjectType().getName(), "id,hotaccount", new QFilter[]{new
            QFilter("id", "=", info.getLong("hotedrecvid"))});
        // Clearing hotaccount takes the original out of the reversed state that dealReverse set on
        // it.
        if(CasHelper.isNotEmpty(bills) && bills.length > 0){
            DynamicObject bill = bills[0];
            bill.set("hotaccount", null);
            SaveServiceHelper.save(new DynamicObject[]{bill});
        }
    }

    /**
     * 根据名字匹配往来对象 客户、供应商、组织、用户
     */
    @SdkDeprecated
    public static DynamicObject matchByName(Long orgId,String name){
        // Returns the first hit from a fixed sequence of lookups, so the result may be a customer,
        // supplier, or user row, and callers must check which it is. Returns null when nothing
        // matches.
        String basedataSelector = "id,name,number";
        //先按名称查客户、供应商，再按名称查组织对应的内部客户、供应商，最后查用户
        QFilter filter = new QFilter("name", "=", name);
        String[] oppType = {"bd_customer","bd_supplier"};
        for(int i = 0; i < oppType.length;i++){
            // Only the first row is taken when several records of one type share the name.
            DynamicObjectCollection customerOrSupplier = BaseDataServiceHelper.queryBaseData(oppType[i], orgId, filter, basedataSelector);
            if(customerOrSupplier != null && !customerOrSupplier.isEmpty()){
                return customerOrSupplier.get(0);
            }
        }
        //使用名字查对应组织
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", basedataSelector, new QFilter[]{new QFilter("name", "=", name)});
        if(org != null){
            for(int i = 0; i < oppType.length;i++){
                //通过内部公司去查
                DynamicObject customerOrSupplier = BusinessDataServiceHelper.loadSingleFromCache(oppType[i], basedataSelector, new QFilter[]{new QFilter("internal_company", "=", org.getLong("id"))});
                if(customerOrSupplier != null){
                    return customerOrSupplier;
                }
            }
        }
        //匹配用户
        DynamicObject userobject = BusinessDataServiceHelper.loadSingleFromCache("bos_user", basedataSelector, new QFilter[]{new QFilter("name", "=", name)});
        if(userobject != null){
            return userobject;
        }
        return null;
    }

    /**
     * 结算中心归集收款时执行 pushifmrec 操作
     */
    @SdkDeprecated
    public static void genIfmRecBill(DynamicObject recBill) {
        // isSettleCenterAndCompany reads receivingtype without a null check, so the bill must have
        // a receiving type set.
        if (isSettleCenterAndCompany(recBill)) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");// 跳过权限校验
            OperationResult operationResult = OperateServiceHelper.executeOperate("pushifmrec",
                    "cas_recbill", new Object[] {recBill.getLong("id")}, option);
            if (!operationResult.isSuccess()) {
                throw new KDBizException(decodeErrorMsg(operationResult));
            }
        }
    }

    //是否是结算中心归集收款
    private static boolean isSettleCenterAndCompany(DynamicObject recBill){
        String receivingType = recBill.getDynamicObject("receivingtype").getString("biztype");
        return receivingType.equals(PayAndRecBizTypeEnum.SETTLCENTER_COLLECT.getValue());
    }

    public static String decodeErrorMsg(OperationResult operationResult) {
        List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();
        // size counts errors plus succeeded ids, so any result covering more than one row uses the
        // multi-message form. Three errors give those three lines, one error with no successes
        // gives that message, and no errors with one success gives the result's own message. Two
        // successes with no errors also take the multi branch and yield an empty string.
        int size = errorInfos.size() + operationResult.getSuccessPkIds().size();
        String errMsg;
        if (size > 1)
            errMsg = decodeMultiErrorMsg(operationResult);
        else if (!errorInfos.isEmpty()) {
            // The cast expects the single entry to be an OperateErrorInfo.
            OperateErrorInfo errorInfo = (OperateErrorInfo)errorInfos.get(0);
            errMsg = errorInfo.getMessage();
        } else {
            errMsg = operationResult.getMessage();
        }

        return errMsg;
    }

    public static String decodeMultiErrorMsg(OperationResult operationResult) {
        List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();
        StringBuilder buf = new StringBuilder();
        int len = errorInfos.size();
        // Keeps at most the first five messages, each followed by a newline; seven errors give
        // five lines.
        for (int i = 0; i < 5 && i < len; i++) {
            buf.append(errorInfos.get(i).getMessage()).append('\n');
        }
        return buf.toString();
    }

    public static boolean existsRecBill(Long draftBillId) {
        // Finds any paid receipt bill whose hotaccount is blank and whose draft bill field
        // references draftBillId. A loaded row with id 0 is treated as no match.
        QFilter filter = new QFilter("draftbill.fbasedataid.id", "in", draftBillId);
        filter.and("billstatus", "=", BillStatusEnum.PAY.getValue());
        filter.and("hotaccount", "=", "");
        DynamicObject objs = BusinessDataServiceHelper
            .loadSingle("cas_recbill", "id", new QFilter[] {filter});
        if (objs != null && objs.getLong("id") != 0) {
            return true;
        }
        return false;
    }

    /**
     * 收款过账的时候需要处理收款核销信息
     */
    public static void dealMatchInfo(DynamicObject recBill) {
        //付款人为本组织时，按参数 cs1047 设置是否关联其他流程
        String payerType = recBill.getString("payertype");
        Long payerId = recBill.getLong("payer");
        Long payeeId = recBill.getDynamicObject("org").getLong("id");
        String sourceBillType = recBill.getString("sourcebilltype");
        boolean cs1047;
        // relateotherflow follows parameter cs1047 only for a receipt from the bill's own org, and
        // never for fca_transdownbill sources. For example, payer type bos_org with payer 1001 and
        // org 1001 reads cs1047, while payer 1002 sets false. The bill's org must be set.
        if("bos_org".equals(payerType) && (payeeId.compareTo(payerId) == 0) && !"fca_transdownbill".equals(sourceBillType)){
            cs1047 = SystemParameterHelper.getParameterBoolean(recBill.getDynamicObject("org").getLong("id"), "cs1047");
            recBill.set("relateotherflow", cs1047);
        }else{
            recBill.set("relateotherflow", false);
        }
        //自动匹配逻辑
        BigDecimal matchPayAmt = recBill.getBigDecimal("matchamountpay");
        //已关联付款金额时不重置付款关联金额
        if(matchPayAmt.compareTo(BigDecimal.ZERO) == 0) {
            recBill.set("matchamountpay", BigDecimal.ZERO);
            recBill.set("unmatchamountpay", recBill.getBigDecimal("actrecamt"));
        }
        // 来源为智能收款或认领中心单的收款单视为已全部核销
        if ("bei_intelrec".equals(sourceBillType)
            || "cas_claimcenterbill".equals(sourceBillType)) {
            recBill.set("matchamountrec", recBill.getBigDecimal("actrecamt"));
            recBill.set("unmatchamountrec", BigDecimal.ZERO);
            recBill.set("matchflag", "1");
        } else {
            // 未匹配或无需匹配时重置核销金额
            if( kd.fi.cas.util.StringUtils.isEmpty(recBill.getString("matchflag")) || AutoMatchFlagEnum.NONE.getValue().equals(recBill.getString("matchflag")) || AutoMatchFlagEnum.NONEED.getValue().equals(recBill.getString("matchflag"))){
                recBill.set("matchamountrec", BigDecimal.ZERO);
                recBill.set("unmatchamountrec", recBill.getBigDecimal("actrecamt"));
                if(StringUtils.isEmpty(recBill.getString("matchflag"))){
                    recBill.set("matchflag", AutoMatchFlagEnum.NONE.getValue());
                }
            }
        }

        // AutoMatchHelper derives the match amounts from the receipt and payment values set above
        // and the relate flag. initMatchAmount then writes them, with the flag and message, into
        // the named fields, so the steps above must run first.
        Map<String, Object> tMatchResult = AutoMatchHelper.getMatchAmount(BigDecimal.ZERO,
            recBill.getBigDecimal("matchamountrec"), recBill.getBigDecimal("unmatchamountrec"),
            recBill.getBoolean("relateotherflow"),  recBill.getBigDecimal("matchamountpay"), recBill.getBigDecimal("unmatchamountpay"));
        AutoMatchHelper.initMatchAmount(recBill, tMatchResult, "matchamountrec", "unmatchamountrec", "matchflag", "matchflagmsg");
        // Runs after initMatchAmount, so flag 8 overrides whatever flag was written there. Only
        // the first entry's core bill type is checked.
        if ("cdm_drafttradebill".equals(sourceBillType)) {
            // 票据收款单，如果关联的是付款单，则自动核销标识改为付款单关联
            DynamicObjectCollection entry = recBill.getDynamicObjectCollection("entry");
            if (EmptyUtil.isNoEmpty(entry)) {
                String e_corebilltype = entry.get(0).getString("e_corebilltype");
                if ("cas_paybill".equals(e_corebilltype)) {
                    recBill.set("matchflag", "8");
                }
            }
        }

    }

}
