/*
 * Drives the list of receipt claim notices. It narrows the rows by the selected tab, by per-user
 * "claimme"/"appealme" flags and by a typed amount, and it marks those flags on each loaded page.
 * It also guards or completes list operations such as claim, appeal, trace, merge, cancel merge,
 * forward and reject. The tab key in the page cache is shared state: the tab listener writes it
 * and refreshes the list, and setFilter and beforeCreateListColumns read it. Many operations run
 * in steps: beforeDoOperation checks or cancels, then a confirm box or child form opens, and
 * confirmCallBack or closedCallBack finishes the work by matching the callback id.
 */
package kd.fi.cas.formplugin.recclaim.claimnotice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ClaimMeStatusEnum;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.enums.ClaimTypeEnum;
import kd.fi.cas.enums.MergeStatusEnum;
import kd.fi.cas.formplugin.recclaim.CommonOperationHandler;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.RecClaimHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.result.InvokeResult;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.xnyos.BillTransXnyosCommon;

/**
 * 认领通知单列表插件
 *
 */
public class NoticeListPlugin extends AbstractListPlugin {

    /**
     * Callback id for the cas_detail form opened by cancelMerge. closedCallBack matches it to
     * refresh the list once the form returns a cancelMergeId.
     */
    public static final String COMFIRMCANCELMARGE = "comfirmcancelmarge";

    @Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);
        // The tab listener is registered here so that every later tab switch stores its key and
        // refreshes the list; setFilter and beforeCreateListColumns depend on that stored key.
        tabChange();

    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        Iterator<QFilter> iterator = qFilters.iterator();

        String claimMe="";
        String appealme = "";
        // Replacement id filters are collected here and added only after the loop, because the
        // filter list is being walked and trimmed by the iterator at the same time.
        HashSet<QFilter> qfList = new HashSet<>();
        while (iterator.hasNext()){
            QFilter filter = iterator.next();
            Object value = filter.getValue();
            // A claimme value is either a single value or a bracketed list. A single value yields
            // an id "in" or "not in" filter over the current user's claimed notices. For a list, a
            // filter is added only when it does not hold both "0" and "1"; when both are chosen,
            // the condition is dropped with no replacement.
            if("claimme".equals(filter.getProperty()) && CasHelper.isNotEmpty(value)){
                claimMe = String.valueOf(value);
                if (CasHelper.isNotEmpty(claimMe)) {
                    if (!claimMe.startsWith("[")) {
                        qfList.add(new QFilter("id",
                                ClaimMeStatusEnum.YESCLAIM.getValue().equals(claimMe) ? "in" : "not in",
                                getClaimBills()));
                    } else if (!claimMe.contains("0") || !claimMe.contains("1")) {
                        qfList.add(new QFilter("id",
                                claimMe.contains(ClaimMeStatusEnum.YESCLAIM.getValue()) ? "in" : "not in",
                                getClaimBills()));
                    }
                }
                // The original claimme condition is always dropped, whether or not an id filter
                // replaced it, so the query never uses it directly.
                iterator.remove();
            }else if("appealme".equals(filter.getProperty()) && CasHelper.isNotEmpty(value)){
                appealme = String.valueOf(value);
                if (CasHelper.isNotEmpty(appealme)) {
                    if (!appealme.startsWith("[")) {
                        qfList.add(new QFilter("id", ClaimMeStatusEnum.YESCLAIM.getValue().equals(appealme) ? "in"
                                : "not in", getAppealBills()));
                    } else if (!appealme.contains("0") || !appealme.contains("1")) {
                        qfList.add(new QFilter("id",
                                appealme.contains(ClaimMeStatusEnum.YESCLAIM.getValue()) ? "in" : "not in",
                                getAppealBills()));
                    }
                }
                iterator.remove();
            }

            //手输金额：去掉连接规则和通配符
            if("1".equals(filter.getProperty()) && CasHelper.isNotEmpty(value)){
                String replaceStr = String.valueOf(value).replace(",joinrule", "");
                String dealStr = replaceStr.replace("%", "");
                filter.__setValue(dealStr);
                //需要根据手输的值进行多条件查询
                String[] split = String.valueOf(value).split("#");
                String amountText = split[1];
                //对0处理后查询
                if(amountText.contains(".") && amountText.endsWith("0")){
                    while ( amountText.endsWith("0")){
                        amountText = amountText.substring(0,amountText.length()-1);
                    }
                    if(amountText.endsWith(".")){
                        amountText = amountText.substring(0,amountText.length()-1);
                    }
                }
                if(CasHelper.isNum(amountText)){
                    filter.or(new QFilter("reamount","=",new BigDecimal(amountText)));
                }
            }
        }
        if(qfList.size() > 0){
            e.getQFilters().addAll(qfList);
        }
        // The access filter from RecClaimHelper is appended after the quick-filter rewrite, so it
        // applies whatever the user typed.
        QFilter authorityQfilter = RecClaimHelper.getAuthorityQfilter();
        e.getQFilters().add(authorityQfilter);

        // 根据状态进行过滤
        String tabKey = this.getPageCache().get("tabKey");
        String[] queryStatus = null;
        // The "canappeal" tab shows notices in the SURE, APPEAL, CHANGE and REJECT states. Any
        // other key, including no key before the first tab switch, shows WAIT, PART and CLAIMED.
        if("canappeal".equals(tabKey)){
            queryStatus = new String[] {ClaimStatusEnum.SURE.getValue(),
                    ClaimStatusEnum.APPEAL.getValue(),ClaimStatusEnum.CHANGE.getValue(), ClaimStatusEnum.REJECT.getValue()};
        }else{
            queryStatus = new String[] {ClaimStatusEnum.WAIT.getValue(), ClaimStatusEnum.PART.getValue(),
                    ClaimStatusEnum.CLAIMED.getValue()};
        }
        QFilter qFilter = new QFilter("claimstatus", "in", queryStatus);
        e.getQFilters().add(qFilter);
        // Notices in the MARFED merge status are left out on every tab.
        e.getQFilters().add(new QFilter("mergestatus", "!=", MergeStatusEnum.MARFED.getValue()));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The panel "flexpanelap4" is hidden after every data bind.
        this.getView().setVisible(Boolean.FALSE, "flexpanelap4");
        //集成云按钮显示处理
        setGroupButtonVisible();
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        List<IListColumn> columns = args.getListColumns();
        String tabKey = this.getPageCache().get("tabKey");
        // On the "canclaim" tab the appealme column is removed from the list. If several columns
        // carry that key, only the last one found is removed.
        if("canclaim".equals(tabKey)){
            IListColumn removeColumn = null;
            Iterator<IListColumn> iterator = columns.iterator();
            while (iterator.hasNext()){
                IListColumn column = iterator.next();
                String fieldName = column.getListFieldKey();
                if("appealme".equals(fieldName)){
                    removeColumn = column;
                }
            }
            if(removeColumn != null){
                columns.remove(removeColumn);
                args.setListColumns(columns);
            }
        }
    }

    private void tabChange() {
        Tab tab = this.getControl("tabap");
        // Each tab switch stores the tab key in the page cache and then runs "refresh", so the new
        // key reaches setFilter on the reload.
        tab.addTabSelectListener(tabSelectEvent -> {
            this.getPageCache().put("tabKey",tabSelectEvent.getTabKey());
            this.getView().invokeOperation("refresh");
        });
    }

    /**
     *
     * @Description : 查询当前用户创建的认领单所对应的通知单id
     * @return Set<Long>
     */
    public Set<Long> getClaimBills() {
        // Collects the notice ids that the current user has a submitted or audited claim, change
        // or adjust bill against, read from each bill's sourceid. Bills with an empty sourceid are
        // skipped. setFilter uses this set for the claimme id filter.
        Set<Long> claimBillIds = new HashSet<>();
        // 仅限认领、调整认领、变更认领
        QFilter claimtype = new QFilter("claimtype", "in", new String[] { ClaimTypeEnum.CLAIM.getValue(),
                ClaimTypeEnum.CHANGE.getValue(), ClaimTypeEnum.ADJUST.getValue()});
        QFilter billstatus = new QFilter("billstatus", "in",
                new String[] { BillStatusEnum.SUBMIT.getValue(), BillStatusEnum.AUDIT.getValue() });
        DynamicObjectCollection claimBills = QueryServiceHelper.query("cas_claimbill", "id,sourceid",
                new QFilter[] {
                        new QFilter("creator", "=", Long.valueOf(RequestContext.get().getUserId())), billstatus, claimtype });
        for (DynamicObject claimBill : claimBills) {
            String sourceid = claimBill.getString("sourceid");
            if (CasHelper.isNotEmpty(sourceid)) {
                claimBillIds.add(Long.valueOf(sourceid));
            }
        }
        return claimBillIds;
    }

    /**
     *
     * @Description : 查询当前用户创建的申诉单所对应的通知单id
     * @return Set<Long>
     */
    public Set<Long> getAppealBills() {
        // Same as getClaimBills, but only for appeal bills. setFilter uses this set for the
        // appealme id filter.
        Set<Long> claimBillIds = new HashSet<>();
        // 仅限申诉
        QFilter claimtype = new QFilter("claimtype", "=", ClaimTypeEnum.APPEAL.getValue());
        QFilter billstatus = new QFilter("billstatus", "in",
                new String[] { BillStatusEnum.SUBMIT.getValue(), BillStatusEnum.AUDIT.getValue() });
        DynamicObject[] claimBills = BusinessDataServiceHelper.load("cas_claimbill", "id,sourceid",
                new QFilter[] {
                        new QFilter("creator", "=", Long.valueOf(RequestContext.get().getUserId())), billstatus, claimtype });
        for (DynamicObject claimBill : claimBills) {
            String sourceid = claimBill.getString("sourceid");
            if (CasHelper.isNotEmpty(sourceid)) {
                claimBillIds.add(Long.valueOf(sourceid));
            }
        }
        return claimBillIds;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Checks the selection per operation and cancels the operation when a check fails, showing
        // a tip or opening a related bill. The row count comes from the selected primary keys.
        FormOperate operate = (FormOperate) args.getSource();
        // 操作标识
        String operateKey = operate.getOperateKey();
        // 列表选中行
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        int rowLen = listSelectedData.getPrimaryKeyValues().length;
        switch (operateKey){
            // Tracing needs exactly one selected notice.
            case "trackdown":
                if(rowLen != 1){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。",
                            "NoticeListPlugin_0", "fi-cas-formplugin", new Object[] {}));
                    args.setCancel(true);
                    return;
                }
                break;
            // Batch claim allows at most 100 rows. With exactly one row, beforeClaim is checked
            // here; with 2 to 100 rows the operation goes on, and afterDoOperation opens the batch
            // claim form.
            case "claimbefore":
                if(rowLen > 100){
                    this.getView().showTipNotification(ResManager.loadKDString("不支持超过100条数据批量认领，请重新选择数据。",
                            "NoticeListPlugin_26_1", "fi-cas-formplugin", new Object[] {}));
                    args.setCancel(true);
                    return;
                }
                if(rowLen == 1) {
                    Object announceBillPk = listSelectedData.getPrimaryKeyValues()[0];
                    InvokeResult ret = CommonOperationHandler.beforeClaim(announceBillPk);
                    if (!ret.isSuccess()) {
                        // When beforeClaim returns a recentDateId, that claim bill is opened in a
                        // new tab with the message as "showTips", and the operation is cancelled
                        // instead of only showing a tip.
                        if (ret.get("recentDateId")!=null){
                            //打开最近的认领单
                            BillShowParameter showParameter = new BillShowParameter();
                            showParameter.setFormId("cas_claimbill");
                            showParameter.setPkId(ret.get("recentDateId"));
                            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                            showParameter.setCustomParam("showTips",ret.getMsg());
                            this.getView().showForm(showParameter);
                            args.setCancel(true);
                            break;
                        }
                        this.getView().showTipNotification(ret.getMsg());
                        args.setCancel(true);
                        return;
                    }
                }
                break;
            case "mytrackdown":
                mytrackdown(args, listSelectedData, rowLen);
                break;
            // Appeal works on one notice only. The option variable "cancelVerify" (default "0")
            // decides whether beforeAppeal is checked; confirmCallBack sets it to "1" when it
            // reruns the appeal after the user confirms.
            case "appeal":
                if(rowLen != 1){
                    this.getView().showTipNotification(ResManager.loadKDString("不支持批量申诉，请重新选择数据。",
                            "NoticeListPlugin_3", "fi-cas-formplugin", new Object[] {}));
                    args.setCancel(true);
                    return;
                }
                Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
                OperateOption option = operate.getOption();
                String cancelVerify = option.getVariableValue("cancelVerify", "0");
                DynamicObjectCollection claimNotice = QueryServiceHelper.query("cas_claimcenterbill","id,partconfirmflag",new QFilter[] {new QFilter("id","=",primaryKeyValues[0])});
                if(EmptyUtil.isNoEmpty(claimNotice)){
                	 // The notice's partconfirmflag is passed on to the operation as the "appeal"
                	 // option variable, "1" when set and "0" otherwise.
                	 option.setVariableValue("appeal" , claimNotice.get(0).getBoolean("partconfirmflag") ? "1" : "0");
                }
                if(StringUtils.equals(cancelVerify,"0")) {
                    InvokeResult ret = CommonOperationHandler.beforeAppeal(primaryKeyValues[0]);
                    if (!ret.isSuccess()) {
                        if (ret.get("recentDateId")!=null){
                            //打开最近的认领单
                            BillShowParameter showParameter = new BillShowParameter();
                            showParameter.setFormId("cas_claimbill");
                            showParameter.setPkId(ret.get("recentDateId"));
                            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                            showParameter.setCustomParam("showTips",ret.getMsg());
                            this.getView().showForm(showParameter);
                            args.setCancel(true);
                            break;
                        }
                        // When beforeAppeal asks for confirmation, the returned confirmId becomes
                        // the callback id of an OK/Cancel box, and the operation is cancelled
                        // until confirmCallBack handles the answer.
                        if(ret.get("confirmId")!=null) {
                            String confirmActionId = (String) ret.get("confirmId");
                            this.getView().showConfirm(ret.getMsg(),
                                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(confirmActionId, this));
                            args.setCancel(true);
                            return;
                        }
                        this.getView().showTipNotification(ret.getMsg());
                        args.setCancel(true);
                        return;
                    }
                }
                break;
            case "cancelmerge":
                // Cancel merge opens a confirm form through cancelMerge; this case does not cancel
                // the operation.
                cancelMerge();
                break;
            case "mergeclaim":
                // Merge claim is done entirely here: the first pass checks payer uniqueness and
                // skips the date confirmation, and the operation itself is always cancelled.
                mergeClaimAnnounceBill(true,true);
                args.setCancel(true);
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent){
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult res = messageBoxClosedEvent.getResult();
        // "comfirmpayer" follows a payer warning from validateAllowPayer. A Yes answer merges
        // again without the payer check, while keeping the first-pass value of true for the
        // date-confirm flag.
        if (callBackId.equals("comfirmpayer")){
            if(res == MessageBoxResult.Yes){
                mergeClaimAnnounceBill(true,false);
            }
        }else if (callBackId.equals("comfirmdate")){
            if(messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                //用户确认后进行合并认领
                mergeClaimAnnounceBill(false,false);
            }
        }else if (callBackId.equals("unChangeRecBill")){
            // On Yes the appeal runs again with cancelVerify "1", so the beforeAppeal check that
            // raised this box is skipped.
            if(res == MessageBoxResult.Yes){
                OperateOption option = OperateOption.create();
                option.setVariableValue("cancelVerify","1");
                this.getView().invokeOperation("appeal", option);
            }
        }
    }

    /**
     * Merges the selected notices through CommonOperationHandler. isNotComfirm is passed to the
     * handler, and allowPayerNotSame decides whether validateAllowPayer runs first. The method may
     * stop at a confirm box whose callback calls it again with different flags.
     */
    private void mergeClaimAnnounceBill(boolean isNotComfirm,boolean allowPayerNotSame){
        // 合并认领
        IListView listview = (IListView) this.getView();
        // 列表所有选中行
        ListSelectedRowCollection recClaimBillCollection = listview.getSelectedRows();
        // At least two notices must be selected for a merge; with zero or one selected, an error
        // is shown and nothing happens.
        if (recClaimBillCollection.size() <= 1) {
            this.getView().showErrorNotification(ResManager.loadKDString("选中1张以上的通知单才能进行合并",
                    "NoticeListPlugin_15", "fi-cas-formplugin", new Object[] {}));
            return;
        }
        int count = 0;
        Object[] ids = new Object[recClaimBillCollection.size()];
        for (ListSelectedRow listSelectedRow : recClaimBillCollection) {
            ids[count++] = listSelectedRow.getPrimaryKeyValue();
        }
        // When validateAllowPayer has shown its confirm box, the merge stops here and resumes from
        // the "comfirmpayer" callback.
        if(allowPayerNotSame && validateAllowPayer( ids)){
            return;
        }
        InvokeResult ret = CommonOperationHandler.mergeClaimAnnounceBill(ids,isNotComfirm);
        if (!ret.isSuccess()) {
            // A "needUserConfirm" entry turns the failure into an OK/Cancel question with callback
            // id "comfirmdate". Any other failure only shows its message.
            if(ret.get("needUserConfirm")!=null) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("comfirmdate",
                        this);
                this.getView().showConfirm(ret.getMsg(), MessageBoxOptions.OKCancel,
                        ConfirmTypes.Default, confirmCallBacks);
            }else{
                this.getView().showErrorNotification(ret.getMsg());
            }
        } else {
            String generateNumber = (String) ret.get("generateNumber");
            Long pkId = (Long) ret.get("pkId");
            afterMerge(generateNumber, pkId);
        }
    }

    /**
     * 收款合并认领时，若系统参数允许对方不唯一且选中单据的对方账户不唯一，弹出确认框
     * @param ids 选中的通知单id
     * @return 已弹出确认框时返回true
     */
    private boolean validateAllowPayer(Object[] ids){
        // Shows the payer warning only when every selected notice shares one org and one business
        // type, that type is "rec", the org's "payernotcliam" parameter is on, and the notices
        // carry more than one oppUnit. For example, three "rec" notices of one org with oppUnit A,
        // A and B form two groups, so a confirm naming 3 notices is shown and true is returned.
        DynamicObject[] recClaimBill = BusinessDataServiceHelper.load(ids,
                EntityMetadataCache.getDataEntityType("cas_claimcenterbill"));
        // 根据组织和业务类型分组
        Map<String, List<DynamicObject>> groupByOrg = Arrays.stream(recClaimBill)
                .collect(Collectors.groupingBy(recDy -> recDy.getLong("org.id") + "|" + recDy.getString("businesstype")));
        // 组织和业务类型都相同
        if(groupByOrg != null && groupByOrg.size() == 1) {
            Set<String> orgBusinesstypeS = groupByOrg.keySet();
            String orgBusinesstype = orgBusinesstypeS.iterator().next();
            // The "|" must be escaped because split takes a regular expression. Index 0 is the org
            // id and index 1 is the business type.
            String[] orgBusinesstypeStr = orgBusinesstype.split("\\|");
            if(StringUtils.equals(orgBusinesstypeStr[1], "rec")){
                // 收款合并认领
                boolean payerNotUnique = false;
                if (EmptyUtil.isNoEmpty(orgBusinesstypeStr[0])) {

                    payerNotUnique = SystemParameterHelper.getParameterBoolean(Long.parseLong(orgBusinesstypeStr[0]), "payernotcliam");
                }
                // 是否开启系统参数允许对方不唯一
                if(payerNotUnique) {
                    Map<String, List<DynamicObject>> groupByOppUnit = Arrays.stream(recClaimBill)
                            .collect(Collectors.groupingBy(recDy -> recDy.getString("oppUnit")));
                    if(groupByOppUnit != null && groupByOppUnit.size() >1){
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("comfirmpayer",
                                this);
                        this.getView().showConfirm(String.format(
                                ResManager.loadKDString("选中的%s条认领通知单的对方账户不唯一，请确认是否应该合并为同一张认领处理单，合并后只会生成一张收/付款单。",
                                "NoticeListPlugin_27", "fi-cas-formplugin", new Object[] {}),recClaimBill.length), MessageBoxOptions.OKCancel,
                                ConfirmTypes.Default, confirmCallBacks);
                        return true;
                    }
                }
            }
        }
        // Returning false lets mergeClaimAnnounceBill go straight on to the merge.
        return false;
    }

    private void afterMerge(String generateNumber, Long pkId) {
        // The list is refreshed before the merged notice opens in a new tab. The generated bill
        // number is passed in the "showMessage" parameter and a "mergeSuccessFlag" is set.
        this.getView().invokeOperation("refresh");
        // 跳转到认领通知单
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("cas_claimannounce");
        showParameter.setPkId(pkId);
        showParameter.setCustomParam("mergeSuccessFlag", "success");
        showParameter.setCustomParam("showMessage", String
                .format(ResManager.loadKDString("操作成功，已生成编号为%s的认领通知单。", "NoticeListPlugin_21", "fi-cas-formplugin", new Object[] {}),
                        generateNumber));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    private void cancelMerge() {
        // 取消合并
        IListView listview = (IListView) this.getView();
        // 列表所有选中行
        ListSelectedRowCollection recClaimBillCollection = listview.getSelectedRows();
        // Exactly one notice must be selected to cancel a merge.
        if (recClaimBillCollection.size() != 1) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择一条数据。", "NoticeListPlugin_0", "fi-cas-formplugin", new Object[] {}));
            return;
        }
        Object primaryKeyValue = recClaimBillCollection.get(0).getPrimaryKeyValue();
        InvokeResult ret = CommonOperationHandler.beforeCancleMerge(primaryKeyValue);
        if (!ret.isSuccess()) {
            this.getView().showTipNotification(ret.getMsg());
        } else {
            // On success the handler returns the notice itself. Its unclaimamount and businesstype
            // are passed with the selected id to the modal cas_detail form, whose close is handled
            // under COMFIRMCANCELMARGE.
            DynamicObject claimCenterBill = (DynamicObject)ret.get("claimCenterBill");
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("cas_detail");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, COMFIRMCANCELMARGE));
            showParameter.getShowParameter().setCustomParam("selectId", primaryKeyValue);
            showParameter.getShowParameter().setCustomParam("unclaimamount",claimCenterBill.getBigDecimal("unclaimamount"));
            showParameter.getShowParameter().setCustomParam("businesstype",claimCenterBill.getString("businesstype"));
            this.getView().showForm(showParameter);
        }
    }

    private void mytrackdown(BeforeDoOperationEventArgs args, ListSelectedRowCollection listSelectedData, int rowLen) {
        // Looks up the current user's claim, appeal, adjust and change bills for the one selected
        // notice by matching claimno to the notice's billno. Bill status is not filtered here.
        if(rowLen != 1){
            this.getView().showTipNotification(ResManager.loadKDString("请选择单条数据联查。",
                    "NoticeListPlugin_0_1", "fi-cas-formplugin", new Object[] {}));
            args.setCancel(true);
            return;
        }
        Object primaryKeyValue = listSelectedData.get(0).getPrimaryKeyValue();
        DynamicObject claimNoticeBill = BusinessDataServiceHelper.loadSingle(primaryKeyValue,
                "cas_claimcenterbill");
        QFilter qFilter = new QFilter("claimno", "=", claimNoticeBill.getString("billno"));
        QFilter creator = new QFilter("creator", "=", Long.valueOf(RequestContext.get().getUserId()));
        QFilter claimtype = new QFilter("claimtype", "in", new String[] { ClaimTypeEnum.CLAIM.getValue(),
                ClaimTypeEnum.APPEAL.getValue(), ClaimTypeEnum.ADJUST.getValue(), ClaimTypeEnum.CHANGE.getValue() });
        DynamicObject[] ids = BusinessDataServiceHelper.load("cas_claimbill", "id",
                new QFilter[] {creator, qFilter , claimtype});
        // No match shows a tip. One match opens that bill directly. Several matches open the claim
        // bill list filtered to their ids.
        if(ids.length < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("未找到相应的认领单。请检查数据是否被删除，或您是否有认领数据。",
                    "NoticeListPlugin_4", "fi-cas-formplugin", new Object[] {}));
            return;
        }else if(ids.length == 1 ) {
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("cas_claimbill");
            showParameter.setPkId(ids[0].getPkValue());
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        } else {
            //联查列表
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("cas_claimbill");
            List<QFilter> qFilters = new ArrayList();
            Set<Object> pks = new HashSet(ids.length);
            for(DynamicObject targetBill : ids){
                pks.add(targetBill.getPkValue());
            }
            qFilters.add(new QFilter("id", "in",pks.toArray()));
            showParameter.getListFilterParameter().setQFilters(qFilters);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt){
        super.itemClick(evt);
        String operateKey  = evt.getItemKey();
        BillList list = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        Object[] selectids = selectedRows.getPrimaryKeyValues();
        // Forwarding with nothing selected does nothing here; the forward operation's success is
        // handled in afterDoOperation.
        if("transpond".equals(operateKey) && EmptyUtil.isEmpty(selectids)){
            return;
        }
        if(StringUtils.equals(operateKey, "grouplist")){
            // "grouplist" is the button setGroupButtonVisible shows to non-main tenants; it opens
            // the shared main list for the notice form.
            BillTransXnyosCommon.showMainListXnyos(getView(),"cas_claimannounce", "cas_claim");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        OperationResult result = e.getOperationResult();
        // A successful forward opens the user picker; its result is handled under "usercard_add"
        // in closedCallBack.
        if (StringUtils.equals(operateKey, "transpond") && result.isSuccess()) {
            userCardAdd();
        }else if (StringUtils.equals(operateKey, "claimbefore") && result.isSuccess()) {
            int count = result.getBillCount();
            List<Object> successPkIds = result.getSuccessPkIds();
            // With one notice, beforeClaim runs again on the pk that succeeded. A failure without
            // recentDateId stops with a tip. With recentDateId the latest claim bill is opened,
            // and execution still goes on to invoke "claim".
            if (count == 1) {
                Object announceBillPk = successPkIds.get(0);
                InvokeResult ret = CommonOperationHandler.beforeClaim(announceBillPk);
                if (!ret.isSuccess()) {
                    if (ret.get("recentDateId")==null){
                        this.getView().showTipNotification(ret.getMsg());
                        return;
                    }else{
                        //打开最近的认领单
                        BillShowParameter showParameter = new BillShowParameter();
                        showParameter.setFormId("cas_claimbill");
                        showParameter.setPkId(ret.get("recentDateId"));
                        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        showParameter.setCustomParam("showTips",ret.getMsg());
                        this.getView().showForm(showParameter);
                    }
                }
                this.getView().invokeOperation("claim");
            }else {
                // With several notices, a batch form is opened with all successful pks as
                // "claimannounceid". The pay variant is chosen only when the first successful
                // notice has business type "pay". The form id doubles as the close callback id.
                String formId = "cas_batchclaim";

                DynamicObject[] payNotices = BusinessDataServiceHelper.load("cas_claimcenterbill",
                        "id,businesstype",
                        new QFilter[] {new QFilter("id", "=", successPkIds.get(0)), new QFilter("businesstype","=","pay")});
                if (null != payNotices && payNotices.length > 0) {
                    formId = "cas_batchpayclaim";
                }
                FormShowParameter showParameter = new FormShowParameter();
                Map<String,Object> paramMap = new HashMap<>(10);
                paramMap.put("claimannounceid", successPkIds);
                showParameter.setFormId(formId);
                showParameter.setAppId("cas");
                showParameter.setCustomParams(paramMap);

                showParameter.setStatus(OperationStatus.EDIT);
                showParameter.setCloseCallBack(new CloseCallBack(this, formId));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(showParameter);
            }
        }else if (StringUtils.equals(operateKey, "reject") && result.isSuccess()) {
            // A successful reject asks for an opinion in a modal form; the "notesigninreject"
            // callback then writes the rejection.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setAppId("cas");
            showParameter.setFormId("cas_noticeclaim_reject");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, "notesigninreject"));
            this.getView().showForm(showParameter);
        }
    }

    private void userCardAdd() {
        // Opens a modal multi-select user list (960 by 580, org isolated, with quick filter). The
        // picked rows return to closedCallBack under "usercard_add".
        ListShowParameter para = new ListShowParameter();
        para.setHasRight(true);
        para.setLookUp(true);
        para.setBillFormId("bos_user");
        para.setFormId("bos_listf7");
        StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        para.getOpenStyle().setInlineStyleCss(css);
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setMultiSelect(true);
        para.setShowUsed(true);
        para.setShowTitle(false);
        para.setStatus(OperationStatus.ADDNEW);
        para.setShowQuickFilter(true);
        para.setIsolationOrg(true);
        para.setCloseCallBack(new CloseCallBack(this, "usercard_add"));
        this.getView().showForm(para);

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e){
        super.closedCallBack(e);
        // A close with no return data only refreshes after a batch claim form; for every other
        // callback id it does nothing.
        if(e.getReturnData() == null) {
            if(e.getActionId().equals("cas_batchclaim") || e.getActionId().equals("cas_batchpayclaim")) {
                this.getView().invokeOperation("refresh");
            }
            return;
        }
        switch (e.getActionId()){
            case "usercard_add": {
                ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();

                // Picked users are keyed by primary key with their names. A repeated key keeps the
                // later name.
                Map<Object, String> userIdNames = new HashMap<>();
                if (!EmptyUtil.isEmpty(returnData)) {
                    userIdNames = returnData.stream()
                            .collect(Collectors.toMap(ListSelectedRow::getPrimaryKeyValue, ListSelectedRow::getName, (e1, e2) -> e2));
                }
                BillList list = this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = list.getSelectedRows();
                Object[] selectids = selectedRows.getPrimaryKeyValues();
                DynamicObject[] notices = new DynamicObject[selectids.length];
                Object noticeid = null;
                DynamicObject notice = null;
                EntryProp prop = null;
                DynamicObjectType dt = null;
                Set<Long> haveUserId = null;
                StringBuilder claimusers = new StringBuilder();
                // 需要推送移动消息的
                Map<Object, Map<String, List<Object>>> claimTypeMap = new HashMap<>(1);
                Map<String, List<Object>> typeValue = null;
                List<Object> userList = null;
                // Each selected notice is loaded, and every picked user not yet in its
                // entryentity1 rows with claimtype "1" gets a new row and has its name appended to
                // claimusers with a comma. The ids of those newly added users are recorded per
                // notice for the message. The selection is read again at callback time, so it must
                // still match the forwarded notices.
                for (int i = 0; i < selectids.length; i++) {
                    userList = new ArrayList<>();
                    typeValue = new HashMap<>();
                    claimusers.setLength(0);
                    noticeid = selectids[i];
                    notice = BusinessDataServiceHelper.loadSingle(noticeid, "cas_claimcenterbill");
                    claimusers.append(notice.getString("claimusers"));
                    haveUserId = notice.getDynamicObjectCollection("entryentity1").stream()
                            .filter(dy -> StringUtils.equals("1", dy.getString("claimtype")))
                            .map(dy -> dy.getLong("claimtypeid")).collect(Collectors.toCollection(HashSet::new));
                    prop = (EntryProp) EntityMetadataCache.getDataEntityType(notice.getDataEntityType().getName())
                            .findProperty("entryentity1");
                    dt = prop.getDynamicCollectionItemPropertyType();
                    for (Map.Entry<Object, String> userIdName : userIdNames.entrySet()) {
                        if (!haveUserId.contains(userIdName.getKey())) {
                            // 用户不在分录中时添加到分录
                            DynamicObject entryObject = new DynamicObject(dt);
                            entryObject.set("claimtype", 1);
                            entryObject.set("claimtypeid", userIdName.getKey());
                            userList.add(userIdName.getKey());
                            notice.getDynamicObjectCollection("entryentity1").add(entryObject);
                            if (claimusers.length() != 0) {
                                claimusers.append(',');
                            }
                            claimusers.append(userIdName.getValue());
                        }
                    }
                    typeValue.put("userids", userList);
                    claimTypeMap.put(noticeid, typeValue);
                    // claimusers is cut to its first 1024 characters before saving. A longer list
                    // loses its tail names, but the entry rows still hold every user.
                    notice.set("claimusers", claimusers.toString().length() > 1024 ? claimusers.toString().substring(0, 1024) : claimusers.toString());
                    notices[i] = notice;
                }
                // Saving happens once for all notices, before messages go out, so recipients open
                // notices that already list them. The map passed on has the shape noticeId →
                // {"userids": new user ids}, so users who were already present get no new message.
                SaveServiceHelper.save(notices);
                RecClaimHelper.sendClaimNoticeMessage(claimTypeMap, "notice");
                this.getView().invokeOperation("refresh");
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("操作成功", "NoticeListPlugin_8", "fi-cas-formplugin", new Object[]{}));
                break;
            }
            case COMFIRMCANCELMARGE:
                HashMap cancelMergeResult = (HashMap)e.getReturnData();
                // A refresh and success tip follow only when the cas_detail form returned a
                // non-empty cancelMergeId.
                if(CasHelper.isNotEmpty(cancelMergeResult) && CasHelper.isNotEmpty(cancelMergeResult.get("cancelMergeId"))){
                    this.getView().invokeOperation("refresh");
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("操作成功", "NoticeListPlugin_8", "fi-cas-formplugin", new Object[]{}));
                }
                break;
            case "notesigninreject": {
                // The rejection opinion typed in the modal is read from the returned map under
                // "rejectOpinion".
                Map<String, Object> popWindowInfo = (Map<String, Object>) e.getReturnData();
                String rejectOpinion = (String)popWindowInfo.get("rejectOpinion");
                // 获取列表选中行
                IListView listView = (IListView) this.getView();
                ListSelectedRowCollection selectedRows = listView.getSelectedRows();
                // 获取认领通知单的id
                Object[] selectIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
                // 根据id获取认领通知单
                DynamicObject[] selectDys = BusinessDataServiceHelper.load(selectIds,
                        EntityMetadataCache.getDataEntityType("cas_claimannounce"));
                // 获取来源电子签收处理单id
                Object[] eleDraftIds = Arrays.stream(selectDys).map(o -> o.getLong("sourceid")).toArray();
                // 设置拒绝状态
                for(DynamicObject selectDy : selectDys){
                    // Every selected notice is set to claim status "6" and saved before its source
                    // electronic sign record is changed.
                    selectDy.set("claimstatus", "6");
                }
                SaveServiceHelper.save(selectDys);
                // 来源单id不为空
                if(eleDraftIds.length > 0){
                    DynamicObject[] eleDraftDys = BusinessDataServiceHelper.load(eleDraftIds,
                            EntityMetadataCache.getDataEntityType("cdm_electronic_sign_deal"));
                    for(DynamicObject eleDraftDy : eleDraftDys){
                        eleDraftDy.set("signopinion", "reject");
                        eleDraftDy.set("remark", rejectOpinion);
                        eleDraftDy.set("username", RequestContext.get().getUserName());
                    }
                    SaveServiceHelper.save(eleDraftDys);

                    // 提示操作成功
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("操作成功", "NoticeListPlugin_8", "fi-cas-formplugin", new Object[]{}));
                }
                break;
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);

        // The custom provider is installed so each loaded page gets its claimme and appealme flags
        // set for the current user.
        args.setListDataProvider(new GetListDataProvider());
    }

    static class GetListDataProvider extends ListDataProvider {

        /**
         * 列表获取数据方法，标记当前用户已认领或已申诉的通知单
         */
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // Loads the page normally and then marks it. Each row whose billno matches a submitted
            // or audited claim, change, adjust or appeal bill created by the current user gets
            // appealme set for appeal bills and claimme for the other types.
            DynamicObjectCollection rows = super.getData(start, limit);
            String userId = RequestContext.get().getUserId();

            ArrayList<String> ids = new ArrayList<>(rows.size());
            for (DynamicObject row : rows) {

                // 通知单
                if (!row.containsProperty("billno")) {
                    return rows;
                }
                ids.add(row.getString("billno"));
            }
            QFilter claimno = new QFilter("claimno", "in", ids.toArray());
            QFilter creator = new QFilter("creator", "=", Long.valueOf(userId));
            QFilter billStatus = new QFilter("billStatus", "in", new String[]{BillStatusEnum.SUBMIT.getValue(), BillStatusEnum.AUDIT.getValue()});
            QFilter qFilter = new QFilter("claimtype", "in", new String[]{
                    ClaimTypeEnum.CLAIM.getValue(),
                    ClaimTypeEnum.CHANGE.getValue(),
                    ClaimTypeEnum.ADJUST.getValue(),
                    ClaimTypeEnum.APPEAL.getValue()});
            DynamicObjectCollection cas_claimbills = QueryServiceHelper.query("cas_claimbill", "id,claimno,claimtype", new QFilter[]{claimno, creator, billStatus, qFilter});
            // Each row is compared with every bill found, so a notice with both an appeal and a
            // claim by this user gets both flags. The flag is set only when the row's type has
            // that property.
            for (DynamicObject row : rows) {
                String billno = row.getString("billno");
                for (DynamicObject cas_claimbill : cas_claimbills) {
                    String noticeNo = cas_claimbill.getString("claimno");
                    if(billno.equals(noticeNo)){
                        String claimtype = (String) cas_claimbill.get("claimtype");
                        String claimname = ClaimTypeEnum.APPEAL.getValue().equals(claimtype)?"appealme":"claimme";
                        DynamicProperty dynamicProperty = row.getDynamicObjectType().getProperty(claimname);
                        if(dynamicProperty!=null){
                            row.set(claimname,true);
                        }
                    }
                }
            }
            return rows;
        }

    }
    private void setGroupButtonVisible(){
        //判断是否开启集成云环境，并且当前环境为多租户模式
        CtsyTenant login_tenant = BillTransXnyosCommon.getLoginTenant();
        boolean isMultiTenant = BillTransXnyosCommon.isMultiTenant(login_tenant);
        if(isMultiTenant) {
            boolean isMainTenant = BillTransXnyosCommon.isMainTenant(login_tenant);
            this.getView().setVisible(isMainTenant, "claim", "transpond", "baritemap3", "merge", "claimbill", "baritemap2", "tblrefresh");
            this.getView().setVisible(!isMainTenant, "grouplist");
        }

    }
}
