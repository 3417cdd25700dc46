/*
 * Edit-form plugin for a bill that changes the payee bank details on rows of a payment
 * application. When opened with a payApplyData custom parameter, it loads the source bill and
 * copies the header and the selected entry rows into entrys. After that, F7 pickers, button clicks
 * and property changes keep the changed account number (changerecacctbank), the account references
 * (chgpayeeaccbank, chguseraccbank), the changed bank (afterrecerbank) and the account name
 * (chgaccountname) consistent with each other. Each row's payeetype (supplier, customer, company
 * or employee) decides which picker or lookup applies, and close callbacks keyed by action id
 * bring selections back. On save or submit, each row's typed account number is looked up again as
 * a bank account record.
 */
package kd.fi.cas.formplugin.payinfochg;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.cas.business.opservice.helper.PaymentPayeeInfo;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.PayBusinessTypeEnum;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicListHelper;
import kd.fi.cas.info.SCAccountInfo;
import kd.fi.cas.util.EmptyUtil;

/**
 * Extends BillEditPlugin. The instance field isSelectBankF7 is shared between the afterrecerbank
 * and afterrecerbankname branches of propertyChanged, so that a write from one branch does not
 * start the other.
 */
public class PayInfoChgPayApplyPlugin extends BillEditPlugin {
    private final static String PAYEEACCOUNTBANK = "payeeaccountbank";
    /**
     * This is set to true while afterrecerbank writes its bank name, and set back to false right
     * after. While it is true, edits to afterrecerbankname skip the lookup by bank
     * name.
     */
    private boolean isSelectBankF7 = false;

    /**
     * Wires the controls each time the form registers listeners. The account-number text field
     * gets a button listener so its button reaches click, the two base-data F7 fields get
     * before-select handlers, and the bank-name field gets a click listener that opens the bank
     * F7.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The cast relies on changerecacctbank being a text field with a button;
        // addButtonClickListener routes that button to the click method below.
        TextEdit payeeBankNum = getView().getControl("changerecacctbank");
        //收款人账号
        payeeBankNum.addButtonClickListener(this);
        //供应商
        ePayeeAccBank();
        //个人 账号
        eUserAccBank();
        //变更后收款方银行
        this.addClickListeners("afterrecerbankname");

    }

    /**
     * Clearing the data-changed flag before the close means the form closes without the
     * unsaved-changes prompt, even after fields were edited.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        getModel().setDataChanged(false);
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only the save and submit operation keys start the row pass; any other key passes through
        // to the superclass unchanged.
        if (Objects.equals(operateKey, "save") || Objects.equals(operateKey, "submit")) {
            // Rows of entrys are processed in index order. The pass only updates fields and never
            // cancels the operation.
            DynamicObjectCollection payApplyEntry = getModel().getEntryEntity("entrys");
            List<String> errorRows = new ArrayList<>();
            for (int rowIndex = 0; rowIndex < payApplyEntry.size(); rowIndex++) {

                fillByPayeeType(errorRows, rowIndex);

            }
        }
    }

    /**
     * 根据收款方类型更新分录的变更后收款方银行信息
     *
     * @param errorRows 错误行
     * @param rowIndex  当前行
     */
    private void fillByPayeeType(List<String> errorRows, int rowIndex) {
        // Supplier and customer rows are checked against the internal organisation linked to the
        // payee for the bill org, while company rows use the payee record itself as the
        // organisation. Employee rows and rows of any other type are left unchanged.
        if (isSupplier(rowIndex) || isCustomer(rowIndex)) {
            // recerid and payeetype together identify the payee, with payeetype used as the entity
            // name for loadSingle. A null or zero id, or a blank type, skips the lookup; the same
            // pattern recurs throughout this class.
            Long recerid = (Long) getModel().getValue("recerid", rowIndex);
            String payeetype = (String) getModel().getValue("payeetype", rowIndex);
            DynamicObject ePayee = null;
            if (recerid != null && recerid != 0L && StringUtils.isNotBlank(payeetype)) {
                ePayee = BusinessDataServiceHelper.loadSingle(recerid, payeetype);
                if (ePayee != null) {
                    // When the payee has no internal organisation, the row is left as it is and
                    // keeps whatever account reference it already has.
                    DynamicObject internalOrg = BaseDataHelper.getInternalOrg(getDynamicObject("org"), ePayee);
                    if (internalOrg != null) {
                        this.checkPayeeAccBank(errorRows, rowIndex, internalOrg);
                    }
                }
            }
        } else if (isCompany(rowIndex)) {

            Long recerid = (Long) getModel().getValue("recerid", rowIndex);
            String payeetype = (String) getModel().getValue("payeetype", rowIndex);
            DynamicObject ePayee = null;
            if (recerid != null && recerid != 0L && StringUtils.isNotBlank(payeetype)) {
                ePayee = BusinessDataServiceHelper.loadSingle(recerid, payeetype);
                if (ePayee != null) {
                    // For a company payee, the loaded record is passed where the organisation is
                    // expected, so it becomes the use-organisation for the bank account filter.
                    this.checkPayeeAccBank(errorRows, rowIndex, ePayee);
                }
            }

        }
    }

    /**
     * Looks up the bd_accountbanks record whose account number equals the row's changerecacctbank
     * text, limited to accounts the given organisation may use. It then aligns the row's
     * chgpayeeaccbank and afterrecerbank with that record.
     */
    private void checkPayeeAccBank(List<String> errorRows, int rowIndex, DynamicObject internalOrg) {
        getModel().getValue("changerecacctbank");
        // A blank account number leaves the row untouched, including any chgpayeeaccbank already
        // set.
        if (StringUtils.isBlank(getModel().getValue("changerecacctbank", rowIndex))) {
            return;
        }
        QFilter bankNumberFilter = new QFilter("bankaccountnumber", "=", getModel().getValue("changerecacctbank", rowIndex));
        QFilter useOrgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountbanks", (Long) internalOrg.getPkValue());
        // Only id and bank.bebank are loaded. If several accounts match, the first one returned is
        // used.
        DynamicObject[] bankAccounts = BusinessDataServiceHelper.load("bd_accountbanks", "id, bank.bebank", new QFilter[]{useOrgFilter, bankNumberFilter});
        if (bankAccounts == null || bankAccounts.length == 0) {

            // No match clears the account reference, so a typed number that does not exist for
            // this organisation is kept only as text.
            getModel().setValue("chgpayeeaccbank", null, rowIndex);
        } else {
            getModel().setValue("chgpayeeaccbank", bankAccounts[0].getPkValue(), rowIndex);
            //根据收款方信息带出户名
            String accountName = (String) getModel().getValue("chgaccountname", rowIndex);
            // The account name is filled only when it is empty, so a name the user typed is kept.
            // Passing null returnData makes fillAccountName derive the name from the row's current
            // references.
            if (StringUtils.isEmpty(accountName)) {
                fillAccountName(rowIndex, null);
            }
            DynamicObject beBank = (DynamicObject) bankAccounts[0].get("bank.bebank");
            // The afterrecerbank branch of propertyChanged fills the bank name, province, city and
            // union number from this bank.
            getModel().setValue("afterrecerbank", beBank, rowIndex);
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * Builds a new change bill from a payment application described by the payApplyData custom
     * parameter. That parameter is a JSON object with sourceType (an entity name), sourceId and a
     * selectRow array of source entry indexes. Without the parameter, the new bill keeps its
     * defaults.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        String dataJsonStr = (String) this.getView().getFormShowParameter().getCustomParam("payApplyData");
        if (StringUtils.isNotEmpty(dataJsonStr)) {
            JSONObject data = JSONObject.parseObject(dataJsonStr);
            String sourceType = data.getString("sourceType");
            Long sourceId = data.getLong("sourceId");
            // Both the source entity name and the id are needed to load the bill, so if either is
            // missing the method stops before any field is set.
            if (sourceType == null || sourceId == null) {
                return;
            }
            //查询源单并填充信息
            DynamicObject bizBill = BusinessDataServiceHelper.loadSingleFromCache(sourceId, sourceType);
            BillModel model = (BillModel) this.getModel();
            //单据状态
            model.setValue("billstatus", "A");

            //源单信息
            model.setValue("sourcebillno", bizBill.get("billno"));
            //变更类型
            model.setValue("chgtype", "recchg");
            //源单单据类型
            model.setValue("sourcetype", sourceType);
            //源单Id
            model.setValue("sourcebillid", sourceId);
            //币别
            model.setValue("sourcecurrency", bizBill.get("payeecurrency"));
            //付款组织
            DynamicObject orgObj = bizBill.getDynamicObject("payorg");
            //申请人员
            model.setValue("applyuser", Long.valueOf(RequestContext.get().getUserId()));
            //变更人员
            model.setValue("alterationuser", Long.valueOf(RequestContext.get().getUserId()));
            //所属组织
            Long org = null;
            // A source bill without a payment org leaves org null rather than failing here.
            if (!CasHelper.isEmpty(orgObj)) {
                org = (Long) orgObj.getPkValue();
            }
            model.setValue("org", org);
            // Existing rows are removed first, so the entry ends up holding only the rows picked
            // in selectRow, one new row per index.
            getModel().deleteEntryData("entrys");
            JSONArray selectRow = data.getJSONArray("selectRow");
            selectRow.forEach(item -> {
                // Only Integer entries are used as indexes into cas_payapplyentry; any other JSON
                // value is skipped. For selectRow [0, 2], two rows are created, copied from source
                // entries 0 and 2 in that order.
                if (item instanceof Integer) {
                    Integer index = Integer.valueOf(item.toString());
                    int entrys = getModel().createNewEntryRow("entrys");
                    DynamicObjectCollection cas_payapplyentry = bizBill.getDynamicObjectCollection("cas_payapplyentry");
                    DynamicObject e_settlementtype = cas_payapplyentry.get(index).getDynamicObject("e_settlementtype");
                    //结算方式
                    model.setValue("settletype", e_settlementtype != null ? e_settlementtype.getPkValue() : null, entrys);
                    //业务类型
                    model.setValue("businesstype", cas_payapplyentry.get(index).getString("e_businesstype"), entrys);
                    //收款方金额
                    model.setValue("payeeamount", cas_payapplyentry.get(index).getBigDecimal("e_payeeamount"), entrys);
                    //收款方类型
                    model.setValue("payeetype", cas_payapplyentry.get(index).getString("e_payeetype"), entrys);
                    //收款方名称
                    model.setValue("recername", cas_payapplyentry.get(index).getString("e_payeename"), entrys);
                    //收款方银行账号   变更后收款方银行账号
                    String recacctbank = cas_payapplyentry.get(index).getString("e_payeeaccbanknum");
                    // When the source's changed account number is not blank, it wins over the
                    // original number, so a further change starts from the latest number.
                    if (StringUtils.isNotBlank(cas_payapplyentry.get(index).getString("e_chgpayeeaccbanknum"))) {
                        recacctbank = cas_payapplyentry.get(index).getString("e_chgpayeeaccbanknum");
                    }
                    model.setValue("recacctbank", recacctbank, entrys);
                    //单位编码
                    model.setValue("institutioncode", cas_payapplyentry.get(index).getString("e_institutioncode"), entrys);
                    //单位名称
                    model.setValue("institutionname", cas_payapplyentry.get(index).getString("e_institutionname"), entrys);
                    //变更后收款方银行
                    String payeeBankName;
                    // The bank name follows the same precedence: e_chgpayeebankname if present,
                    // otherwise e_payeebankname.
                    if (EmptyUtil.isNoEmpty(cas_payapplyentry.get(index).getString("e_chgpayeebankname"))) {
                        payeeBankName = cas_payapplyentry.get(index).getString("e_chgpayeebankname");
                    } else {
                        payeeBankName = cas_payapplyentry.get(index).getString("e_payeebankname");
                    }
                    model.setValue("payeebankname", payeeBankName, entrys);
                    //收款人，收款方
                    model.setValue("recerid", cas_payapplyentry.get(index).getLong("e_payeeid"), entrys);
                    //源单分录id
                    model.setValue("sourceentryid", cas_payapplyentry.get(index).getPkValue(), entrys);
                }
            });
        }
    }

    /**
     * Keeps the dependent payee-account fields consistent when one of them changes. Each of the
     * three if blocks and the switch tests a different fieldKey, so a single event matches at most
     * one of them.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change-set entry is read. rowIndex comes from the current row of entrys,
        // while the afterrecerbank case uses the change set's own row index.
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entrys");
        // This is a reference comparison: it returns early only when both values are the same
        // object, for example both null. Equal but distinct values still pass.
        if (newValue == oldValue) {
            return;
        }
        // A picked bank account becomes the source of the number and bank. The dependent fields
        // are cleared first and then refilled from a PaymentPayeeInfo built from the account.
        // chguseraccbank is cleared, just as the chguseraccbank branch clears chgpayeeaccbank, so
        // a row keeps only one of the two references.
        if (fieldKey.equals("chgpayeeaccbank")) {
            if (newValue != null) {
                this.setValue("chgpayeeaccbankid", null);
                this.setValue("changerecacctbank", null);
                this.setValue("afterrecerbank", null);
                this.setValue("chguseraccbank", null);
                PaymentPayeeInfo paymentPayeeInfo = PaymentPayeeInfo.createByAccountBank((DynamicObject) newValue);
                this.setValue("changerecacctbank", paymentPayeeInfo.getAccountNumber());
                this.setValue("chgpayeeaccbankid", ((DynamicObject) newValue).getPkValue());
                this.setValue("afterrecerbank", paymentPayeeInfo.getBebankId());
            }
        }
        // An employee payee account supplies the number from payeraccount and the bank from
        // payerbank. chgpayeeaccbankid then holds this payee-account id rather than a bank-account
        // id.
        if (fieldKey.equals("chguseraccbank")) {
            if (newValue != null) {
                this.setValue("chgpayeeaccbank", null);
                this.setValue("chgpayeeaccbankid", null);
                this.setValue("changerecacctbank", null);
                this.setValue("afterrecerbank", null);
                DynamicObject erPayee = (DynamicObject) newValue;
                this.setValue("changerecacctbank", erPayee.getString("payeraccount"));
                this.setValue("chgpayeeaccbankid", erPayee.getPkValue());
                this.setValue("afterrecerbank", erPayee.getDynamicObject("payerbank"));
                //根据收款方信息带出户名
                fillAccountName(this.getModel().getEntryCurrentRowIndex("entrys"), null);
            }
        }
        // A typed account number drops the chosen bank account only when that account's number
        // differs from the new text, so retyping the same number keeps the link. Example: with an
        // account numbered 6222 selected, typing 6223 clears chgpayeeaccbank and afterrecerbank.
        if (fieldKey.equals("changerecacctbank")) {
            if (newValue != null) {
                DynamicObject payeeAccBank = (DynamicObject) this.getValue("chgpayeeaccbank", rowIndex);
                if (payeeAccBank != null && !Objects.equals(payeeAccBank.get("number"), newValue)) {
                    this.setValue("chgpayeeaccbank", null, rowIndex);
                    this.setValue("afterrecerbank", null, rowIndex);
                }
                //录入回车带出户名
                fillAccountName(rowIndex, null);

                //清空账号
                if (StringUtils.isEmpty((String) newValue)) {
                    // An empty string, unlike null which is skipped above, also clears the
                    // employee account and the bank fields, including the bank name.
                    this.setValue("chguseraccbank", null, rowIndex);
                    this.setValue("afterrecerbank", null, rowIndex);
                    this.setValue("afterrecerbankname", null, rowIndex);
                }

            }
        }
        switch (fieldKey) {

            //处理变更后收款方银行
            case "afterrecerbank":
                // A bank picked in afterrecerbank copies its name, province, city and union number
                // into the row the change came from.
                DynamicObject newAfterBank = (DynamicObject) e.getChangeSet()[0].getNewValue();
                int index = e.getChangeSet()[0].getRowIndex();
                if (EmptyUtil.isNoEmpty(newAfterBank)) {
                    // 联行号
                    this.isSelectBankF7 = true;
                    // isSelectBankF7 is raised around this write so that the afterrecerbankname
                    // case does not search bd_bebank by the name and set afterrecerbank again. It
                    // must be lowered right afterwards so that names typed later are still looked
                    // up.
                    this.getModel().setValue("afterrecerbankname", newAfterBank.getString("name"), index);
                    this.isSelectBankF7 = false;
                    this.getModel().setValue("afterrecprovince", newAfterBank.getString("provincetxt"), index);
                    this.getModel().setValue("afterreccity", newAfterBank.getString("citytxt"), index);
                    this.getModel().setValue("afterrecbanknumber", newAfterBank.getString("union_number"), index);
                } else {
                    // 收款方银行信息
                    this.getModel().setValue("afterrecprovince", null, index);
                    // Clearing the bank clears only province, city and union number, and leaves
                    // afterrecerbankname as it is.
                    this.getModel().setValue("afterreccity", null, index);
                    this.getModel().setValue("afterrecbanknumber", null, index);
                }
                break;
            case "afterrecerbankname":
                if (this.isSelectBankF7) {
                    break;
                }
                // A typed bank name is matched exactly against enabled, audited bd_bebank records.
                // Exactly one match selects that bank; zero or several matches clear
                // afterrecerbank, so two banks sharing a name leave the bank empty.
                String bankName = (String) e.getChangeSet()[0].getNewValue();
                if (EmptyUtil.isNoEmpty(bankName)) {
                    QFilter qFilter = new QFilter("name", "=", bankName);
                    qFilter = qFilter.and(new QFilter("enable", "=", "1"));
                    qFilter = qFilter.and(new QFilter("status", "=", BillStatusEnum.AUDIT.getValue()));
                    QFilter[] qFilters = {qFilter};
                    DynamicObject[] bankList = BusinessDataServiceHelper.load("bd_bebank",
                            "id,name,number,provincetxt,citytxt,union_number", qFilters);
                    if (bankList != null && bankList.length == 1) {
                        // Unlike the afterrecerbank case, this write passes no row index.
                        this.getModel().setValue("afterrecerbank", bankList[0]);
                    } else {
                        this.getModel().setValue("afterrecerbank", null);
                    }
                } else {
                    this.getModel().setValue("afterrecerbank", null);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Routes the account-number button to the picker that fits the current payee type. Employees
     * get the payee-account F7, suppliers and customers get showAccountBankInfoF7, and companies
     * get the bank-account F7; any other type does nothing.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        // The key is lower-cased before comparing, which is why every match below uses lower-case
        // keys.
        String key = control.getKey().toLowerCase();
        if (StringUtils.equals(key, "changerecacctbank")) {
            if (this.isUser()) {
                BasedataEdit erPayee = (BasedataEdit) this.getControl("chguseraccbank");
                erPayee.click();
            } else if (this.isSupplier() || this.isCustomer()) {
                this.showAccountBankInfoF7();
            } else if (this.isCompany()) {
                BasedataEdit payeeAcctBank = (BasedataEdit) this.getControl("chgpayeeaccbank");
                payeeAcctBank.click();
            }
        }

        switch (key) {
            case "afterrecerbankname":
                // Clicking the bank-name text opens the afterrecerbank base-data F7. A choice made
                // there reaches the afterrecerbank case of propertyChanged, which fills in the
                // name.
                BasedataEdit changeBankF7 = (BasedataEdit) this.getControl("afterrecerbank");
                changeBankF7.click();
                break;
            default:
                break;
        }
    }

    /**
     * 显示对应往来对象的银行列表
     */
    private void showAccountBankInfoF7() {
        // Picks the account source for a supplier or customer payee. Without an internal
        // organisation, the payee's bank info list opens. With one, the CS126 parameter of the
        // bill org decides: 1 opens the bank-account F7, 2 the payee's bank info, and 3 a
        // free-choice form over both. Any other value opens nothing.
        Long recerid = (Long) this.getModel().getValue("recerid");
        String payeetype = (String) this.getModel().getValue("payeetype");
        DynamicObject ePayee = null;
        if (recerid != null && recerid != 0 && StringUtils.isNotBlank(payeetype)) {
            ePayee = BusinessDataServiceHelper.loadSingle(recerid, payeetype);
        }

        DynamicObject internalOrg = null;
        if (ePayee != null) {
            // Unlike fillByPayeeType, this resolves the internal organisation from the payee
            // alone, without the bill org.
            internalOrg = BaseDataHelper.getInternalOrg(ePayee);
            int internalAccSource = BaseDataHelper.getCS126Param(this.getDynamicObject("org"));
            if (internalOrg != null) {
                if (internalAccSource == 1) {
                    BasedataEdit ePayeeAccBank = (BasedataEdit) this.getControl("chgpayeeaccbank");
                    ePayeeAccBank.click();
                } else {
                    if (internalAccSource == 2) {
                        this.showCusOrSupBankInfo(ePayee);
                    } else if (internalAccSource == 3) {
                        // The free-choice form receives both filter sets as serialized strings,
                        // plus the payee id and entity. Its result comes back through
                        // closedCallBack under freeSelect.
                        FormShowParameter fsp = new FormShowParameter();
                        fsp.setFormId("bd_freechoice");

                        List<QFilter> bankAccountFilters = this.getPayeeAccBankQFilter();
                        fsp.setCustomParam("bankAccountFilters",
                                (Object) bankAccountFilters.stream().map(QFilter::toSerializedString).collect(Collectors.toList()));

                        fsp.setCustomParam("payeeId", ePayee.getPkValue());
                        // Any payee that is not a supplier is sent as bd_customer. This method is
                        // called only from click's supplier-or-customer branch.
                        fsp.setCustomParam("payeeType", this.isSupplier() ? "bd_supplier" : "bd_customer");
                        List<QFilter> cusOrSupBankInfoQFilters = this.getCusOrSupBankInfoQFilters();
                        fsp.setCustomParam("cusOrSupFilters", cusOrSupBankInfoQFilters.stream().map(QFilter::toSerializedString).collect(Collectors.toList()));
                        fsp.setCustomParam("systemName", "cas");
                        CloseCallBack closeCallBack = new CloseCallBack(this, "freeSelect");
                        fsp.setCloseCallBack(closeCallBack);
                        // The form opens modally, so the close callback arrives before further
                        // edits.
                        fsp.getOpenStyle().setShowType(ShowType.Modal);
                        this.getView().showForm(fsp);
                    }
                }
            } else {
                this.showCusOrSupBankInfo(ePayee);
            }

        }
    }

    /**
     *  根据供应商/客商获取银行账号
     * @param ePayee
     */
    private void showCusOrSupBankInfo(DynamicObject ePayee) {
        // Opens the payee's bank info list only when BaseDataHelper finds a default bank entry.
        // Otherwise a tip is shown and nothing opens.
        SCAccountInfo defaultBankInfo = BaseDataHelper.getDefaultBankInfo(ePayee);
        if (defaultBankInfo == null) {
            //请维护对应客商的银行信息。
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u7ef4\u62a4\u5bf9\u5e94\u5ba2\u5546\u7684\u94f6\u884c\u4fe1\u606f\u3002", "PayApplyEdit_1", "fi-cas-formplugin"));
                    return;
        } else {
            ListShowParameter lsp;
            if (this.isSupplier()) {
                lsp = DynamicListHelper.getSupplierBankInfoShowParameter(ePayee.getPkValue());
            } else {
                lsp = DynamicListHelper.getCustomerBankInfoShowParameter(ePayee.getPkValue());
            }

            // The selection returns under payeeaccountbank, where the id is read from the entry
            // primary keys of the list rows.
            CloseCallBack closeCallBack = new CloseCallBack(this, "payeeaccountbank");
            lsp.setCloseCallBack(closeCallBack);

            // setFilter replaces the list's filter with the currency filter, so only bank entries
            // in the source currency are listed.
            lsp.getListFilterParameter().setFilter(this.getCurrencyFilter());
            this.getView().showForm(lsp);
        }
    }

    /**
     * Builds the filters for choosing a bank account: normal or frozen status, the source
     * currency, the payee's organisation when one is found, and the electronic-payment flag. It
     * reads the sourcecurrency header field, which must be set, and the current row of entrys.
     */
    private List<QFilter> getPayeeAccBankQFilter() {
        List<QFilter> qFilters = new ArrayList(10);
        QFilter qFilter = new QFilter("acctstatus", "in", new String[]{"normal", "freeze"});
        qFilters.add(qFilter);
        DynamicObject currency = (DynamicObject) this.getModel().getValue("sourcecurrency");
        qFilters.add(new QFilter("currency.fbasedataid.id", "in", currency.getPkValue()));
        // 当前组织下所有账号
        Long recerid = (Long) this.getModel().getValue("recerid");
        String payeetype = (String) this.getModel().getValue("payeetype");
        if (EmptyUtil.isNoEmpty(recerid) && StringUtils.isNotBlank(payeetype)) {
            DynamicObject payee = BusinessDataServiceHelper.loadSingle(recerid, payeetype);
            DynamicObject useOrg;
            // For company payees the payee record is the organisation; other payees use the
            // internal org tied to the bill org, and no organisation filter is added when none is
            // found.
            if (this.isCompany()) {
                useOrg = payee;
            } else {
                useOrg = BaseDataHelper.getInternalOrg(this.getDynamicObject("org"), payee);
            }

            if (useOrg != null) {
                QFilter useOrgFilter = AccountBankHelper.getAccountBankFilterByOrg((Long) useOrg.getPkValue());
                qFilters.add(useOrgFilter);
            }
        }

        //获取电子账号
        String filterIsElec = "0";
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entrys", this.getModel().getEntryCurrentRowIndex("entrys"));
        DynamicObject settletype = entryRowEntity.getDynamicObject("settletype");
        String businessType = entryRowEntity.getString("businesstype");
        boolean isDcep = BaseDataHelper.isSettleTypeDcep(settletype);
        // Only a row whose settle type passes isSettleTypeDcep and whose business type is WALLETUP
        // or WALLETTRANSFER asks for iselecpayment 1. Every other row asks for 0, so the two
        // account sets never mix.
        if (isDcep && (PayBusinessTypeEnum.WALLETUP.getValue().equals(businessType) || PayBusinessTypeEnum.WALLETTRANSFER.getValue().equals(businessType))) {
            filterIsElec = "1";
        }
        qFilters.add(new QFilter("iselecpayment", "=", filterIsElec));
        return qFilters;
    }

    private List<QFilter> getCusOrSupBankInfoQFilters() {
        // Wraps the single currency filter in a list, in the form the free-choice parameters
        // expect.
        List<QFilter> qFilters = new ArrayList<>(10);
        qFilters.add(this.getCurrencyFilter());
        return qFilters;
    }

    /**
     * Before the chgpayeeaccbank F7 opens, adds the bank-account filters and a close callback. The
     * F7 is cancelled when the bill has no source currency.
     */
    private void ePayeeAccBank() {
        BasedataEdit payeeAcctBankF7 = (BasedataEdit) this.getControl("chgpayeeaccbank");
        payeeAcctBankF7.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
            ListShowParameter showPara = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilters = this.getPayeeAccBankQFilter();
            DynamicObject currency = (DynamicObject) this.getModel().getValue("sourcecurrency");
            if (EmptyUtil.isEmpty(currency)) {
                //用户未填写币别，无法过滤银行账号。
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // 当前组织下所有账号
            Long recerid = (Long) this.getModel().getValue("recerid");
            String payeetype = (String) this.getModel().getValue("payeetype");
            DynamicObject payee = null;
            if (recerid != null && recerid != 0L && StringUtils.isNotBlank(payeetype)) {
                payee = BusinessDataServiceHelper.loadSingle(recerid, payeetype);
                DynamicObject useOrg;
                if (this.isCompany()) {
                    useOrg = payee;
                } else {
                    useOrg = BaseDataHelper.getInternalOrg(this.getDynamicObject("org"), payee);
                }

                // The list parameter is customised by DynamicListHelper only for supplier or
                // customer payees that have an internal organisation.
                if (this.isCustomer() || this.isSupplier()) {
                    if (useOrg != null) {
                        DynamicListHelper.customBankInfoListFormParameter(showPara);
                    }
                }
            }

            showPara.setCustomParam("isclearcorefilter", "true");
            // The filters are appended to the list's existing QFilters rather than replacing them.
            if (EmptyUtil.isNoEmpty(qFilters)) {
                qFilters.forEach((f) -> {
                    showPara.getListFilterParameter().getQFilters().add(f);
                });
            }

            // The chosen account returns under chgpayeeaccbank, where only the account name is
            // refreshed.
            showPara.setCloseCallBack(new CloseCallBack(this, "chgpayeeaccbank"));
        });
    }

    /**
     * Limits the chguseraccbank F7 to payee accounts of the row's payee, and sets its close
     * callback. When the row has no payee, neither a filter nor a callback is added.
     */
    private void eUserAccBank() {
        BasedataEdit eUserAccBankF7 = (BasedataEdit) this.getControl("chguseraccbank");

        eUserAccBankF7.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
            Long recerid = (Long) this.getModel().getValue("recerid");
            String payeetype = (String) this.getModel().getValue("payeetype");
            DynamicObject ePayee = null;
            if (recerid != null && recerid != 0 && StringUtils.isNotBlank(payeetype)) {
                ePayee = BusinessDataServiceHelper.loadSingle(recerid, payeetype);
            }

            if (ePayee != null) {
                QFilter qFilter = new QFilter("payer", "=", ePayee.getPkValue());
                ListShowParameter showPara = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                DynamicObject currency = (DynamicObject) this.getModel().getValue("sourcecurrency");
                if (currency != null) {
                    qFilter.and(new QFilter("currency.id", "is null", (Object) null).or((new QFilter("currency.id", "=", 0)).or(new QFilter("currency.id", "=", currency.getPkValue()))));
                }

                // setFilter sets the main filter. After that, any preset QFilter whose text
                // contains t_er_Payee_U is dropped from the list's filters.
                showPara.getListFilterParameter().setFilter(qFilter);
                List<QFilter> qFilters = showPara.getListFilterParameter().getQFilters();
                qFilters.removeIf((q) -> {
                    return q.toString().contains("t_er_Payee_U");
                });
                showPara.setCloseCallBack(new CloseCallBack(this, "chguseraccbank"));
            }
        });
    }

    /**
     * Dispatches on the action id. payeeaccountbank reads the entry key of the picked bank info
     * row, chgpayeeaccbank and chguseraccbank read the list primary key, and freeSelect reads a
     * map holding id and entity.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData;
        if ("payeeaccountbank".equals(actionId)) {
            returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                ListSelectedRowCollection rowInfo = (ListSelectedRowCollection) returnData;
                // Only the first selected row is used.
                Object entryKey = rowInfo.getEntryPrimaryKeyValues()[0];
                String asstActType = this.getString("payeetype");
                // Loads the bank info for the row's payeetype entity. bindAccountBankInfo then
                // sets the number and bank, or clears them when nothing is found.
                SCAccountInfo scAccountInfo = BaseDataHelper.loadBankInfo(asstActType, (Long) entryKey);
                this.bindAccountBankInfo(scAccountInfo);
                //变更后收款方账号回写账号户名
                this.fillAccountName(this.getModel().getEntryCurrentRowIndex("entrys"), returnData);
            }
        } else if ("chgpayeeaccbank".equals(actionId)) {
            returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                //变更后收款方账号回写账号户名
                this.fillAccountName(this.getModel().getEntryCurrentRowIndex("entrys"), returnData);
            }
        } else if ("chguseraccbank".equals(actionId)) {
            returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                //变更后收款方账号回写账号户名
                this.fillAccountName(this.getModel().getEntryCurrentRowIndex("entrys"), returnData);
                ListSelectedRowCollection rowInfo = (ListSelectedRowCollection) returnData;
                Object entryKey = rowInfo.getPrimaryKeyValues()[0];
                // Setting chguseraccbank last makes the employee account the row's reference, and
                // its propertyChanged branch clears chgpayeeaccbank.
                this.setValue("chguseraccbank", entryKey);
            }
        } else if ("freeSelect".equalsIgnoreCase(actionId)) {
            // A null map means the form closed without a choice, so the account name falls back to
            // the payee name in recer.
            Map<String, Object> returnMap = (Map) closedCallBackEvent.getReturnData();
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entrys");
            if (returnMap != null) {
                Object id = returnMap.get("id");
                Object entity = returnMap.get("entity");
                // A bd_accountbanks result is treated as a bank account, whose name is filled and
                // which becomes chgpayeeaccbank. Any other entity name is loaded as the payee's
                // bank info.
                if ("bd_accountbanks".equals(entity)) {
                    this.fillAccountNameByBankAccount(id, rowIndex);
                    this.setValue("chgpayeeaccbank", id, rowIndex);
                } else {
                    SCAccountInfo scAccountInfo = BaseDataHelper.loadBankInfo(entity.toString(), (Long) id);
                    this.bindAccountBankInfo(scAccountInfo);
                    this.setValue("chgaccountname", scAccountInfo.getAccountName(), rowIndex);
                }
            } else {
                this.setValue("chgaccountname", this.getValue("recer"), rowIndex);
            }
        }

    }

    /**
     * Sets chgaccountname for a row from its payee type and an optional list selection, where null
     * returnData means derive the name from the row's current references. Company rows, and
     * supplier or customer rows with an internal organisation, use the bank-account record.
     * Employee rows use er_payeer, and other supplier or customer rows use their bank info or fall
     * back to recer.
     */
    private void fillAccountName(int rowIndex, Object returnData) {
        Long recerid = (Long) this.getModel().getValue("recerid", rowIndex);
        String payeetype = (String) this.getModel().getValue("payeetype", rowIndex);
        DynamicObject baseData = null;
        if (recerid != null && recerid != 0L && StringUtils.isNotBlank(payeetype)) {
            baseData = BusinessDataServiceHelper.loadSingle(recerid, payeetype);
        }

        // Row-level checks choose this branch, and the company and employee checks inside it read
        // the same row's payeetype.
        if (!this.isSupplier(rowIndex) && !this.isCustomer(rowIndex)) {
            if (this.isCompany(rowIndex)) {
                this.fillAccountNameByReturnData(rowIndex, returnData);
            } else if (this.isAimType(AsstActTypeEnum.EMPLOYEE, rowIndex)) {
                if (returnData != null) {
                    ListSelectedRowCollection rowInfo = (ListSelectedRowCollection) returnData;
                    Object entryKey = rowInfo.getPrimaryKeyValues()[0];
                    // From a selection, an employee row takes the name, number and bank from the
                    // picked er_payeer record.
                    DynamicObject payeer = BusinessDataServiceHelper.loadSingle(entryKey, "er_payeer");
                    this.setValue("chgaccountname", payeer.get("payeraccountname"), rowIndex);
                    this.setValue("changerecacctbank", payeer.get("payeraccount"), rowIndex);
                    this.setValue("afterrecerbank", payeer.get("payerbank"), rowIndex);
                } else {
                    DynamicObject userAccBank = (DynamicObject) this.getValue("chguseraccbank", rowIndex);
                    if (userAccBank != null) {
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(userAccBank.getPkValue(), "er_payeer");
                        this.setValue("chgaccountname", dynamicObject.get("payeraccountname"), rowIndex);
                    } else {
                        // With neither a selection nor an employee account, the payee name in
                        // recer is used.
                        this.setValue("chgaccountname", this.getValue("recer"), rowIndex);
                    }
                }
            }
        } else {
            DynamicObject internalOrg = BaseDataHelper.getInternalOrg(this.getDynamicObject("org"), baseData);
            // Without an internal organisation, the selection is read from the entry primary keys
            // of the payee's bank info list.
            if (internalOrg == null) {
                if (returnData != null) {
                    ListSelectedRowCollection rowInfo = (ListSelectedRowCollection) returnData;
                    Object entryKey = rowInfo.getEntryPrimaryKeyValues()[0];
                    // A selection with no loaded payee leaves the name unchanged.
                    if (baseData != null) {
                        SCAccountInfo bankInfo = BaseDataHelper.loadBankInfo(baseData.getDataEntityType().getName(), (Long) entryKey);
                        this.setValue("chgaccountname", bankInfo.getAccountName(), rowIndex);
                    }
                } else {
                    this.setValue("chgaccountname", this.getValue("recer"), rowIndex);
                }
            } else {
                this.fillAccountNameByReturnData(rowIndex, returnData);
            }
        }

    }

    /**
     * Fills the name from the picked account, or from the row's current chgpayeeaccbank when there
     * is no selection; with neither, the name is left as it is. A selection is also written back
     * to chgpayeeaccbank.
     */
    private void fillAccountNameByReturnData(int rowIndex, Object returnData) {
        if (returnData != null) {
            ListSelectedRowCollection rowInfo = (ListSelectedRowCollection) returnData;
            Object entryKey = rowInfo.getPrimaryKeyValues()[0];
            this.fillAccountNameByBankAccount(entryKey, rowIndex);
            this.setValue("chgpayeeaccbank", entryKey, rowIndex);
        } else {
            DynamicObject payeeAccBank = (DynamicObject) this.getValue("chgpayeeaccbank", rowIndex);
            if (payeeAccBank != null) {
                this.fillAccountNameByBankAccount(payeeAccBank.getPkValue(), rowIndex);
            }
        }

    }

    private void fillAccountNameByBankAccount(Object entryKey, int rowIndex) {
        DynamicObject accountBank = BusinessDataServiceHelper.loadSingle(entryKey, "bd_accountbanks");
        // When issetbankinterface is true, the name is the account's acctname. Otherwise it is the
        // name of the opening org, or null when openorg is empty.
        if (accountBank.getBoolean("issetbankinterface")) {
            this.setValue("chgaccountname", accountBank.get("acctname"), rowIndex);
        } else {
            this.setValue("chgaccountname", accountBank.get("openorg") == null ? null : accountBank.getDynamicObject("openorg").get("name"), rowIndex);
        }

    }

    private void bindAccountBankInfo(SCAccountInfo scAccountInfo) {
        // A null info clears the number, the bank and both account reference fields. A found info
        // sets only the number and bank, and leaves chgpayeeaccbank as it was.
        if (scAccountInfo == null) {
            this.setValue("chgpayeeaccbank", null);
            this.setValue("chgpayeeaccbankid", null);
            this.setValue("changerecacctbank", null);
            this.setValue("afterrecerbank", null);
        } else {
            this.setValue("changerecacctbank", scAccountInfo.getAccount());
            this.setValue("afterrecerbank", scAccountInfo.getBeBank());
        }

    }

    private boolean isUser() {
        return this.isAimType(AsstActTypeEnum.EMPLOYEE);
    }

    private boolean isSupplier() {
        return this.isAimType(AsstActTypeEnum.SUPPLIER);
    }

    private boolean isSupplier(int rowIndex) {
        return this.isAimType(AsstActTypeEnum.SUPPLIER, rowIndex);
    }

    private boolean isCustomer() {
        return this.isAimType(AsstActTypeEnum.CUSTOMER);
    }

    private boolean isCustomer(int rowIndex) {
        return this.isAimType(AsstActTypeEnum.CUSTOMER, rowIndex);
    }

    private boolean isCompany() {
        return this.isAimType(AsstActTypeEnum.COMPANY);
    }

    private boolean isCompany(int rowIndex) {
        return this.isAimType(AsstActTypeEnum.COMPANY, rowIndex);
    }

    /**
     * The overloads without a row read payeetype without naming a row, while the row overloads
     * read the given row. fillByPayeeType and fillAccountName use the row forms.
     */
    private boolean isAimType(AsstActTypeEnum asstActType) {
        Object payeeType = this.getValue("payeetype");
        // equals is called on the enum value, so a null payeetype simply gives false.
        return asstActType.getValue().equals(payeeType);
    }

    private boolean isAimType(AsstActTypeEnum asstActType, int rowIndex) {
        Object payeeType = this.getValue("payeetype", rowIndex);
        return asstActType.getValue().equals(payeeType);
    }

    private QFilter getCurrencyFilter() {
        // Reads sourcecurrency, which must be set. The filter applies to the currency of the bank
        // info entry rows.
        DynamicObject currency = (DynamicObject) this.getModel().getValue("sourcecurrency");
        return new QFilter("entry_bank.currency.id", "in", currency.getPkValue());
    }
}
