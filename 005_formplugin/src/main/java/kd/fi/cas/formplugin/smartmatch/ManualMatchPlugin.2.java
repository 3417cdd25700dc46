package kd.fi.cas.formplugin.smartmatch;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.BadgeInfo;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * List plugin for manual matching of bank transaction details against business bills, with one tab
 * per bill list showing selected counts and unmatched totals.
 */
public class ManualMatchPlugin extends AbstractListPlugin implements TabSelectListener, ItemClickListener, SetFilterListener, BeforeF7SelectListener {

    //键为业务单据列表标识，值为业务单据字段，其中第三项为币别字段
    public static final Map<String, List<String>> billListFieldMap = new LinkedHashMap<>(16);

    //键为参与匹配的业务单据列表标识
    public static final Map<String, Pair<List<String>, String>> matchFieldMap = new LinkedHashMap<>(16);
    /**
     * Updates the tab badge and selected totals for matching lists, then applies the linked filter
     * chosen in autofilter.
     */
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        BillList billList = (BillList)evt.getSource();
        int size = billList.getSelectedRows().size();
        String listKey = billList.getKey();
        if(matchFieldMap.containsKey(listKey)){
            //设置页签标记
            String tabKey = listKey.replace("list_","tab_");
            // The tab key mirrors the list key, e.g. list_cas_paybill becomes tab_cas_paybill.
            TabPage tabPage = this.getControl(tabKey);
            BadgeInfo badgeInfo = new BadgeInfo();
            badgeInfo.setShowZero(false);
            badgeInfo.setCount(size);
            tabPage.setBadgeInfo(badgeInfo);
            //显示金额总额
            sumSelectedBizBillAmt(billList);
        }
        String autoFilter = (String) this.getModel().getValue("autofilter");
        if("list_bei_transdetail_cas".equals(listKey) && "transdetail".equals(autoFilter)){
            this.filterByTransDetailByMultipleChg();
            // Returning here keeps the business-bill filter from also running when transaction
            // details drive the filter.
            return;
        }
        if("bizbill".equals(autoFilter)){
            this.filterByBizBillByMultipleChg();
        }
    }

    /**
     * 计算业务单据列表中已选择行的合计金额
     * @param billList 业务单据列表
     */
    private void sumSelectedBizBillAmt(BillList billList){
        String listKey = billList.getKey();
        DynamicObjectCollection data = this.getBizBillSelectedData(listKey,null);
        BigDecimal recAmtSum = BigDecimal.ZERO;
        Set<String> recSumCnySet = new HashSet<>(5);
        BigDecimal payAmtSum = BigDecimal.ZERO;
        Set<String> paySumCnySet = new HashSet<>(5);
        // Index 2 of billListFieldMap is the currency field, so every key of matchFieldMap must
        // also map there to at least three fields.
        String currencyField = billListFieldMap.get(listKey).get(2);
        if("list_cas_paybill".equals(listKey)){
            // A payment bill fills the payment total from all rows, but adds to the receipt total
            // only rows with relateotherflow set; its currencies count on both sides.
            payAmtSum = data.stream().map(d->d.getBigDecimal("unmatchamountpay")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            recAmtSum = data.stream().filter(d->d.getBoolean("relateotherflow")).map(d->d.getBigDecimal("unmatchamountrec")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            Set<String> payCnySet = data.stream().map(d->d.getString(currencyField)).collect(Collectors.toSet());
            paySumCnySet.addAll(payCnySet);
            recSumCnySet.addAll(payCnySet);
        }
        else if("list_cas_recbill".equals(listKey)){
            recAmtSum = data.stream().map(d->d.getBigDecimal("unmatchamountrec")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            payAmtSum = data.stream().filter(d->d.getBoolean("relateotherflow")).map(d->d.getBigDecimal("unmatchamountpay")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            Set<String> recCnySet = data.stream().map(d->d.getString(currencyField)).collect(Collectors.toSet());
            recSumCnySet.addAll(recCnySet);
            paySumCnySet.addAll(recCnySet);
        }
        else if("list_cas_agentpaybill".equals(listKey)){
            Set<String> cnySet = data.stream().map(d->d.getString(currencyField)).collect(Collectors.toSet());
            paySumCnySet.addAll(cnySet);
            payAmtSum = data.stream().map(d->d.getBigDecimal("entry.entryunmatchamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        }
        else if("list_fca_transupbill".equals(listKey)){
            Set<String> cnySet = data.stream().map(d->d.getString(currencyField)).collect(Collectors.toSet());
            recSumCnySet.addAll(cnySet);
            recAmtSum = data.stream().map(d->d.getBigDecimal("entrys.entryunmatchamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        }
        else if("list_fca_transdownbill".equals(listKey)){
            Set<String> cnySet = data.stream().map(d->d.getString(currencyField)).collect(Collectors.toSet());
            paySumCnySet.addAll(cnySet);
            payAmtSum = data.stream().map(d->d.getBigDecimal("entrys.entryunmatchamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        }
        else if("list_ifm_transhandlebill".equals(listKey)){
            Set<String> cnySet = data.stream().map(d->d.getString(currencyField)).collect(Collectors.toSet());
            paySumCnySet.addAll(cnySet);
            payAmtSum = data.stream().map(d->d.getBigDecimal("unmatchamountpay")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        }
        else if("list_cas_exchangebill".equals(listKey)){
            // For an exchange bill the buying side counts as receipt and the selling side as
            // payment, each with its own currency field.
            Set<String> recCnySet = data.stream().map(d->d.getString("buyingcurrency")).collect(Collectors.toSet());
            Set<String> PayCnySet = data.stream().map(d->d.getString("sellingcurrency")).collect(Collectors.toSet());
            recSumCnySet.addAll(recCnySet);
            paySumCnySet.addAll(PayCnySet);
            recAmtSum = data.stream().map(d->d.getBigDecimal("buyunmatchamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            payAmtSum = data.stream().map(d->d.getBigDecimal("sellunmatchamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        }
        setUnMatchAmtSum(recSumCnySet,"unmatchrecamtsum");
        setUnMatchAmtSum(paySumCnySet,"unmatchpayamtsum");
        // Only when at most one side mixes currencies are this list's totals cached and the
        // cross-list totals recomputed; otherwise the page cache keeps this list's earlier entries
        // and only the messages set above are shown.
        if(recSumCnySet.size() > 1 && paySumCnySet.size() > 1){
            return;
        }
        //缓存当前列表所选业务单据的币别
        this.getPageCache().put("sumcnypay_"+listKey, JSON.toJSONString(paySumCnySet));
        // Cache keys are the prefixes sumcnypay_, sumcnyrec_, sumamtpay_ and sumamtrec_ plus the
        // list key; currencies are stored as a JSON array and amounts as a BigDecimal string.
        this.getPageCache().put("sumcnyrec_"+listKey,JSON.toJSONString(recSumCnySet));
        //汇总所有列表缓存的金额和币别
        Set<String> recCnySet = new HashSet<>(8);
        Set<String> payCnySet = new HashSet<>(8);
        this.getPageCache().put("sumamtpay_"+listKey,payAmtSum.toString());
        this.getPageCache().put("sumamtrec_"+listKey,recAmtSum.toString());
        List<BigDecimal> payAmtList = new ArrayList<>(8);
        List<BigDecimal> recAmtList = new ArrayList<>(8);
        // Totals cover every matching list, not just the clicked one, so selections on other tabs
        // are included; a list never clicked has no cache entries and is skipped.
        for (String key : matchFieldMap.keySet()){
            String sumPayAmt = this.getPageCache().get("sumamtpay_"+key);
            String sumRecAmt = this.getPageCache().get("sumamtrec_"+key);
            if(StringUtils.isNotEmpty(sumPayAmt)){
                payAmtList.add(new BigDecimal(sumPayAmt));
            }
            if(StringUtils.isNotEmpty(sumRecAmt)){
                recAmtList.add(new BigDecimal(sumRecAmt));
            }
            Set<String> sumPayCny = this.getJsonToSet("sumcnypay_"+key, String.class);
            Set<String> sumRecCny = this.getJsonToSet("sumcnyrec_"+key, String.class);
            if(sumPayCny != null){
                payCnySet.addAll(sumPayCny);
            }
            if(sumRecCny != null){
                recCnySet.addAll(sumRecCny);
            }
        }
        //币别金额精度和符号
        Map<String,List<DynamicObject>>  currencyMap = new HashMap<>(5);
        // Currency rows are read only when one side has exactly one currency; ids are parsed with
        // Long.valueOf, so cached currency values must be numeric.
        if(recCnySet.size() == 1 || payCnySet.size() == 1){
            Set<Long> cnySet = new HashSet<>();
            cnySet.addAll(recCnySet.stream().map(Long::valueOf).collect(Collectors.toSet()));
            cnySet.addAll(payCnySet.stream().map(Long::valueOf).collect(Collectors.toSet()));
            QFilter cnyFilter = new QFilter("id", "in", cnySet);
            DynamicObjectCollection bdCurrency = QueryServiceHelper.query("bd_currency",
                    "id,amtprecision,sign", new QFilter[]{cnyFilter});
            // Grouping by id gives one-element lists, which is why get(0) is used below.
            currencyMap = bdCurrency.stream().collect(Collectors.groupingBy(c -> c.getString("id")));
        }
        //合计金额
        if(recCnySet.size() > 1){
            setUnMatchAmtSum(recCnySet,"unmatchrecamtsum");
        }
        else if(recCnySet.size() == 1){
            String recCnyId = recCnySet.toArray()[0].toString();
            DynamicObject currency = currencyMap.get(recCnyId).get(0);
            // The combined total is rounded HALF_UP to the currency's precision, e.g. 100.005 + 20
            // at precision 2 gives 120.01, and the currency sign is prefixed.
            BigDecimal unRecAmtSum = recAmtList.stream().reduce(BigDecimal::add).orElse(BigDecimal.ZERO).setScale(currency.getInt("amtprecision"),RoundingMode.HALF_UP);
            String value = currency.getString("sign")+unRecAmtSum;
            this.getModel().setValue("unmatchrecamtsum",value);
        }
        else{
            // No selected currency on this side clears the total.
            this.getModel().setValue("unmatchrecamtsum","");
        }

        if(payCnySet.size() > 1){
            setUnMatchAmtSum(payCnySet,"unmatchpayamtsum");
        }
        else if(payCnySet.size() == 1){
            String payCnyId = payCnySet.toArray()[0].toString();
            DynamicObject currency = currencyMap.get(payCnyId).get(0);
            BigDecimal unPayAmtSum = payAmtList.stream().reduce(BigDecimal::add).orElse(BigDecimal.ZERO).setScale(currency.getInt("amtprecision"),RoundingMode.HALF_UP);
            String value = currency.getString("sign")+unPayAmtSum;
            this.getModel().setValue("unmatchpayamtsum",value);
        }
        else{
            this.getModel().setValue("unmatchpayamtsum","");
        }
    }
    /**
     * 所选数据币别不唯一时，提示无法统计合计金额
     * @param sumCnySet 所选数据的币别
     * @param amtSum 合计金额字段
     */
    private void setUnMatchAmtSum(Set<String> sumCnySet, String amtSum) {
        // A single currency or none leaves the field untouched; the caller sets the value in that
        // case.
        if(sumCnySet.size() > 1){
            this.getModel().setValue(amtSum, ResManager.loadKDString("所选数据包含多币种，无法统计。", "ManualMatchPlugin_31", "fi-cas-formplugin"));
        }
    }

    /**
     * Reads a set cached as a JSON array by sumSelectedBizBillAmt; callers check the result for
     * null.
     */
    private <T> Set<T> getJsonToSet(String cacheKey,Class<T> clazz){
        String listStr = this.getPageCache().get(cacheKey);
        return JSON.parseObject(listStr, Set.class);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Single matching with business bills only and no transaction details asks for
        // confirmation first, since that match cannot be cancelled later; any other selection runs
        // directly.
        if("beforesinglematch".equals(key)){
            BillList detailList = getControl("list_bei_transdetail_cas");
            ListSelectedRowCollection detailSelectedRows = detailList.getSelectedRows();
            Map<String, Integer> bizBillIdMap = this.getBizBillSelectedCountMap();
            if(bizBillIdMap.size() > 0 && detailSelectedRows.size() == 0){
                this.getView().showConfirm(ResManager.loadKDString("本次单边匹配的数据均为业务单据，业务单据单边匹配后暂不支持取消匹配，请务必谨慎操作。如确认无误点击确定，如返回检查点击取消。", "ManualMatchPlugin_40", "fi-cas-formplugin"),
                        MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("singlematchconfirm"));
            }
            else{
                this.getView().invokeOperation("singlematch");
            }
        }
    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String id = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult res = messageBoxClosedEvent.getResult();
        // Only an explicit Yes runs the single match; Cancel does nothing.
        if("singlematchconfirm".equals(id) && MessageBoxResult.Yes.equals(res)){
            this.getView().invokeOperation("singlematch");
        }
        else if(StringUtils.equals("hadNoticeConfirm", id)){
            successCallBackRefresh("list_bei_transdetail_cas");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            // Each match helper returns true when the operation must be cancelled.
            case "routinematch": {
                boolean cancel = this.routineMatch(operate);
                args.setCancel(cancel);
                break;
            }
            case "reversematch": {
                boolean cancel = this.reverseMatch(operate);
                args.setCancel(cancel);
                break;
            }
            case "differmatch": {
                boolean cancel = this.differMatch(operate);
                args.setCancel(cancel);
                break;
            }
            case "singlematch": {
                boolean cancel = this.singleMatch(operate);
                args.setCancel(cancel);
                break;
            }
            case "refresh": {
                // beforeQueryAndRefresh runs whether or not the refresh was cancelled by a
                // validation error.
                String errorMsg = this.validateFilterField();
                if(StringUtils.isNotEmpty(errorMsg)){
                    args.setCancel(true);
                }
                this.beforeQueryAndRefresh();
                break;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "routinematch":
            case "reversematch":
            case "differmatch":
            case "singlematch":{
                OperationResult opResult = args.getOperationResult();
                // When the operation names lists to refresh, they are refreshed and its message
                // stays shown; the break skips hiding the message.
                if (operate.getOption().containsVariable("refreshBizList")) {
                    String refreshBizListStr = operate.getOption().getVariableValue("refreshBizList");
                    List<String> bizListArr = JSON.parseArray(refreshBizListStr,String.class);
                    this.successCallBackRefresh(bizListArr.toArray(new String[0]));
                    break;
                }
                // Without a refresh list the operation result message is hidden.
                opResult.setShowMessage(false);
                break;
            }
            case "automatch": {
                this.matchEnter();
                break;
            }
            case "matchrulesetting": {
                ListShowParameter showPara = new ListShowParameter();
                showPara.setBillFormId("cas_smartmatch");
                showPara.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(showPara);
                break;
            }
            case "refresh": {
                this.afterQueryAndRefresh();
                break;
            }
        }
    }

    /**
     * 自动匹配入口
     */
    private void matchEnter() {
        // Automatic matching starts from the selected transaction details only.
        BillList billList = this.getControl("list_bei_transdetail_cas");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的交易明细数据。", "ManualMatchPlugin_26", "fi-cas-formplugin"));
            return;
        }
        //交易明细方向，请选择方向一致的交易明细，存在不一致及提示
        Object[] selectedPks = selectedRows.getPrimaryKeyValues();
        DynamicObjectCollection transDetails = QueryServiceHelper.query("bei_intelrec", "id,billno,currency,claimnoticebillno,creditamount,debitamount",
                new QFilter[]{new QFilter("id", "in", selectedPks)});
        // Credit is checked before debit: a non-zero credit means receipt "r", a non-zero debit
        // means payment "p", and neither gives "", which also counts as a separate direction.
        Set<String> directionSet = transDetails.stream().map(o -> {
            BigDecimal creditAmount = o.getBigDecimal("creditamount");
            BigDecimal debitAmount = o.getBigDecimal("debitamount");
            if (creditAmount != null && creditAmount.compareTo(BigDecimal.ZERO) != 0) {
                return "r";
            } else if (debitAmount != null && debitAmount.compareTo(BigDecimal.ZERO) != 0) {
                return "p";
            }
            return "";
        }).collect(Collectors.toSet());
        if (directionSet.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请保证所选交易明细方向唯一，要么全部是收款流水，要么全部是付款流水。", "ManualMatchPlugin_10", "fi-cas-formplugin"));
            return;
        }
        //剔除已通知认领的交易明细
        if(transDetails.size() > 0){
            // The direction check above still includes rows that are removed here for having a
            // claim notice.
            for (DynamicObject transDetail : transDetails){
                if (StringUtils.isNotEmpty(transDetail.getString("claimnoticebillno"))) {
                    selectedRows.removeIf(row -> row.getPrimaryKeyValue().equals(transDetail.get("id")));
                }
            }
        }
        if (EmptyUtil.isEmpty(selectedRows)) {
            this.getView().showTipNotification(ResManager.loadKDString("选择的所有交易明细都已进行通知认领，请取消通知认领后再执行操作。", "ManualMatchPlugin_27", "fi-cas-formplugin"));
            return;
        }
        //确认执行自动匹配的单据类型，请确认付款/收款流水
        boolean recFlag = "r".equals(directionSet.toArray()[0].toString());
        // The global id tags this run, so the result form opens only matches produced by this
        // call.
        String thisOpnumber = DB.genGlobalLongId() + "";
        List<String> bizTypeList;
        String direction;
        if (recFlag) {
            // Receipts search transup, rec, pay and exchange bills; payments also search
            // transhandle and agentpay bills.
            bizTypeList = Arrays.asList("transup", "rec", "pay","exchange");
            direction = "rec";
        } else {
            bizTypeList = Arrays.asList("transdown", "pay", "rec","exchange","transhandle","agentpay");
            direction = "pay";
        }
        //调用自动匹配服务
        boolean isHasMatch = (boolean) DispatchServiceHelper.invokeBizService(
                "tmc", "bei", "AutoMatchHelper", "autoMatchByBizType",
                new Object[]{selectedRows, bizTypeList, thisOpnumber, direction});
        if (!isHasMatch) {
            this.getView().showTipNotification(ResManager.loadKDString("无自动匹配结果。可能是未配置自动匹配规则，或根据规则未匹配到业务单据。", "ManualMatchPlugin_28", "fi-cas-formplugin"));
        } else {
            //根据thisopnumber，对本次生成的自动匹配结果进行打开
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("cas_automatchresult");
            fsp.setCustomParam("thisOpnumber", thisOpnumber);
            // The size passed on is the count after claimed details were removed.
            fsp.setCustomParam("selectedSize", selectedRows.size()+"");
            CloseCallBack callBack = new CloseCallBack(this, "automatch_callback");
            fsp.setCloseCallBack(callBack);
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(fsp);
        }
    }

}
