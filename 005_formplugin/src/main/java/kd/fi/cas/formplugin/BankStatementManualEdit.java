/*
 * Drives a manual-entry form for bank statements: a header with organization, bank account,
 * currency and balance totals, plus an entry grid of statement rows. afterBindData fills the form
 * in one of three ways: from an import page's JSON, from existing statements being modified, or
 * with a default organization only. Field-change handlers keep debit and credit exclusive within a
 * row, recompute the totals and the row count, and block amounts until an account and a currency
 * are chosen. Saving runs itemClick's row check, then invokeOperation, then beforeDoOperation's
 * balance and date checks, and finally afterDoOperation returns header values and keys to the
 * parent. The page cache carries "addKey", "source" and "isModify" between these steps, and a
 * modal entry import merges its rows back in through closedCallBack.
 */
package kd.fi.cas.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.formplugin.common.CasBillEdit;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 银行对账单基础资料-录入单据FormPlugin
 */
public class BankStatementManualEdit extends CasBillEdit implements ClickListener {
    /**
     * Shared logger that records the number of statements loaded from the import page, the raw
     * data returned by the entry-import dialog, and each error caught while importing a row.
     */
    private static Log logger = LogFactory.getLog(BankStatementManualEdit.class);
    /**
     * 期初余额字段
     */
    private static final String BEGINBALANCEAMT = "beginbalanceamt";
    /**
     * 末笔余额字段
     */
    private static final String ENDBALANCEAMT = "endbalanceamt";
    /**
     * 对账单条目数字段
     */
    private static final String COUNTBALANCEAMT = "countbalanceamt";
    /**
     * 录入单据实体
     */
    private static final String ENTRYENTITY = "entryentity";


    /**
     * Registers the three F7 pre-select listeners. Each listener runs when its picker is opened,
     * so it reads the model's organization or bank account at that moment rather than at
     * registration.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //初始化业务单元F7
        initOrgF7();
        //银行账户过滤
        intAccountBankF7();
        //币种F7过滤
        fillCurrency();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Dispatches on the operation key. "entryimport" opens the import dialog only when a bank
        // account is set, and "b_save" can cancel the save by setting args.setCancel(true).
        AbstractOperate op = (AbstractOperate) args.getSource();
        switch (op.getOperateKey()) {
            case "entryimport":
                //银行账户、币种的控制处理
                DynamicObject accountbankdy = this.getDynamicObject("accountbank");
                // With no bank account chosen, a tip is shown and the import dialog is not opened.
                if (accountbankdy == null) {
                    getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u94f6\u884c\u8d26\u6237\u548c\u5e01\u79cd\u3002",
                            "BankStatementManualEdit_0", "fi-cas-formplugin"));
                    break;
                }
                // Opens the modal import form. Its rows come back later through closedCallBack
                // under the action id "cas_entryimport".
                entryImportStart();
                break;
            case "b_save":
                //主页面末笔余额赋值在按钮上，所以执行保存操作时，需要关照一下数据是否一致
                IDataModel model = this.getModel();
                DynamicObjectCollection entryentities = model.getEntryEntity(ENTRYENTITY);
                BigDecimal beginbalanceamt = (BigDecimal) model.getValue(BEGINBALANCEAMT);
                if (beginbalanceamt != null && entryentities.size() > 0) {
                    BigDecimal endbalanceamt = (BigDecimal) model.getValue(ENDBALANCEAMT);
                    //根据最后一行余额确认
                    if (endbalanceamt.compareTo((BigDecimal) model.getValue("balanceamt", entryentities.size() - 1)) != 0) {
                        getView().showTipNotification(
                                ResManager.loadKDString("\u5bf9\u8d26\u5355\u6700\u540e\u4e00\u884c\u4f59\u989d\u4e0e\u5bf9\u8d26\u5355\u672b\u7b14\u4f59\u989d\u4e0d\u4e00\u81f4\uff0c\u8bf7\u91cd\u65b0\u6267\u884c\u81ea\u52a8\u586b\u5145\u529f\u80fd\u8fdb\u884c\u5237\u65b0\u3002",
                                        "BankStatementManualEdit_15", "fi-cas-formplugin"));
                        args.setCancel(true);
                    }
                }
                // Second check: when AccountBankHelper returns a predicted date for the chosen
                // account, every dated row must fall strictly before that date. Rows without a
                // bizdate are skipped.
                DynamicObject acct = this.getDynamicObject("accountbank");
                if (acct != null) {
                    // The helper takes a set of account ids and returns a map from id to date, so
                    // a one-element set is built for the single account on the form.
                    Set<Long> ids = new HashSet<>(16);
                    ids.add(acct.getLong("id"));
                    Map<Long, Date> predictDateMap = AccountBankHelper.getAcctBankWithPredictDate(ids, "query");
                    if (!predictDateMap.isEmpty()) {
                        if (entryentities.size() > 0) {
                            for (int i = 0; i < entryentities.size(); i++) {
                                Date bizDate = entryentities.get(i).getDate("bizdate");
                                if (predictDateMap.containsKey(acct.getLong("id")) && EmptyUtil.isNoEmpty(bizDate)) {
                                    Date perDate = predictDateMap.get(acct.getLong("id"));
                                    // A row dated on or after the predicted date fails. Each
                                    // failing row shows its own notification, with the account
                                    // number and the 1-based row index, for example 1 for i = 0.
                                    // The loop keeps going after the save is cancelled.
                                    if (!bizDate.before(perDate)) {
                                        getView().showTipNotification(String.format(
                                                ResManager.loadKDString("\u94f6\u884c\u8d26\u6237\u201c%1$s\u201d\u5df2\u5f00\u901a\u94f6\u4f01\u63a5\u53e3\uff0c\u8be6\u7ec6\u4fe1\u606f\u7b2c%2$d\u884c\u65e5\u671f\u5e94\u65e9\u4e8e\u8be5\u8d26\u6237\u94f6\u4f01\u63a5\u53e3\u67e5\u8be2\u529f\u80fd\u7684\u9884\u8ba1\u5f00\u901a\u65e5\u671f\u3002",
                                                        "CAS-E-327480", "fi-cas-formplugin"), acct.getString("bankaccountnumber"), i + 1));
                                        args.setCancel(true);
                                    }
                                }
                            }
                        }
                    }

                }
                break;
            default:
                break;
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The custom parameters set by whoever opened this form decide which of the three binding
        // paths runs.
        Map<String, Object> paramMap = getView().getFormShowParameter().getCustomParams();
        String formid = (String) paramMap.get("formid");
        Object isModify = paramMap.get("isModify");
        // Opened from the import page: header totals and rows come from that page's "data" and
        // "addKey" parameters.
        if ("cas_bankstatementimp".equals(formid)) {
            //从导入单据传递过来的值，使用传递过来的值
            bindDataFromImportPage(paramMap);
        } else if (null != isModify && (Boolean) isModify) {
            //银行对账单基础资料修改时，进入录入单据
            getPageCache().put("isModify", String.valueOf(isModify));
            bindDataByModify(paramMap);
        } else {
            // New-entry path. An organization already on the model is kept. Otherwise the default
            // comes from the authorized bank organizations, and if none are authorized the
            // organization stays empty.
            DynamicObject org = this.getDynamicObject("org");
            if (org != null && EmptyUtil.isNoEmpty(org)) {
                this.getModel().setValue("org", org.getPkValue());
            } else {
                // Uses the same authorization query as initOrgF7, so the default organization
                // always lies within the range the organization picker offers.
                Set<Long> orgList = OrgHelper.getAuthBankOrgIds(RequestContext.get().getCurrUserId(), this.getView().getFormShowParameter().getAppId(), "cas_bankstatement", "47156aff000000ac");
                if (orgList.size() > 0) {
                    //设置默认值为当前所在组织，如果不在授权的组织内，则取授权组织中的第一个
                    boolean contain = orgList.contains(RequestContext.get().getOrgId());
                    // Uses the current organization if it is authorized. Otherwise it takes the
                    // first element the set's iteration order yields.
                    this.getModel().setValue("org", contain ? RequestContext.get().getOrgId() : orgList.toArray()[0]);
                }
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Fills sourcebilltype with a localized label each time a new data model is created for
        // this form.
        this.getModel().setValue("sourcebilltype", ResManager.loadKDString("\u94f6\u884c\u5bf9\u8d26\u5355", "BankStatementManualEdit_24", "fi-cas-formplugin"));
    }

    /**
     * 修改页面进行赋初值相关操作
     *
     * @param paramMap
     */
    private void bindDataByModify(Map<String, Object> paramMap) {
        // Reads the "selectids" list of statement primary keys. It loads the full statements,
        // copies the header from the first one, replaces every grid row with one row per statement
        // in load order, and then locks the form.
        List<Object> selectIds = (List<Object>) paramMap.get("selectids");
        // An empty selection leaves the form exactly as it was bound.
        if (selectIds.isEmpty()) {
            return;
        }
        // 查询选择银行对账单的数据
        DynamicObject[] bankStatements = BusinessDataServiceHelper.load(selectIds.toArray(),
                MetadataServiceHelper.getDataEntityType("cas_bankstatement"));
        // 主表赋值
        setHeadValues(bankStatements);
        // 清除分录行
        this.getModel().deleteEntryData(ENTRYENTITY);
        // 设置分录信息
        setEntryValues(Arrays.asList(bankStatements));
        // 字段控制
        setEnableProps();
    }

    /**
     * Used only in modify mode. Disables the organization, account and currency fields, the
     * add-row and delete-row buttons and the import menu, so neither the account nor the set of
     * rows can change. It also hides the auto-balance button, both balance fields and sortno.
     */
    private void setEnableProps() {
        this.getView().setEnable(false, "org", "accountbank", "currency", "bar_addrow", "bar_deleterow",
                "m_entryimport");
        this.getView().setVisible(false, "autosetbalanceamt", BEGINBALANCEAMT, ENDBALANCEAMT, "sortno");
    }

    private void setHeadValues(DynamicObject[] bankStatements) {
        // Only the first statement supplies the header. Statements with a different organization,
        // account or currency still appear as rows under this header. bindDataByModify returns
        // earlier on an empty selection, so index 0 exists here.
        DynamicObject bankStatement = bankStatements[0];
        this.getModel().setValue("org", bankStatement.getDynamicObject("org").getLong("id"));
        this.getModel().setValue("accountbank", bankStatement.getDynamicObject("accountbank").getLong("id"));
        this.getModel().setValue("currency", bankStatement.getDynamicObject("currency").getLong("id"));
    }

    private void bindDataFromImportPage(Map<String, Object> paramMap) {
        //Js参数值的解析，转换成BigDecimal类型
        JSONObject jsonObject = (JSONObject) paramMap.get("data");
        JSONObject org = jsonObject.getJSONObject("org1");
        this.getModel().setValue("org", org.getLong("id"));
        org = jsonObject.getJSONObject("accountbank1");
        this.getModel().setValue("accountbank", org.getLong("id"));
        org = jsonObject.getJSONObject("currency1");
        this.getModel().setValue("currency", org.getLong("id"));
        // The organization, account and currency are set before the amounts. This matters because
        // the begin-balance handler resets the value when no account or currency is present.
        this.getModel().setValue(BEGINBALANCEAMT, jsonObject.getBigDecimal("init_balance1"));
        this.getModel().setValue("debitamounttotal", jsonObject.getBigDecimal("total_debitamount1"));
        this.getModel().setValue("creditamounttotal", jsonObject.getBigDecimal("total_creditamount1"));
        this.getModel().setValue(COUNTBALANCEAMT, jsonObject.getIntValue("deal_count1"));
        this.getModel().setValue(ENDBALANCEAMT, jsonObject.getBigDecimal("last_balance1"));
        // 清空分录数据
        this.getModel().deleteEntryRow(ENTRYENTITY, 0);
        // addKey is a comma-separated list of statement primary keys created by the import page.
        // Without it, the header is filled but no rows are added.
        String addKey = (String) paramMap.get("addKey");
        if (EmptyUtil.isEmpty(addKey)) {
            return;
        }
        // Caching addKey together with source "3" marks the form as import-sourced. After this, an
        // organization change keeps addKey, and itemClick forwards both values to the save.
        this.getPageCache().put("addKey", addKey);
        this.getPageCache().put("source", "3");
        // For example, "101,102" becomes [101L, 102L]. A part that is not a number makes
        // Long.valueOf throw NumberFormatException.
        String[] addKeys = addKey.split(",");
        Long[] pkIds = new Long[addKeys.length];
        for (int i = 0; i < pkIds.length; i++) {
            pkIds[i] = Long.valueOf(addKeys[i]);
        }
        logger.info("this time import count\uff1a{}", pkIds.length);
        DynamicObject[] bankStatements = BusinessDataServiceHelper.load(pkIds, MetadataServiceHelper.getDataEntityType("cas_bankstatement"));
        if (EmptyUtil.isEmpty(bankStatements)) {
            return;
        }
        // 按照导入时生成的顺序号升序插入分录
        List<DynamicObject> resultList = Arrays.stream(bankStatements).filter(b -> "3".equals(b.getString("source")))
                .sorted(Comparator.comparing(c -> c.getLong("sortno"))).collect(Collectors.toList());
        for (DynamicObject bankStatement : bankStatements) {
            // Membership is tested by comparing id strings in a linear scan of resultList for each
            // loaded statement.
            Optional<DynamicObject> notExistsOptional =
                    resultList.stream().filter(c -> bankStatement.getString("id").equals(c.getString("id")))
                            .findFirst();
            if (!notExistsOptional.isPresent()) {
                resultList.add(bankStatement);
            }
        }
        setEntryValues(resultList);
    }

    /**
     * Creates one grid row per statement in list order and copies its fields into that row. The
     * statement's oppunit goes into oppunitname, and bankstatementid keeps the row linked to its
     * stored statement.
     */
    private void setEntryValues(List<DynamicObject> resultList) {
        for (DynamicObject bankStatement : resultList) {
            int row = this.getModel().createNewEntryRow(ENTRYENTITY);
            getModel().setValue("bankstatementid", bankStatement.getLong("id"), row);
            getModel().setValue("bizdate", bankStatement.getDate("bizdate"), row);
            getModel().setValue("description", bankStatement.getString("description"), row);
            getModel().setValue("debitamount", bankStatement.getBigDecimal("debitamount"), row);
            getModel().setValue("creditamount", bankStatement.getBigDecimal("creditamount"), row);
            getModel().setValue("balanceamt", bankStatement.getBigDecimal("balanceamt"), row);
            getModel().setValue("oppunitname", bankStatement.getString("oppunit"), row);
            getModel().setValue("oppbank", bankStatement.getString("oppbank"), row);
            getModel().setValue("oppaccountnumber", bankStatement.getString("oppaccountnumber"), row);
            getModel().setValue("settlementnumber", bankStatement.getString("settlementnumber"), row);
            getModel().setValue("bankcheckflag", bankStatement.getString("bankcheckflag"), row);
            getModel().setValue("bankvouvherno", bankStatement.getString("bankvouvherno"), row);
            getModel().setValue("bankdetailno", bankStatement.getString("bankdetailno"), row);
            getModel().setValue("sequencenumber", bankStatement.getString("sequencenumber"), row);
            getModel().setValue("sortno", bankStatement.getLong("sortno"), row);
            getModel().setValue("cashier", bankStatement.getString("cashier"), row);
            getModel().setValue("tradenumber", bankStatement.getString("tradenumber"), row);
            getModel().setValue("vouchernumber", bankStatement.getString("vouchernumber"), row);
            // 银行对账单新增相关的字段数据
            getModel().setValue("ratesdate", bankStatement.getDate("ratesdate"), row);
            getModel().setValue("transtime", bankStatement.getDate("transtime"), row);
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Handles only the entry-import callback: it merges the returned rows, drops the import
        // flag from the cache, and recomputes both totals.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "cas_entryimport":
                Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
                // Closing the dialog without return data leaves the grid and the totals untouched.
                if (returnData == null) {
                    return;
                }
                logger.info("EntryImport >> Data>> {}", SerializationUtils.toJsonString(returnData));
                entryImportDataHandler(returnData);
                // The flag that entryImportStart put in the cache is removed only after the rows
                // have been merged.
                this.getPageCache().remove("cas_entryimportCache");
                // 导入后更新借方金额合计
                totalLoans();
                // 导入后更新贷方金额合计
                totalLender();
                break;
            default:
                break;
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first ChangeData is read, so newValue, oldValue and row describe the first
        // changed row of a batch change.
        ChangeData[] changeData = e.getChangeSet();
        String propertyName = e.getProperty().getName();
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        int row = changeData[0].getRowIndex();

        switch (propertyName) {
            case "accountbank":
                accountCashChanged();
                break;
            case "bizdate":
                endDateChanged(newValue, oldValue);
                break;
            case "debitamount":
                // Row amount flow: reset the amount if the account or currency is missing, zero
                // the opposite side, then re-sum the column. For example, entering debit 50 on a
                // row holding credit 20 sets that credit to 0 and recomputes the debit total.
                isNullAccountBank("debitamount", (BigDecimal) newValue, row);
                //借方有值时贷方清零
                changeX("creditamount", newValue, row);

                //赋值借款合计
                totalLoans();
                break;
            case "creditamount":
                isNullAccountBank("creditamount", (BigDecimal) newValue, row);
                //贷方有值时借方清零
                changeX("debitamount", newValue, row);
                //赋值贷款合计
                totalLender();
                break;
            // A row balance is only checked for account and currency; no total depends on it.
            case "balanceamt":
                isNullAccountBank("balanceamt", (BigDecimal) newValue, row);
                break;
            // When the form did not come from an import (no cached source), changing the
            // organization drops the cached addKey. A later save then does not forward keys from
            // an earlier save.
            case "org":
                //切换组织，清空缓存
                String source = this.getPageCache().get("source");
                //导入了就不用清空
                if (EmptyUtil.isEmpty(source)) {
                    this.getPageCache().remove("addKey");
                }
                break;
            case "beginbalanceamt":
                // Clearing the begin balance clears every row's balanceamt, because
                // autoSetBalanceAmt derives those balances from the begin balance.
                if (newValue == null) {
                    //清空分录余额
                    for (int i = 0; i < this.getModel().getEntryEntity("entryentity").size(); i++) {
                        this.getModel().setValue("balanceamt", null, i);
                    }
                    break;
                }
                // Row 0 is passed only to fill the parameter; the header field ignores it. The
                // value is then read back from the model, so a begin balance reset to null by the
                // check gets no negative-amount tip.
                isNullAccountBank("beginbalanceamt", (BigDecimal) newValue, 0);
                //期初余额文本框负数判定
                BigDecimal value = (BigDecimal) this.getModel().getValue("beginbalanceamt");
                isNegativeJudge(value);
                break;
            default:
                break;
        }
    }

    /**
     * 当前金额不为零时，将另一方金额字段清零
     *
     * @param disableField
     * @param newValue
     * @param row
     */
    private void changeX(String disableField, Object newValue, int row) {
        // A zero amount clears nothing, so entering 0 on one side leaves the other side's value in
        // place.
        BigDecimal amount = (BigDecimal) newValue;
        if (BigDecimal.ZERO.compareTo(amount) != 0) {
            this.getModel().setValue(disableField, BigDecimal.ZERO, row);
        }
    }

    /**
     * 自动设置余额
     */
    private void autoSetBalanceAmt() {
        // Both totals are recomputed first. Each row balance equals the previous balance plus
        // credit minus debit. For example, begin 100, row 1 credit 50 gives 150, then row 2 debit
        // 30 gives 120.
        totalLoans();
        totalLender();
        IDataModel model = this.getModel();
        DynamicObjectCollection entryentities = model.getEntryEntity("entryentity");
        BigDecimal beginbalanceamt = (BigDecimal) model.getValue("beginbalanceamt");
        BigDecimal endbalanceamt = (BigDecimal) model.getValue(ENDBALANCEAMT);
        if (beginbalanceamt != null) {
            for (int i = 0; i < entryentities.size(); i++) {
                DynamicObject entryentity = entryentities.get(i);
                beginbalanceamt = beginbalanceamt.add(entryentity.getBigDecimal("creditamount")).subtract(entryentity.getBigDecimal("debitamount"));
                model.setValue("balanceamt", beginbalanceamt, i);
            }
            // 根据主界面中末笔余额字段重新赋值最后一行余额，确保二者金额一致
            if (entryentities.size() > 0) {
                // The last row is then overwritten with the header end balance, which is what lets
                // the b_save consistency check pass. Earlier rows keep their computed running
                // balances.
                model.setValue("balanceamt", endbalanceamt, entryentities.size() - 1);
            }
        } else {
            // 如果期初余额没有填写需要提示
            getView().showTipNotification(
                    ResManager.loadKDString("\u8bf7\u5148\u586b\u5199\u5bf9\u8d26\u5355\u521d\u59cb\u4f59\u989d\u3002",
                            "BankStatementManualEdit_14", "fi-cas-formplugin"));
        }
    }


    private void updateCountBalanceAmt() {
        DynamicObjectCollection entryentities;
        // The model cache is refreshed before the grid is read, so the count reflects the row just
        // added or deleted.
        this.getModel().updateCache();
        entryentities = this.getModel().getEntryEntity(ENTRYENTITY);
        // 对账单条目赋值
        this.getModel().setValue(COUNTBALANCEAMT, entryentities.size());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        switch (op.getOperateKey()) {
            case "b_save":
                // Runs only after a successful save. "key" and "msg" are read back from the save
                // operation's option variables, and any msg is shown as an error notification.
                if (args.getOperationResult().isSuccess()) {
                    this.getPageCache().remove("addKey");
                    Object key = op.getOption().getVariableValue("key");
                    Object msg = op.getOption().getVariableValue("msg");
                    if (msg != null) {
                        this.getView().showErrorNotification((String) msg);
                    }
                    // When the save produced statement keys, the data-changed flag is cleared and
                    // the header figures plus the keys (as "addKey") are returned to the parent
                    // before this form closes.
                    if (key != null) {
                        //存在对账单数据后才去返回页面
                        this.getView().getModel().setDataChanged(false);
                        Map<String, Object> customParams = new HashMap<>(8);
                        customParams.put("accountbank", this.getModel().getValue("accountbank"));
                        customParams.put("currency", this.getModel().getValue("currency"));
                        customParams.put(BEGINBALANCEAMT, this.getModel().getValue(BEGINBALANCEAMT));
                        customParams.put("debitamounttotal", this.getModel().getValue("debitamounttotal"));
                        customParams.put("creditamounttotal", this.getModel().getValue("creditamounttotal"));
                        customParams.put(COUNTBALANCEAMT, this.getModel().getValue(COUNTBALANCEAMT));
                        customParams.put(ENDBALANCEAMT, this.getModel().getValue(ENDBALANCEAMT));
                        customParams.put("addKey", key);
                        this.getView().returnDataToParent(customParams);
                        this.getView().close();
                    }
                    // The returned key is cached again as addKey, and itemClick sends it as "add"
                    // on the next save.
                    this.getPageCache().put("addKey", (String) key);
                }
                break;
            case "deleteentry":
                //删除行后重新计算借贷双方的合计
                BigDecimal debitamounttotal = BigDecimal.ZERO;
                BigDecimal creditamounttotal = BigDecimal.ZERO;
                DynamicObjectCollection entryentitys = this.getModel().getEntryEntity(ENTRYENTITY);
                for (DynamicObject entrydy : entryentitys) {
                    debitamounttotal = debitamounttotal.add(entrydy.getBigDecimal("debitamount"));
                    creditamounttotal = creditamounttotal.add(entrydy.getBigDecimal("creditamount"));
                }
                this.getModel().setValue("debitamounttotal", debitamounttotal);
                this.getModel().setValue("creditamounttotal", creditamounttotal);
                break;
            case "autosetbalanceamt":
                // The auto-fill button runs autoSetBalanceAmt after its own operation has
                // completed.
                autoSetBalanceAmt();
                break;
            default:
                break;
        }

    }

    /**
     * 按钮的监听事件
     *
     * @param evt
     */
    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        final String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "b_save":
                //增加对分录的借贷额都为空的判定，若为空可能进行保存为空时进行提示
                int errorCount = 0;
                int errorEntry = 0;
                DynamicObjectCollection entryEntitys = this.getModel().getEntryEntity(ENTRYENTITY);
                for (int i = 0; i < entryEntitys.size(); i++) {
                    DynamicObject entrydy = entryEntitys.get(i);
                    if (CasHelper.isEmpty(entrydy.getBigDecimal("debitamount")) && CasHelper.isEmpty(entrydy.getBigDecimal("creditamount"))) {
                        errorCount++;
                        errorEntry = i;
                    }
                }
                if (errorCount > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u4fdd\u5b58\u5931\u8d25\uff0c\u5b58\u5728\u591a\u6761\uff1a\u501f\u65b9\u91d1\u989d\u4e0e\u8d37\u65b9\u91d1\u989d\u540c\u65f6\u4e3a\u7a7a\u3002",
                            "BankStatementManualEdit_23", "fi-cas-formplugin"));
                    return;
                } else if (errorCount == 1) {
                    this.getView().showTipNotification(String.format(
                            ResManager.loadKDString("\u7b2c %s \u884c\uff1a\u501f\u65b9\u91d1\u989d\u4e0e\u8d37\u65b9\u91d1\u989d\u4e0d\u80fd\u540c\u65f6\u4e3a\u7a7a\u3002",
                                    "BankStatementManualEdit_21", "fi-cas-formplugin"), errorEntry + 1));

                    return;
                }
                // The save is invoked from here with options. "add" carries keys cached from an
                // import or a previous save, "isModify" carries "true" or null, and "source"
                // carries "3" or null.
                OperateOption op = OperateOption.create();
                //导入时缓存的对账单主键
                String addkey = this.getPageCache().get("addKey");
                op.setVariableValue("add", addkey);
                //修改标识
                op.setVariableValue("isModify", this.getPageCache().get("isModify"));
                String source = this.getPageCache().get("source");
                // An empty cached source is normalized to an explicit null option value.
                if (EmptyUtil.isEmpty(source)) {
                    op.setVariableValue("source", null);
                } else {
                    op.setVariableValue("source", source);
                }
                this.getView().invokeOperation("b_save", op);

                break;
            default:
                break;
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // Keeps the header row-count field equal to the number of grid rows after each added row.
        updateCountBalanceAmt();
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        // Recounts after each deleted row.
        updateCountBalanceAmt();
    }

    /**
     * 初始化业务单元的过滤
     */
    private void initOrgF7() {
        final BasedataEdit f7 = (BasedataEdit) this.getView().getControl("org");
        // Each time the organization picker opens, it receives the ids of the currently authorized
        // bank organizations as the "range" custom parameter.
        f7.addBeforeF7SelectListener(evt -> {
            final ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            //获取有权限的银行单元集合
            Set<Long> orgList = OrgHelper.getAuthBankOrgIds(RequestContext.get().getCurrUserId(),
                    this.getView().getFormShowParameter().getAppId(), "cas_bankstatement", "47156aff000000ac");
            showParameter.setCustomParam("range", new ArrayList<>(orgList));
        });
    }

    /**
     * 过滤银行账户
     */
    private void intAccountBankF7() {
        BasedataEdit acctCtr = (BasedataEdit) this.getControl("accountbank");
        // With an organization chosen, the account picker is limited to accounts usable by that
        // organization and excludes virtual accounts. Org isolation is turned off so the picker
        // applies only these filters. With no organization chosen, no filter is added.
        acctCtr.addBeforeF7SelectListener(listener -> {
            ListShowParameter showParameter = (ListShowParameter) listener.getFormShowParameter();
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org != null) {
                // 返回过滤条件
                QFilter usableAccountFilter = AccountBankHelper.getAccountBankFilterByOrg(org.getLong("id"));
                List<QFilter> qFilterArrayList = new ArrayList<>(2);
                qFilterArrayList.add(usableAccountFilter);
                qFilterArrayList.add(VisibleVirtualAcctHelper.notVirtualAcctQf());
                showParameter.setIsolationOrg(false);
                showParameter.getListFilterParameter().getQFilters().addAll(qFilterArrayList);
            }
        });

    }

    /**
     * 银行账户变更事件
     */
    private void accountCashChanged() {
        // Clearing the account clears the currency.
        DynamicObject accountCash = this.getDynamicObject("accountbank");
        if (accountCash == null) {
            this.setValue("currency", null);
            return;
        }
        DynamicObjectCollection currencys = accountCash.getDynamicObjectCollection("currency");
        // An account with two or more currencies leaves the currency for the user to pick, and
        // fillCurrency limits that picker. With one currency or none listed, the account's default
        // currency is set.
        if (EmptyUtil.isNoEmpty(currencys) && currencys.size() > 1) {
            return;
        }
        DynamicObject defaultCurrency = accountCash.getDynamicObject("defaultcurrency");
        this.setValue("currency", defaultCurrency);

    }

    /**
     * 结束日期变更处理
     *
     * @param newValue
     * @param oldValue
     */
    private void endDateChanged(Object newValue, Object oldValue) {
        // The period comes from the organization's cash init info: the current period, or the
        // start period when ExtendConfigHelper.isInitOnlySet() is true and no current period
        // exists. With neither, an error is shown and the date is kept.
        Date date = (Date) newValue;
        Date now = new Date();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        long id = org.getLong("id");
        DynamicObject initObj = PeriodHelper.getCasInitInfo(id);
        DynamicObject currentperiod = initObj.getDynamicObject("currentperiod");
        if (ExtendConfigHelper.isInitOnlySet() && currentperiod == null) {
            currentperiod = initObj.getDynamicObject("startperiod");
        }
        if (currentperiod == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("\u6240\u9009\u7ec4\u7ec7\u672a\u8fdb\u884c\u51fa\u7eb3\u521d\u59cb\u5316\uff0c\u8bf7\u8fdb\u884c\u51fa\u7eb3\u521d\u59cb\u5316\u540e\u518d\u64cd\u4f5c",
                    "BankStatementManualEdit_17", "fi-cas-formplugin"));
            return;
        }
        Date begindate = currentperiod.getDate("begindate");
        // Only a date on or after the period's begin date is tested against today. A date later
        // than now reverts to oldValue with a tip. A date before the begin date passes through
        // this method unchanged.
        if (date == null || begindate.compareTo(date) <= 0) {
            // 日期不能晚于当天
            if (date != null && date.after(now)) {
                this.getModel().setValue("bizdate", oldValue);
                this.getView().showTipNotification(ResManager.loadKDString("\u7ed3\u675f\u65e5\u671f\u5fc5\u987b\u662f\u5f53\u5929\u4e4b\u524d\u7684\u65e5\u671f\uff01",
                        "BankStatementManualEdit_1", "fi-cas-formplugin"));
            }
        }
    }

    /**
     * 总借款值
     */
    private void totalLoans() {
        // Sums the debit column. An empty or null grid leaves debitamounttotal at its previous
        // value.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        if (entryEntity != null && entryEntity.size() > 0) {
            BigDecimal bd = BigDecimal.ZERO;
            for (DynamicObject entry : entryEntity) {
                bd = bd.add(entry.getBigDecimal("debitamount"));
            }
            this.getModel().setValue("debitamounttotal", bd);
        }
    }

    /**
     * 赋值贷款合计
     */
    private void totalLender() {
        // Same as totalLoans but for the credit column and creditamounttotal.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        if (entryEntity != null && entryEntity.size() > 0) {
            BigDecimal bd = BigDecimal.ZERO;
            for (DynamicObject entry : entryEntity) {
                bd = bd.add(entry.getBigDecimal("creditamount"));
            }
            this.getModel().setValue("creditamounttotal", bd);
        }
    }

    /**
     * 未选择银行账户或币种时，不能录入金额
     *
     * @param fieldName
     * @param newValue
     * @param row
     */
    private void isNullAccountBank(String fieldName, BigDecimal newValue, int row) {
        // The tip depends on which is missing: both, only the account, or only the currency. The
        // begin balance is reset to null, while row amounts are reset to zero at the given row.
        DynamicObject dynamicObject = this.getDynamicObject("accountbank");
        DynamicObject dynamicObjectCurr = this.getDynamicObject("currency");
        BigDecimal def = BigDecimal.ZERO;
        //期初余额重置为空，其他金额字段重置为零
        if (BEGINBALANCEAMT.equals(fieldName)) {
            def = null;
            // A begin balance that is being cleared to null needs no account or currency.
            if (newValue != null) {
                if (dynamicObject == null && dynamicObjectCurr == null) {
                    getView().showTipNotification(
                            ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u94f6\u884c\u8d26\u6237\u548c\u5e01\u79cd\u3002",
                                    "BankStatementManualEdit_2", "fi-cas-formplugin"));
                    this.getModel().setValue(fieldName, def);
                } else if (dynamicObject == null) {
                    getView().showTipNotification(
                            ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u94f6\u884c\u8d26\u6237\u3002",
                                    "BankStatementManualEdit_12", "fi-cas-formplugin"));
                    this.getModel().setValue(fieldName, def);
                } else if (dynamicObjectCurr == null) {
                    getView().showTipNotification(
                            ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u5e01\u79cd\u3002",
                                    "BankStatementManualEdit_13", "fi-cas-formplugin"));
                    this.getModel().setValue(fieldName, def);
                }
            }
        } else {
            // A row amount equal to zero skips the check, so zeros can be entered without an
            // account or currency.
            if (def.compareTo(newValue) != 0) {
                if (dynamicObject == null && dynamicObjectCurr == null) {
                    getView().showTipNotification(
                            ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u94f6\u884c\u8d26\u6237\u548c\u5e01\u79cd\u3002",
                                    "BankStatementManualEdit_2", "fi-cas-formplugin"));
                    this.getModel().setValue(fieldName, def, row);
                } else if (dynamicObject == null) {
                    getView().showTipNotification(
                            ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u94f6\u884c\u8d26\u6237\u3002",
                                    "BankStatementManualEdit_12", "fi-cas-formplugin"));
                    this.getModel().setValue(fieldName, def, row);
                } else if (dynamicObjectCurr == null) {
                    getView().showTipNotification(
                            ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u5e01\u79cd\u3002",
                                    "BankStatementManualEdit_13", "fi-cas-formplugin"));
                    this.getModel().setValue(fieldName, def, row);
                }
            }
        }
    }

    /**
     * 期初余额负数的判定
     */
    private void isNegativeJudge(BigDecimal value) {
        // Only warns; a negative begin balance stays in the model.
        if (value != null && value.compareTo(BigDecimal.ZERO) < 0) {
            getView().showTipNotification(ResManager.loadKDString("\u8f93\u5165\u91d1\u989d\u4e0d\u80fd\u5c0f\u4e8e\u96f6",
                    "BankStatementManualEdit_16", "fi-cas-formplugin"));
        }
    }

    /**
     * 币种过滤
     */
    private void fillCurrency() {
        BasedataEdit currencyF7 = (BasedataEdit) this.getControl("currency");
        // The currency picker always shows enabled currencies only. Once an account is chosen, it
        // further restricts them to the ids AccountBankHelper returns for that account.
        currencyF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter qFilter = new QFilter("enable", "=", "1");

            DynamicObject accountCash = (DynamicObject) this.getModel().getValue("accountbank");
            if (accountCash != null) {
                Set<Long> currencys = AccountBankHelper.getCurrencyPks(accountCash.getLong("id"));
                qFilter = qFilter.and(new QFilter("id", "in", currencys));
            }
            showParameter.getListFilterParameter().getQFilters().add(qFilter);
        });
    }


    /**
     * 导入分录
     */
    private void entryImportStart() {
        // The flag is cached before the modal opens and removed in closedCallBack. BillFormId is
        // this form's entity name and BillEntryId is the grid key, which the import form receives
        // as custom parameters.
        this.getPageCache().put("cas_entryimportCache", "true");
        FormShowParameter showForm = new FormShowParameter();
        showForm.setFormId("cas_entryimport");
        showForm.getOpenStyle().setShowType(ShowType.Modal);
        String billFormId = this.getModel().getDataEntityType().getName();
        Map<String, Object> params = new HashMap<>();
        params.put("BillFormId", billFormId);
        params.put("BillEntryId", ENTRYENTITY);
        showForm.setCustomParams(params);
        showForm.setCloseCallBack(new CloseCallBack(this, "cas_entryimport"));
        this.getView().showForm(showForm);
    }

    // 获取导入后的分录值，处理后数值放到分录中
    private void entryImportDataHandler(Map<String, Object> returnData) {
        // Flow: drop fully empty rows, remember the totals, create a row per returned map and fill
        // it with checks, then roll back on any error. Rollback deletes every row created by this
        // import and restores the remembered totals.
        BigDecimal debitamounttotal = BigDecimal.ZERO;
        BigDecimal creditamounttotal = BigDecimal.ZERO;
        BigDecimal creditamounttotalNum = BigDecimal.ZERO;
        BigDecimal debitamounttotalNum = BigDecimal.ZERO;
        BigDecimal debitamount = BigDecimal.ZERO;
        BigDecimal creditamount = BigDecimal.ZERO;
        // 导入前先删除分录中的空行
        DynamicObjectCollection entryEntitys = this.getModel().getEntryEntity(ENTRYENTITY);
        List<Integer> deleteList = new ArrayList<>(10);
        for (int i = 0; i < entryEntitys.size(); i++) {
            DynamicObject entrydy = entryEntitys.get(i);
            // 记录导入前的借贷合计
            debitamounttotal = debitamounttotal.add(entrydy.getBigDecimal("debitamount"));
            creditamounttotal = creditamounttotal.add(entrydy.getBigDecimal("creditamount"));
            creditamounttotalNum = creditamounttotal;
            debitamounttotalNum = debitamounttotal;
            //分录中字段全为空的行，记录行号，后续删除
            if (CasHelper.isEmpty(entrydy.getBigDecimal("debitamount"))
                    && CasHelper.isEmpty(entrydy.getBigDecimal("creditamount"))
                    && CasHelper.isEmpty(entrydy.getString("description"))
                    && CasHelper.isEmpty(entrydy.getString("oppunitname"))
                    && CasHelper.isEmpty(entrydy.getString("oppbank"))
                    && CasHelper.isEmpty(entrydy.getString("oppaccountnumber"))
                    && CasHelper.isEmpty(entrydy.getString("settlementtype"))
                    && CasHelper.isEmpty(entrydy.getString("settlementnumber"))
                    && CasHelper.isEmpty(entrydy.getString("bankcheckflag"))
                    && CasHelper.isEmpty(entrydy.getString("bankvouvherno"))
                    && CasHelper.isEmpty(entrydy.getString("sequencenumber"))
                    && CasHelper.isEmpty(entrydy.getString("cashier"))
                    && CasHelper.isEmpty(entrydy.getString("tradenumber"))
                    && CasHelper.isEmpty(entrydy.getString("vouchernumber"))) {
                deleteList.add(i);
            }
        }
        int[] emptyRowIndexes = new int[deleteList.size()];
        for (int i = 0; i < deleteList.size(); i++) {
            emptyRowIndexes[i] = deleteList.get(i);
        }
        // Empty rows are deleted before any new row is created, so the indexes later stored in
        // deleteList refer to the grid after this cleanup.
        this.getModel().deleteEntryRows(ENTRYENTITY, emptyRowIndexes);
        deleteList.clear();
        //处理获取到的返回数据
        List<Map<String, String>> rowDatas = (List<Map<String, String>>) returnData.get("rowDatas");
        StringBuilder errorInfo = new StringBuilder();
        boolean isdelete = false;
        for (int rowNum = 0; rowNum < rowDatas.size(); rowNum++) {
            Map<String, String> row = rowDatas.get(rowNum);
            //每行数据新建一条分录，记录行号以便出错时删除
            int rowIndex = this.getModel().createNewEntryRow(ENTRYENTITY);
            deleteList.add(rowIndex);
            // Both amounts are reset for each row, so the conflict check compares only the current
            // row's debit and credit.
            creditamount = BigDecimal.ZERO;
            debitamount = BigDecimal.ZERO;
            try {
                for (Map.Entry<String, String> entry : row.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    // Keys in this list are skipped when their value is null or empty. Any other
                    // key always proceeds, even with an empty value. Keys with no matching model
                    // property are then skipped.
                    if ((value != null && !CasHelper.isEmpty(value)) || !(
                            "entryentity_id".equals(key) || "debitamount".equals(key) || "creditamount".equals(key)
                                    || "description".equals(key) || "balanceamt".equals(key) || "oppunitname".equals(key)
                                    || "oppbank".equals(key) || "oppaccountnumber".equals(key) || "bankcheckflag".equals(key)
                                    || "bankvouvherno".equals(key) || "cashier".equals(key) || "vouchernumber".equals(key))) {
                        //进行值的设值
                        IDataEntityProperty property = null;
                        property = this.getModel().getProperty(key);
                        if (property == null) {
                            //没有找到相应的字段
                            continue;
                        }
                        switch (key) {
                            //对借方金额的解析设值处理
                            case "debitamount":
                                // A conflict is detected only if the credit was parsed earlier for
                                // this same row, so which case reports it depends on the map's
                                // iteration order. The amount parsed second is not written; its
                                // message is appended and isdelete is set.
                                debitamount = new BigDecimal(value);
                                this.getModel().setValue("debitamounttotal", debitamounttotal);
                                //逻辑处理成功数据无误可设置
                                if (creditamount.compareTo(BigDecimal.ZERO) != 0 && debitamount.compareTo(BigDecimal.ZERO) != 0) {
                                    String debitConflictMsg = String.format(
                                            ResManager.loadKDString("\u7b2c%1$s\u884c\uff1a%2$s\u5b57\u6bb5\uff0c\u501f\u65b9\u91d1\u989d\u4e0e\u8d37\u65b9\u91d1\u989d\uff0c\u540c\u4e00\u884c\u6570\u636e\u53ea\u80fd\u586b\u5199\u4e00\u4e2a\u6570\u503c\u3002",
                                                    "BankStatementManualEdit_18", "fi-cas-formplugin"),
                                            row.get("excelrow"), property.getDisplayName().getLocaleValue());
                                    errorInfo.append(debitConflictMsg);
                                    isdelete = true;
                                } else {
                                    // The running total grows only by accepted amounts. For
                                    // example, a pre-import total of 30 plus an accepted debit of
                                    // 10 gives 40.
                                    debitamounttotal = debitamounttotal.add(debitamount);
                                    this.getModel().setValue(key, debitamount, rowIndex);
                                }
                                break;
                            //对贷方金额的解析设值处理
                            case "creditamount":
                                creditamount = new BigDecimal(value);
                                //赋值贷款合计
                                this.getModel().setValue("creditamounttotal", creditamounttotal);
                                if (debitamount.compareTo(BigDecimal.ZERO) != 0 && creditamount.compareTo(BigDecimal.ZERO) != 0) {
                                    //设置异常标志，后续若进行回滚，且需进行错误提示
                                    String creditConflictMsg = String.format(
                                            ResManager.loadKDString("\u7b2c%1$s\u884c\uff1a%2$s\u5b57\u6bb5\uff0c\u501f\u65b9\u91d1\u989d\u4e0e\u8d37\u65b9\u91d1\u989d\uff0c\u540c\u4e00\u884c\u6570\u636e\u53ea\u80fd\u586b\u5199\u4e00\u4e2a\u6570\u503c\u3002",
                                                    "BankStatementManualEdit_18", "fi-cas-formplugin"),
                                            row.get("excelrow"), property.getDisplayName().getLocaleValue());
                                    errorInfo.append(creditConflictMsg);
                                    isdelete = true;
                                } else {
                                    creditamounttotal = creditamounttotal.add(creditamount);
                                    this.getModel().setValue(key, creditamount, rowIndex);
                                }
                                break;
                            case "bizdate":
                                // The value must parse as yyyy-MM-dd. When cs096 is false, the
                                // date must not precede the begin date of the current or start
                                // period; when it is true, the date must not be later than now.
                                // Accepted dates are written as the original string.
                                try {
                                    //一个特殊的判定，不能早于有组织的当前期间的第一天。同时确保日期不能是未来事件
                                    DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                                    long id = org.getLong("id");
                                    boolean cs096Boolean = SystemParameterHelper.getParameterBoolean(id, "cs096");
                                    SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
                                    Date date = sf.parse(value);
                                    if (!cs096Boolean) {
                                        DynamicObject initObj = PeriodHelper.getCasInitInfo(id);
                                        // 组织的当前期间
                                        DynamicObject currentperiod = initObj.getDynamicObject("currentperiod");
                                        if (ExtendConfigHelper.isInitOnlySet() && currentperiod == null) {
                                            currentperiod = initObj.getDynamicObject("startperiod");
                                        }
                                        Date begindate = currentperiod.getDate("begindate");
                                        if (begindate.compareTo(date) > 0) {
                                            String earlyDateMsg = String.format(
                                                    ResManager.loadKDString("\u7b2c%1$s\u884c\uff0c\u201c%2$s\u201d\u5b57\u6bb5\uff0c\u65e5\u671f\u4e0d\u80fd\u65e9\u4e8e\u6240\u9009\u7ec4\u7ec7\u7684\u5f53\u524d\u671f\u95f4\u7684\u7b2c\u4e00\u65e5\u3002",
                                                            "BankStatementManualEdit_7", "fi-cas-formplugin"),
                                                    row.get("excelrow"), property.getDisplayName().getLocaleValue());
                                            errorInfo.append(earlyDateMsg);
                                            isdelete = true;
                                        } else {
                                            getModel().setValue(key, value, rowIndex);
                                        }
                                    } else {
                                        if (date.compareTo(new Date()) > 0) {
                                            String futureDateMsg = String.format(
                                                    ResManager.loadKDString("\u7b2c%1$s\u884c\uff1a%2$s\u5b57\u6bb5\uff0c\u65e5\u671f\u5fc5\u987b\u4e3a\u5f53\u5929\u4e4b\u524d\u7684\u65e5\u671f\u3002",
                                                            "BankStatementManualEdit_8", "fi-cas-formplugin"),
                                                    row.get("excelrow"), property.getDisplayName().getLocaleValue());
                                            errorInfo.append(futureDateMsg);
                                            isdelete = true;
                                        } else {
                                            getModel().setValue(key, value, rowIndex);
                                        }
                                    }
                                } catch (Exception e) {
                                    throw new KDBizException(
                                            ResManager.loadKDString("\u65e5\u671f\u683c\u5f0f\u6709\u8bef\uff0c\u8bf7\u53c2\u80032020-01-01\u3002",
                                                    "BankStatementManualEdit_9", "fi-cas-formplugin"));
                                }
                                break;
                            case "description":
                            case "oppunitname":
                            case "oppbank":
                                // Text fields go through isTextMax, which truncates over-long
                                // values and appends a note without marking the import as failed.
                                isTextMax(key, property, value, row, errorInfo, rowIndex, isdelete);
                                break;
                            default:
                                // Any other property receives the raw string, and conversion is
                                // left to the model.
                                this.getModel().setValue(key, value, rowIndex);
                                break;
                        }
                    } else {
                        continue;
                    }
                }
                // 重新赋值借款合计和贷款合计
                this.getModel().setValue("creditamounttotal", creditamounttotal);
                this.getModel().setValue("debitamounttotal", debitamounttotal);
                // Any recorded error ends the row loop by throwing, so rows after the failing one
                // are never created.
                if (isdelete) {
                    //存在错误数据时直接回滚，并提示点击查看详情
                    throw new KDBizException(errorInfo.toString());
                }
            } catch (
                    KDBizException bizExp) {
                // 这里捕获后记录错误信息，后续进行回滚并提示
                logger.error("EntryImport >> data >> ", bizExp);
                // Errors already appended, such as amount or date conflicts, are not repeated. An
                // error thrown from elsewhere, such as the date-format error, adds its own message
                // and triggers the rollback.
                if (!isdelete) {
                    errorInfo.append(bizExp.getMessage());
                    isdelete = true;
                }
                break;
            }
        }
        //只要有返回的错误，删除本次导入的行
        if (isdelete) {
            int[] importedRowIndexes = new int[deleteList.size()];
            for (int i = 0; i < deleteList.size(); i++) {
                importedRowIndexes[i] = deleteList.get(i);
            }
            this.getModel().deleteEntryRows(ENTRYENTITY, importedRowIndexes);
            //恢复导入前的借款合计与贷款合计
            this.getModel().setValue("debitamounttotal", debitamounttotalNum);
            this.getModel().setValue("creditamounttotal", creditamounttotalNum);
        }
        // Any collected text, even truncation notes alone without a rollback, is shown in one
        // message whose details hold all the row messages.
        if (!CasHelper.isEmpty(errorInfo.toString())) {
            //显示错误信息
            getView().showMessage(
                    ResManager.loadKDString("\u90e8\u5206\u6570\u636e\u5bfc\u5165\u5f02\u5e38\uff0c\u8bf7\u70b9\u51fb\u201c\u5c55\u793a\u8be6\u60c5\u201d\u67e5\u770b\u3002",
                            "BankStatementManualEdit_19", "fi-cas-formplugin"), errorInfo.toString(),
                    MessageTypes.Default);
        }
    }

    /**
     * 判断是否属性是否小于最大值
     *
     * @param key
     * @param property
     * @param value
     * @param row
     * @param errorInfo
     * @param rowIndex
     * @param isdelete
     */
    public void isTextMax(String key, IDataEntityProperty property, String value, Map<String, String> row, StringBuilder errorInfo,
                          int rowIndex, boolean isdelete) {
        // When the property is not a TextAreaProp, a new TextAreaProp supplies the limit, and
        // truncation happens only when that limit is positive. For example, with a limit of 5,
        // "abcdefg" is stored as "abcde" and a note naming the Excel row is appended.
        TextAreaProp text = new TextAreaProp();
        if (property instanceof TextAreaProp) {
            text = (TextAreaProp) property;
        }
        if (text.getMaxLenth() > 0 && value.length() > text.getMaxLenth()) {
            value = value.substring(0, text.getMaxLenth());
            this.getModel().setValue(key, value, rowIndex);
            String overLimitMsg =
                    String.format(ResManager.loadKDString("\u7b2c%1$s\u884c\uff1a%2$s\u5b57\u6bb5\u6570\u636e\u8d85\u51fa\u6700\u5927\u9650\u5236\uff0c\u5df2\u622a\u53d6\u6709\u6548\u90e8\u5206\u3002", "BankStatementManualEdit_20",
                            "fi-cas-formplugin"), row.get("excelrow"), property.getDisplayName().getLocaleValue());
            errorInfo.append(overLimitMsg);
        } else {
            this.getModel().setValue(key, value, rowIndex);
        }
    }

}
