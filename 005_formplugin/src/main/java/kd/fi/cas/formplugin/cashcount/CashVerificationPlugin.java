/*
 * Drives the edit form of a cash count bill. It limits the currency and denomination pickers and
 * builds one cash row for each active face value of the chosen currency. It also keeps a summary
 * grid (rows 0 to 8) and the matching header fields in step with the counted cash and the
 * adjustment lines. Edits to account, currency, selected denominations, note counts and adjustment
 * lines pass through propertyChanged into creatCashEntityRow and countMoney. countMoney recomputes
 * book balance, adjusted balance, real cash, surplus or deficit, and the check result. Before
 * binding, the denomination selection is rebuilt from the saved cash rows; after binding, the
 * summary grid is filled from stored header values and then recalculated.
 */
package kd.fi.cas.formplugin.cashcount;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.facade.impl.CasServiceFacadeImpl;
import kd.fi.cas.enums.CashVerificationEnum;
import kd.fi.cas.enums.CashcheckresultEnum;
import kd.fi.cas.formplugin.helper.InitCheckPluginHelper;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.StringUtils;

/**
 * 出纳盘点编辑插件
 */
public class CashVerificationPlugin extends AbstractBillPlugIn{

    /**
     * Shared logger; it is only used to report a missing currency when denominations are picked.
     */
    private static final Log logger = LogFactory.getLog(CashVerificationPlugin.class);
    @Override
    public void registerListener(EventObject e){
        // Both picker filters are attached here, so they run every time the user opens the
        // currency or denomination lookup, not only once at load.
        super.registerListener(e);
        this.initControlCurF7();
        this.initControlDenF7();
    }

    /**
     * description: 过滤币别
     */
    protected void initControlCurF7(){

        // The model is captured once, and the lambda reads the cash account from it lazily, at the
        // moment the lookup opens.
        IDataModel model = getView().getModel();
        BasedataEdit currencyF7= this.getControl("currency");
        currencyF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject cashAccount = (DynamicObject) model.getValue("cashaccount");
            // With no cash account chosen, no filter is set and the lookup shows every currency.
            if (cashAccount == null){
                return;
            }
            // The account's currency field is a multi-select; each element carries the referenced
            // currency id in fbasedataid_id, which becomes the allowed id list.
            DynamicObjectCollection currencyObjCol = (DynamicObjectCollection) cashAccount.get("currency");
            if (currencyObjCol == null){
                return;
            }
            List<Object> currencyIdList = new ArrayList<>();
            for (DynamicObject currencyObj : currencyObjCol){
                currencyIdList.add(currencyObj.get("fbasedataid_id"));
            }
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Example: an account holding two currencies produces "id in (those two ids)", so only
            // those two appear in the lookup.
            QFilter qFilter = new QFilter("id", "in", currencyIdList);
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }


    /**
     * description: 过滤币别面值
     */
    protected void initControlDenF7(){

        IDataModel model = getView().getModel();
        BasedataEdit denSelectF7= this.getControl("denselect");
        denSelectF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // Denominations depend on the header currency; without one the lookup opens
            // unfiltered.
            DynamicObject obj = (DynamicObject) model.getValue("currency");
            if (obj == null){
                return;
            }
            Object currencyId = obj.get("id");
            // Only face-value entries whose usestatus is true come back, so inactive denominations
            // are never offered; if the currency has no face-value record the list is empty and
            // the in-filter matches nothing.
            DynamicObjectCollection entryCurrencyCol = getEntryCurrencyCol(currencyId);
            List<Long> denIdList = new ArrayList<>();
            for (DynamicObject entryCurrency: entryCurrencyCol){
                denIdList.add(entryCurrency.getLong("id"));
            }
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter qFilter = new QFilter("id", "in", denIdList);
            showParameter.getListFilterParameter().setFilter(qFilter);
            // Sorting by conversion ratio descending lists the largest notes first.
            showParameter.getListFilterParameter().setOrderBy("conversionratio desc");
        });
    }

    @Override
    public void afterCreateNewData(EventObject e){

        IDataModel model = getView().getModel();

        // The opening form passes org, currency and cash account as custom parameters; each may be
        // null if the caller did not supply it.
        Object org = this.getView().getFormShowParameter().getCustomParam("org");
        Object currency = this.getView().getFormShowParameter().getCustomParam("currency");
        Object cashAccount = this.getView().getFormShowParameter().getCustomParam("cashaccount");
        model.setValue("org", org);
        model.setValue("currency", currency);
        model.setValue("cashaccount", cashAccount);
        model.setValue("checkdate", new Date());
        // Cash rows are built from the passed currency right after the header is set, so a new
        // bill starts with one row per active denomination.
        creatCashEntityRow(currency, model);

        RequestContext requestContext = RequestContext.get();
        // The cashier defaults to the logged-in user, whose id is parsed as a Long.
        Long currentUserID = Long.valueOf(requestContext.getUserId());
        model.setValue("cashier", currentUserID);

        // Both entries are refreshed so the rebuilt cash rows and the summary grid show on screen.
        this.getView().updateView("cashentity");
        this.getView().updateView("accountentity");

    }

    @Override
    public void beforeBindData(EventObject e){
        super.beforeBindData(e);

        // The denomination multi-select is not rebuilt from the saved bill by itself; it is
        // restored from the denomination ids stored on the cash rows before the form binds.
        getDenomination(this.getModel());
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e){

        super.propertyChanged(e);
        IDataModel model = this.getView().getModel();
        final String key = e.getProperty().getName();
        ChangeData[] valSet = e.getChangeSet();
        // A cleared field (null new value) exits here, so nothing is recalculated when a value is
        // removed.
        if(null == valSet[0].getNewValue()){
            return;
        }

        switch (key){
            case "denselect":
                DynamicObject dynamicObject = (DynamicObject)model.getValue("currency");
                if (dynamicObject == null){
                    logger.error("currency is null.");
                    return;
                }
                // The collection holds one element per chosen denomination; each element's
                // fbasedataid is the face-value entry.
                DynamicObjectCollection denSelectObjCol = (DynamicObjectCollection) model.getValue("denselect");

                // The cash entry is cleared, so the rows end up rebuilt from the selected
                // denominations only, not from every active denomination of the currency.
                model.deleteEntryData("cashentity");
                for (int i = 0;i < denSelectObjCol.size();i++) {
                    DynamicObject obj =(DynamicObject) denSelectObjCol.get(i).get("fbasedataid");
                    // Each new row is made current so that a later note-count change, which reads
                    // the current row index, targets the right row.
                    int rowIdx = model.createNewEntryRow("cashentity");
                    model.setEntryCurrentRowIndex("cashentity", rowIdx);
                    model.setValue("denomination",obj.get("denomination"),rowIdx);
                    model.setValue("conversionratio", obj.get("conversionratio"), rowIdx);
                    // The face-value entry id is stored as a string; getDenomination later parses
                    // it back with Long.valueOf to restore the selection.
                    model.setValue("denominationid", String.valueOf(obj.getPkValue()), rowIdx);
                }
                // Rebuilt rows start without counts, so the totals and the check result are
                // recomputed straight away.
                countMoney(model);
                this.getView().updateView("cashentity");
                break;

            case "cashaccount":
                // Selecting a cash account sets the currency to the account's default, and the
                // cash rows are built from that currency.
                DynamicObject cashAccount = (DynamicObject) valSet[0].getNewValue();
                // A selected account must have a default currency; its id and the account's
                // organisation are copied to the header.
                DynamicObject defaultAccountDyObj = (DynamicObject) cashAccount.get("defaultcurrency");
                Object currency = defaultAccountDyObj.get("id");
                Object orgId = cashAccount.get("org.id");
                model.setValue("currency", currency);
                model.setValue("org", orgId);
                // Any counts already entered are discarded, because creatCashEntityRow clears the
                // cash entry first.
                creatCashEntityRow(currency, model);
                countMoney(model);
                break;

            case "denamount":
                //币别面额张数改变时，计算币别面额；
                BigDecimal newValue = new BigDecimal(String.valueOf(valSet[0].getNewValue()));
                // The note count belongs to the current cash row, which was set when that row was
                // created or focused.
                int selectIndex = model.getEntryCurrentRowIndex("cashentity");
                BigDecimal con = (BigDecimal) model.getValue("conversionratio", selectIndex);
                // Example: 5 notes with a conversion ratio of 100 give a row amount of 500, which
                // then feeds the real-cash total.
                BigDecimal denmoney = newValue.multiply(con);
                model.setValue("denmoney", denmoney, selectIndex);
                countMoney(model);
                break;

            case "currency":
                DynamicObject currencyObj = (DynamicObject) valSet[0].getNewValue();
                // A manual currency change rebuilds the cash rows and the denomination selection
                // from that currency's active face values.
                creatCashEntityRow(currencyObj.getPkValue(),model);
                countMoney(model);
                break;

            case "adjustment":
                // Adjustment type or amount changes on a detail line alter one of the four
                // unreconciled totals.
                countMoney(model);
                break;

            case "adjmoney":
                countMoney(model);
                break;

            case "checkdate":
                // The check date matters because countMoney fetches the book balance for that date
                // while the bill is in status A.
                countMoney(model);
                break;

            case "itemremark":
                // Remarks typed in the summary grid are copied back to the header remark field of
                // the same summary row.
                getItemRemark(model, valSet);
                break;

        }

    }

    /**
     * description: 根据币别面值特征汇率重创建分录
     * @param currency:
     * @param model:
     * @return: kd.bos.dataentity.entity.DynamicObjectCollection
     */
    public DynamicObjectCollection creatCashEntityRow(Object currency,IDataModel model){

        // The cash entry is emptied first, so the result holds only rows for the given currency
        // and never mixes in rows from a previous one.
        model.deleteEntryData("cashentity");

        // An unknown currency or one without a face-value record yields an empty collection, which
        // leaves the cash entry empty.
        DynamicObjectCollection entryCurrencyCol = getEntryCurrencyCol(currency);
        for (int i = 0;i < entryCurrencyCol.size();i++) {
            int rowIdx = model.createNewEntryRow("cashentity");
            model.setEntryCurrentRowIndex("cashentity", rowIdx);
            model.setValue("denomination", entryCurrencyCol.get(i).get("denomination"), rowIdx);
            model.setValue("conversionratio", entryCurrencyCol.get(i).get("conversionratio"), rowIdx);
            model.setValue("denominationid", String.valueOf(entryCurrencyCol.get(i).getPkValue()), rowIdx);
        }

        // The denomination multi-select is set to the same active entries, so the picker and the
        // rows agree.
        return getDenominationByAcc(model,entryCurrencyCol);
    }


    /**
     * description: 将所选项的备注写入对应字段
     * @param model:
     * @param valSet:
     * @return: void
     */
    public void getItemRemark(IDataModel model,ChangeData[] valSet){

        Object newValue = valSet[0].getNewValue();
        // The focused row of the summary grid decides which header remark field receives the text;
        // the row order matches the order used by setMoneyAndRmk in afterBindData.
        int selectIndex = model.getEntryCurrentRowIndex("accountentity");
        switch (selectIndex){
            case 0:
                model.setValue("accountbalancermk", newValue);
                break;
            case 1:
                model.setValue("bookedunpaidrmk", newValue);
                break;
            case 2:
                model.setValue("unbookedreceivedrmk", newValue);
                break;
            case 3:
                model.setValue("bookedunreceivedrmk", newValue);
                break;
            case 4:
                model.setValue("unbookedpaidrmk", newValue);
                break;
            case 5:
                model.setValue("adjustbalancermk", newValue);
                break;
            case 6:
                model.setValue("realcashamountrmk", newValue);
                break;
            case 7:
                model.setValue("inventorysurplusrmk", newValue);
                break;
            case 8:
                model.setValue("inventorydeficitrmk", newValue);
                break;
            // Rows outside 0 to 8 keep their remark only in the grid.
            default:
                break;
        }
    }


    /**
     * description: 计算合计金额
     * @param model:
     * @return: void
     */
    public void countMoney(IDataModel model){
        // Each adjustment line has a type code and an amount; lines without a type are skipped,
        // and codes other than 1 to 4 are ignored.
        DynamicObjectCollection accObjCol = model.getEntryEntity("accdetailentity");

        BigDecimal addNoPaymentInAccSum = new BigDecimal("0");
        BigDecimal addYesPaymentNoAccSum = new BigDecimal("0");
        BigDecimal minusNoPaymentInAccSum = new BigDecimal("0");
        BigDecimal minusNoPaymentNoAccSum = new BigDecimal("0");

        for (DynamicObject accObj : accObjCol) {
            if (null == accObj.get("adjustment")){
                continue;
            }
            // The type is read as text and parsed, so it must hold an integer.
            Integer adjustment = Integer.parseInt(String.valueOf(accObj.get("adjustment")));
            BigDecimal adjmoney = accObj.getBigDecimal("adjmoney");
            switch (adjustment) {
                case 1: addNoPaymentInAccSum = addNoPaymentInAccSum.add(adjmoney);               // 加：未达账项-未付款已入账
                    break;
                case 2: addYesPaymentNoAccSum = addYesPaymentNoAccSum.add(adjmoney);             // 加：未达账项-已收款未入账
                    break;
                case 3: minusNoPaymentInAccSum = minusNoPaymentInAccSum.add(adjmoney);           // 减：未达账项-未收款已入账
                    break;
                case 4: minusNoPaymentNoAccSum = minusNoPaymentNoAccSum.add(adjmoney);           // 减：未达账项-已付款未入账
                    break;
                default:
                    break;
            }
        }

        /**
         * 数据加载
         */
        //未达账项-未付款已入账
        model.setValue("itemmoney", addNoPaymentInAccSum, 1);
        // Each bucket is written twice: to its summary grid row (1 to 4) and to its header field,
        // which afterBindData reads when the bill is reopened.
        model.setValue("bookedunpaid", addNoPaymentInAccSum);

        //未达账项-已收款未入账
        model.setValue("itemmoney", addYesPaymentNoAccSum, 2);
        model.setValue("unbookedreceived", addYesPaymentNoAccSum);

        //未达账项-未收款已入账
        model.setValue("itemmoney", minusNoPaymentInAccSum, 3);
        model.setValue("bookedunreceived", minusNoPaymentInAccSum);

        //未达账项-已付款未入账
        model.setValue("itemmoney", minusNoPaymentNoAccSum, 4);
        model.setValue("unbookedpaid", minusNoPaymentNoAccSum);

        //账户余额 = 当前余额
        BigDecimal balanceAmtOfAcct;
        // In status A the book balance is fetched live from the cash journal for the check date;
        // otherwise the stored header value is used.
        if ("A".equals(model.getValue("billstatus").toString())){
            balanceAmtOfAcct = getBalanceAmtOfAcct(model);
        }else {
            balanceAmtOfAcct = (BigDecimal) model.getValue("accountBalance"); // 账户余额
        }
        BigDecimal balanceAmtAfterAdj = BigDecimal.ZERO;      //调节后余额
        // Example: balance 1000, plus 50 and 20, minus 30 and 10, gives an adjusted balance of
        // 1030.
        balanceAmtAfterAdj = balanceAmtOfAcct
               .add(addNoPaymentInAccSum)
               .add(addYesPaymentNoAccSum)
               .subtract(minusNoPaymentInAccSum)
               .subtract(minusNoPaymentNoAccSum);

        //账户余额
        model.setValue("itemmoney", balanceAmtOfAcct, 0);
        model.setValue("accountBalance", balanceAmtOfAcct);

        //调节后余额
        int adjBalanceIdx = Integer.parseInt(CashVerificationEnum.CASH_ADJUST_BALANCE.getValue());
        model.setValue("itemmoney", balanceAmtAfterAdj, adjBalanceIdx);
        model.setValue("adjustbalance", balanceAmtAfterAdj);

        //实有现金 = 实有资金额（分录的币别面值汇总）
        BigDecimal totalAmtOfCash = BigDecimal.ZERO;
        DynamicObjectCollection dc = model.getEntryEntity("cashentity");
        for (DynamicObject cash: dc) {
            // Real cash is the sum of every cash row's amount; it starts at zero when the entry
            // has no rows.
            BigDecimal amt =  cash.getBigDecimal("denmoney");                  //币别总额
            totalAmtOfCash = totalAmtOfCash.add(amt);
        }
        int cashIdx = Integer.parseInt(CashVerificationEnum.CASH_REAL_CASH.getValue());
        model.setValue("itemmoney", totalAmtOfCash, cashIdx);
        model.setValue("realcashamount", totalAmtOfCash);

        //盘盈（盘亏）
        BigDecimal diffAmount = BigDecimal.ZERO;
        // A positive difference means more cash than the books show. With an adjusted balance of
        // 1030, cash of 1040 gives surplus 10, cash of 1030 gives a match, and cash of 1000 gives
        // deficit 30.
        diffAmount = totalAmtOfCash.subtract(balanceAmtAfterAdj);
        int defictIdx = Integer.parseInt(CashVerificationEnum.CASH_DISH_DEFICIENT.getValue());
        int surplusIdx = Integer.parseInt(CashVerificationEnum.CASH_INVENTORY_SURPLUS.getValue());

        //实有现金大于调节后余额>0
        if (BigDecimal.ZERO.compareTo(diffAmount) < 0) {
            model.setValue("itemmoney", diffAmount, surplusIdx);
            model.setValue("inventorysurplus", diffAmount);
            //盘亏金额 = 0
            model.setValue("itemmoney",  BigDecimal.ZERO, defictIdx);
            model.setValue("inventorydeficit",  BigDecimal.ZERO);
            //盘点结果 = 盘盈
            model.setValue("checkresult", CashcheckresultEnum.INVENTORY_PROFIT.getValue());
        }

        // 实有现金 = 调节后余额
        if (BigDecimal.ZERO.compareTo(diffAmount) == 0) {
            model.setValue("itemmoney",  BigDecimal.ZERO, surplusIdx);
            model.setValue("inventorysurplus", BigDecimal.ZERO);
            model.setValue("itemmoney",  BigDecimal.ZERO, defictIdx);
            model.setValue("inventorydeficit", BigDecimal.ZERO);
            //盘点结果 = 账实相符
            model.setValue("checkresult", CashcheckresultEnum.BALANCE_OF_ACCOUNT.getValue());
        }

        //盘亏
        if (BigDecimal.ZERO.compareTo(diffAmount) > 0) {
            model.setValue("itemmoney",  BigDecimal.ZERO, surplusIdx);
            model.setValue("inventorysurplus", BigDecimal.ZERO);
            // The deficit is stored as a positive amount through abs().
            model.setValue("itemmoney",  diffAmount.abs(), defictIdx);
            model.setValue("inventorydeficit",  diffAmount.abs());
            //盘点结果 = 实有现金与账面现金余额不相符
            model.setValue("checkresult", CashcheckresultEnum.INVENTORY_LOSSES.getValue());
        }

    }

    /**
     * description: 获取币别的币别面值特征汇率
     * @param currency:
     * @return: kd.bos.dataentity.entity.DynamicObjectCollection
     */
    public DynamicObjectCollection getEntryCurrencyCol(Object currency){
        // The face-value record is looked up by currency, and only a single record is loaded for
        // it.
        QFilter qFilter = new QFilter("currency", "=", currency);
        DynamicObject cashAccountObj = BusinessDataServiceHelper.loadSingle("cas_currencyfacevalue", "id,denomination,conversionratio,usestatus", new QFilter[]{qFilter});
        DynamicObjectCollection entryCurrencyCol = new DynamicObjectCollection();
        if (null != cashAccountObj){
            entryCurrencyCol = cashAccountObj.getDynamicObjectCollection("entryentity");
            //获取有效的分录
            entryCurrencyCol = entryCurrencyCol.stream().filter(dy -> (boolean)dy.get("usestatus")).collect(Collectors.toCollection(DynamicObjectCollection::new));
        }
        return entryCurrencyCol;
    }


    @Override
    public void afterCopyData(EventObject e){
        super.afterCopyData(e);

        IDataModel model = getView().getModel();

        // The denomination filter is attached again for the copied bill.
        this.initControlDenF7();

        RequestContext requestContext = RequestContext.get();
        Long currentUserID = Long.valueOf(requestContext.getUserId());
        // A copy takes the current user as cashier and today's date as the check date, rather than
        // the source bill's values.
        model.setValue("cashier", currentUserID);
        model.setValue("checkdate", DateUtils.getCurrentDate());

    }

    @Override
    public void afterBindData(EventObject e){
        super.beforeBindData(e);

        IDataModel model = getView().getModel();

        // The organisation is passed to the initialisation check together with the save and submit
        // keys.
        DynamicObject org = (DynamicObject)model.getValue("org");
        // When the check fails, the method returns before the summary grid is built and before any
        // totals are computed.
        if (!InitCheckPluginHelper.checkInitForPlugin(this.getView(), org, "bar_save", "submit")) {
            return;
        }
        DynamicObject cashObj = model.getDataEntity();
        Object accountBalance;
        // A bill in status A shows a live book balance, while other statuses keep the saved
        // figures unchanged.
        if ("A".equals(cashObj.get("billstatus").toString())){
            accountBalance = getBalanceAmtOfAcct(model);
        }else {
            accountBalance = cashObj.get("accountBalance"); // 账户余额
        }

        Object bookedUnpaid = cashObj.get("bookedunpaid");//未达账项-未付款已入账
        Object unBookedReceived = cashObj.get("unbookedreceived"); //未达账项-已收款未入账
        Object bookedUnreceived = cashObj.get("bookedunreceived"); //未达账项-未收款已入账
        Object unBookedPaid = cashObj.get("unbookedpaid"); //未达账项-已付款未入账

        Object adjustBalance;
        if ("A".equals(cashObj.get("billstatus").toString())){
            // The stored amounts go through String.valueOf and the BigDecimal constructor, so each
            // must be a numeric value, not null.
            BigDecimal accountBalanceBigDe = new BigDecimal(String.valueOf(accountBalance));
            BigDecimal bookedUnpaidBigDe = new BigDecimal(String.valueOf(bookedUnpaid));
            BigDecimal unBookedReceivedBigDe = new BigDecimal(String.valueOf(unBookedReceived));
            BigDecimal bookedUnreceivedBigDe = new BigDecimal(String.valueOf(bookedUnreceived));
            BigDecimal unBookedPaidBigDe = new BigDecimal(String.valueOf(unBookedPaid));

            // This uses the same formula as countMoney: balance plus the two added items, minus
            // the two subtracted items.
            adjustBalance = accountBalanceBigDe
                    .add(bookedUnpaidBigDe)
                    .add(unBookedReceivedBigDe)
                    .subtract(bookedUnreceivedBigDe)
                    .subtract(unBookedPaidBigDe);
        }else {
            adjustBalance = cashObj.get("adjustbalance"); //调节后余额
        }


        Object realCashAmount = cashObj.get("realcashamount"); //实有现金
        Object inventorySurplus = cashObj.get("inventorysurplus"); //盘盈
        Object inventoryDeficit = cashObj.get("inventorydeficit"); //盘亏

        Object accountBalanceRmk = cashObj.get("accountbalancermk"); // 账户余额
        Object bookedUnpaidRmk = cashObj.get("bookedunpaidrmk");//未达账项-未付款已入账
        Object unBookedReceivedRmk = cashObj.get("unbookedreceivedrmk"); //未达账项-已收款未入账
        Object bookedUnreceivedRmk = cashObj.get("bookedunreceivedrmk"); //未达账项-未收款已入账
        Object unBookedPaidRmk = cashObj.get("unbookedpaidrmk"); //未达账项-已付款未入账

        Object adjustBalanceRmk = cashObj.get("adjustbalancermk"); //调节后余额
        Object realCashAmountRmk = cashObj.get("realcashamountrmk"); //实有现金
        Object inventorySurplusRmk = cashObj.get("inventorysurplusrmk"); //盘盈
        Object inventoryDeficitRmk = cashObj.get("inventorydeficitrmk"); //盘亏


        /**
         * 初始化
         */
        for (int i = 0;i < CashVerificationEnum.values().length;i++) {
            int rowIdx = model.createNewEntryRow("accountentity");
            model.setEntryCurrentRowIndex("accountentity", rowIdx);
            model.setValue("item", CashVerificationEnum.getName(String.valueOf(i)),rowIdx);
        }

        // Rows 0 to 8 get amount and remark in this fixed order, the same order getItemRemark uses
        // to map remarks back to header fields.
        setMoneyAndRmk(accountBalanceRmk, accountBalance, model, 0);
        setMoneyAndRmk(bookedUnpaidRmk, bookedUnpaid, model, 1);
        setMoneyAndRmk(unBookedReceivedRmk, unBookedReceived, model, 2);
        setMoneyAndRmk(bookedUnreceivedRmk, bookedUnreceived, model, 3);
        setMoneyAndRmk(unBookedPaidRmk, unBookedPaid, model, 4);

        setMoneyAndRmk(adjustBalanceRmk, adjustBalance, model, 5);

        setMoneyAndRmk(realCashAmountRmk, realCashAmount, model, 6);
        setMoneyAndRmk(inventorySurplusRmk, inventorySurplus, model, 7);
        setMoneyAndRmk(inventoryDeficitRmk, inventoryDeficit, model, 8);

        // countMoney then overwrites the amounts with recalculated values and also sets the check
        // result.
        countMoney(model);
        this.getView().updateView("accountentity");
        // Building the grid counts as a model change; clearing the flag keeps a plain open from
        // being reported as unsaved.
        this.getView().getModel().setDataChanged(false);

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args){
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult opResult = args.getOperationResult();
        // A successful audit or unaudit changes the bill status on the server, so the form is
        // refreshed to reload it and its buttons.
        if (("audit".equals(operateKey) || "unaudit".equals(operateKey)) && opResult.isSuccess()) {
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        // Only deleting an adjustment line changes the unreconciled totals; deleting rows from
        // other entries does not trigger a recount.
        if (StringUtils.equals("accdetailentity", e.getEntryProp().getName())) {
            countMoney(this.getModel());
        }
    }

    /**
     * description: 初始化币别面值列表数据
     * @param model:
     * @return: void
     */
    public static void getDenomination(IDataModel model){
        // The selection is rebuilt between beginInit and endInit, so it is set as model
        // initialisation rather than as a user edit on the denomination field.
        model.beginInit();
        DynamicObject cashObj = model.getDataEntity();
        DynamicObjectCollection cashCollection = (DynamicObjectCollection) cashObj.get("cashentity");
        List<Long> cashDenId = new ArrayList<>(cashCollection.size());
        for (DynamicObject cash : cashCollection) {
            // Every cash row must carry a numeric denominationid string, as written by
            // creatCashEntityRow and the denselect handler.
            cashDenId.add(Long.valueOf(cash.getString("denominationid")));
        }
        QFilter[] qFilters = new QFilter[]{new QFilter("id", "in", cashDenId)};

        // The ids are loaded as face-value entries through the picker's entity, and each becomes
        // one element of the multi-select value.
        DynamicObject[] currencyFaceObjs = BusinessDataServiceHelper.load("cas_ccyfacevalueentry_f7", "id,number", qFilters);
        // 币别面值-分录
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("cas_cash_verification");
        DynamicCollectionProperty currencyProp = (DynamicCollectionProperty) entityType.getProperty("denselect");
        // The collection is built from the bill's own denselect item type, with the bill as its
        // parent, so it can be assigned as that field's value.
        DynamicObjectCollection collection = new DynamicObjectCollection(currencyProp.getDynamicCollectionItemPropertyType(), cashObj);
        for (DynamicObject currencyFaceObj : currencyFaceObjs) {
            DynamicObject newObj = new DynamicObject(currencyProp.getDynamicCollectionItemPropertyType());
            newObj.set("fbasedataid", currencyFaceObj);
            newObj.set("fbasedataid_id", currencyFaceObj.getPkValue());
            collection.add(newObj);
        }
        model.setValue("denselect", collection);
        model.endInit();
    }

    /**
     * description: 根据币别已有的币别面值特征汇率，设置币别面值
     * @param model:
     * @param entryCurrencyCol:
     * @return: kd.bos.dataentity.entity.DynamicObjectCollection
     */
    public static DynamicObjectCollection getDenominationByAcc(IDataModel model, DynamicObjectCollection entryCurrencyCol){

        // Here the face-value entries are wrapped directly, with no reload, and setValue is not
        // wrapped in beginInit/endInit as it is in getDenomination.
        DynamicObject cashObj = model.getDataEntity();
        // 币别面值-分录
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("cas_cash_verification");
        DynamicCollectionProperty currencyProp = (DynamicCollectionProperty) entityType.getProperty("denselect");
        DynamicObjectCollection collection = new DynamicObjectCollection(currencyProp.getDynamicCollectionItemPropertyType(), cashObj);
        for (DynamicObject currencyFaceObj : entryCurrencyCol) {
            DynamicObject newObj = new DynamicObject(currencyProp.getDynamicCollectionItemPropertyType());
            newObj.set("fbasedataid", currencyFaceObj);
            newObj.set("fbasedataid_id", currencyFaceObj.getPkValue());
            collection.add(newObj);
        }
        model.setValue("denselect", collection);
        return collection;
    }

    /**
     * description: 根据现金账户获取当日的日余额-账户余额
     * @param model:
     * @return: java.math.BigDecimal
     */
    public static BigDecimal getBalanceAmtOfAcct(IDataModel model){

        DynamicObject entity = model.getDataEntity();
        DynamicObject orgObj = entity.getDynamicObject("org");             //组织
        DynamicObject ccyObj = entity.getDynamicObject("currency");        //币别
        DynamicObject cashAccountObj = entity.getDynamicObject("cashaccount");       //现金银行账户

        // Missing currency or account gives a zero balance; the organisation is assumed present,
        // since its id is read next.
        if (ccyObj == null || cashAccountObj == null) { return BigDecimal.ZERO; }

        Long orgId = orgObj.getLong("id");
        Long ccyId = ccyObj.getLong("id");
        Long accountId = cashAccountObj.getLong("id");
        Date checkDate = entity.getDate("checkdate");

        BigDecimal balanceAmtOfAcct = BigDecimal.ZERO;
        // The journal is queried only when every key and the check date are set; otherwise the
        // balance stays zero.
        if (orgId != null && ccyId != null && accountId != null && checkDate != null) {
            CasServiceFacadeImpl balanceService = new CasServiceFacadeImpl();
            // A configuration switch chooses between the balance-model query and the day balance
            // by booking date; both take the same organisation, account, currency and date.
            boolean useBalanceModel= ExtendConfigHelper.useBalanceModel();
            if(useBalanceModel){
                balanceAmtOfAcct = balanceService.getCashJournalBalanceByBalanceModel(orgId, accountId, ccyId, checkDate);
            }else{
                balanceAmtOfAcct = balanceService.getCashJournalDayBalanceByBookDate(orgId, accountId, ccyId, checkDate);
            }

        }
        return balanceAmtOfAcct;
    }

    /**
     * Writes one summary grid row: its amount column and its remark column at the given row index.
     */
    public static void setMoneyAndRmk (Object rmk, Object money, IDataModel model,int row) {

        model.setValue("itemmoney", money, row);
        model.setValue("itemremark", rmk, row);
    }
}
