/*
 * Fills chosen columns of the transfer application entry rows in bulk, from the values picked in a
 * modal dialog. The batchfillentry operation is cancelled and replaced by opening that dialog.
 * When it closes with its OK key, the returned field name, scope and value choose a fill routine.
 * The payer-account, payee, payee-account and pay-org routines clear dependent columns, derive the
 * bank, account number and names from the chosen account, and set which cells can be edited. The
 * payer-account, payee and payee-account routines then refresh balances through one batched
 * service lookup keyed by account and currency, written back row by row.
 */
package kd.fi.cas.formplugin.transferapply;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.cas.enums.TransferTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.SystemParameterFcsHelper;
import kd.fi.cas.pojo.BizBalanceModelBean;
import kd.fi.cas.pojo.ModelRequestBean;
import kd.fi.cas.util.EmptyUtil;

//资金调拨申请单批量设置
public class TransferBatchEdit extends AbstractBasePlugIn implements RowClickEventListener {

    /**
     * Adds item-click listening on the advcontoolbarap toolbar to the listeners the base plug-in
     * registers.
     */
    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("advcontoolbarap");
    }
    /**
     * Only batchfillentry is intercepted here; every other operation key passes through untouched.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        EntryGrid transferEntry = this.getControl("cas_transferapply_entry");
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "batchfillentry":
                int[] selectRows = transferEntry.getSelectRows();
                // With an empty grid selection the user gets the error notification and no dialog
                // is opened.
                if (selectRows.length <= 0) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("请至少选择一条数据进行批量操作。", "TransferBatchEdit_0", "tmc-fca-common", new Object[0]));
                    return;
                }
                // The dialog is opened and the operation cancelled, so the actual fill happens
                // later in closedCallBack and not in the operation itself.
                showForm();
                args.setCancel(true);
                break;
            default:
                break;
        }
    }
    /**
     * The current selection is read again and passed to the dialog as the "selected" custom
     * parameter; the callback id "transfer_batch_fill" is what closedCallBack matches on when the
     * modal closes.
     */
    private void showForm() {
        EntryGrid transferEntry = this.getControl("cas_transferapply_entry");
        int[] selectRows = transferEntry.getSelectRows();
        FormShowParameter fsp = new FormShowParameter();
        Map<String, Object> selected = new HashMap<>(8);
        selected.put("selected", selectRows);
        fsp.setCustomParams(selected);
        fsp.setFormId("transfer_batch_fill");
        CloseCallBack callBack = new CloseCallBack(this, "transfer_batch_fill");
        fsp.setCloseCallBack(callBack);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(fsp);
    }
    /**
     * Acts only on the batch-fill callback, with non-null return data whose "key" is "btnok"; any
     * other close leaves the entries unchanged. The return data is cast to HashMap, so the dialog
     * must return that type.
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        HashMap<Object, Object> returnData = (HashMap<Object, Object>) closedCallBackEvent.getReturnData();
        if ("transfer_batch_fill".equals(actionId) && returnData != null) {
            String key = (String)returnData.get("key");
            if (key != null && "btnok".equals(key)) {
                String returnBatchFieId = (String)returnData.get("batchfield");
                String whichChoose = (String)returnData.get("whichchoose");
                // Passes the scope ("whichchoose"), the target column ("batchfield") and the
                // chosen value ("fillContent") on to the dispatcher.
                this.batchFillEntry(whichChoose, returnBatchFieId, returnData.get("fillContent"));
            }
        }
    }
    /**
     * Routes the fill by column name; the field name must be non-null because a switch on a null
     * String throws. Unknown names return early, so the grid is refreshed only after a handled
     * fill, since the routines write directly onto the entry DynamicObjects.
     */
    private void batchFillEntry(Object whichChoose, String returnBatchField, Object returnBatchContent) {
        switch (returnBatchField) {
            case "e_payorg":
                this.fillByPayOrg(whichChoose, returnBatchContent);
                break;
            case "e_remark":
            case "e_usage":
            case "e_expectdate":
            case "e_paymentchannel":
            case "e_settlementtype":
                this.fillByDefault(returnBatchField,whichChoose,returnBatchContent);
                break;
            case "e_payeraccbank":
                fillByPayAcc(whichChoose, returnBatchContent);
                break;
            case "e_payee":
                fillByPayEe(whichChoose, returnBatchContent);
                break;
            case "e_payeeaccbank":
                fillByPayEeAcc(whichChoose, returnBatchContent);
                break;
            default:
                return;
        }
        this.getView().updateView("cas_transferapply_entry");
    }

    /**
     * A scope of "selectedrows" fills the rows currently selected in the grid; any other value,
     * including null, fills every row. The other fill routines below use the same rule.
     */
    private void fillByPayEeAcc(Object whichChoose, Object returnBatchContent) {
        EntryGrid entry = this.getControl("cas_transferapply_entry");
        DynamicObjectCollection chooseEntry = this.getModel().getEntryEntity("cas_transferapply_entry");
        if ("selectedrows".equals(whichChoose)) {
            int[] selectRows = entry.getSelectRows();
            for (int selectRow : selectRows) {
                fillByPayEeAccSingle(returnBatchContent, selectRow, chooseEntry);
            }
        } else {
            for(int i = 0; i < chooseEntry.size(); ++i) {
                fillByPayEeAccSingle(returnBatchContent, i, chooseEntry);
            }
        }
    }
    /**
     * The value must be a non-null bank account DynamicObject, since it is cast and read without a
     * null check. All payee account columns are cleared first so nothing from the previous account
     * remains when the new account has no bank.
     */
    private void fillByPayEeAccSingle(Object returnBatchContent, int selectRow, DynamicObjectCollection chooseEntry) {
        DynamicObject payAcc = (DynamicObject)returnBatchContent;
        chooseEntry.get(selectRow).set("e_payeeaccbank", null);//收款银行账号
        chooseEntry.get(selectRow).set("e_payeeaccbankid", null);
        chooseEntry.get(selectRow).set("e_payeeaccbanknum", null);//收款账号
        chooseEntry.get(selectRow).set("e_useraccbank", null);//账号使用组织
        chooseEntry.get(selectRow).set("e_payeebank", null);//收款开户银行
        chooseEntry.get(selectRow).set("e_accountname", null);//收款开户行名称
        chooseEntry.get(selectRow).set("e_accountacctname", null);//收款账户名称
        // Only the account itself is filled back here; e_payeeaccbankid and e_useraccbank stay
        // cleared.
        chooseEntry.get(selectRow).set("e_payeeaccbank", returnBatchContent);//收款银行账号
        this.getView().setEnable(true, selectRow, new String[]{"e_payeeaccbank"});
        this.getView().setEnable(false, selectRow, new String[]{"e_accountname"});
        this.getView().setEnable(false, selectRow, new String[]{"e_accountacctname"});
        // For a same-organization transfer the payee follows the pay organization, so the payee
        // cell is locked.
        String type = (String)this.getModel().getValue("transfertype");
        if (TransferTypeEnum.SAME_TRANSFER.getValue().equals(type)) {
            this.getView().setEnable(false, selectRow, new String[]{"e_payee"});
        }
        // Bank, bank name, account name, account holder name and account number are copied only
        // when the account has a bank.
        DynamicObject bank = payAcc.getDynamicObject("bank");
        if (bank != null) {
            chooseEntry.get(selectRow).set("e_payeebank", bank);//收款开户银行
            chooseEntry.get(selectRow).set("e_payeebankname", bank.get("name"));//收款开户银行名称
            chooseEntry.get(selectRow).set("e_accountname", payAcc.get("name"));// 收款开户行名称
            chooseEntry.get(selectRow).set("e_accountacctname", payAcc.get("acctname"));// 收款账户名称
            chooseEntry.get(selectRow).set("e_payeeaccbanknum", payAcc.get("number"));//收款账号
        }
        // Refreshes the receiving balance for this row only; the lookup happens only when the
        // header transfer type is "B", otherwise e_rbalance is set to zero.
        this.updateBalance(new int[]{selectRow}, false);
    }
    private void fillByPayEe(Object whichChoose, Object returnBatchContent) {
        EntryGrid entry = this.getControl("cas_transferapply_entry");
        DynamicObjectCollection chooseEntry = this.getModel().getEntryEntity("cas_transferapply_entry");
        if ("selectedrows".equals(whichChoose)) {
            int[] selectRows = entry.getSelectRows();
            for (int selectRow : selectRows) {
                fillByPayEeSingle(returnBatchContent, selectRow, chooseEntry);
            }
        } else {
            for(int i = 0; i < chooseEntry.size(); ++i) {
                fillByPayEeSingle(returnBatchContent, i, chooseEntry);
            }
        }
    }
    /**
     * The value must be a non-null organization whose primary key is a Long, because that key is
     * used to look up the organization's default receiving account. All payee account columns are
     * cleared first, so an organization without a default account leaves the row with a payee and
     * no account.
     */
    private void fillByPayEeSingle(Object returnBatchContent, int selectRow, DynamicObjectCollection chooseEntry) {
        DynamicObject org = (DynamicObject)returnBatchContent;
        chooseEntry.get(selectRow).set("e_payee", org);
        chooseEntry.get(selectRow).set("e_payeeaccbank", null);//收款银行账号
        chooseEntry.get(selectRow).set("e_payeeaccbankid", null);
        chooseEntry.get(selectRow).set("e_payeeaccbanknum", null);//收款账号
        chooseEntry.get(selectRow).set("e_useraccbank", null);//账号使用组织
        chooseEntry.get(selectRow).set("e_payeebank", null);//收款开户银行
        chooseEntry.get(selectRow).set("e_accountname", null);//收款开户行名称
        chooseEntry.get(selectRow).set("e_accountacctname", null);//收款账户名称
        DynamicObject defaultRecAccount = AccountBankHelper.getDefaultRecAccount((Long)org.getPkValue());
        if (defaultRecAccount != null) {
            chooseEntry.get(selectRow).set("e_payeeaccbank", defaultRecAccount);
            // The balance refresh reads only the account, the currencies and the pay org, so
            // running it before the bank columns are filled does not change its result.
            this.updateBalance(new int[]{selectRow}, false);
            this.getView().setEnable(false, selectRow, new String[]{"e_accountname"});
            this.getView().setEnable(false, selectRow, new String[]{"e_accountacctname"});
            DynamicObject bank = defaultRecAccount.getDynamicObject("bank");
            if (bank != null) {
                chooseEntry.get(selectRow).set("e_payeebank", bank);
                // Here e_accountname receives the bank's name, while the payee-account fill above
                // uses the account's own name.
                chooseEntry.get(selectRow).set("e_accountname", bank.get("name"));
                chooseEntry.get(selectRow).set("e_accountacctname", defaultRecAccount.get("acctname"));
                chooseEntry.get(selectRow).set("e_payeeaccbanknum", defaultRecAccount.get("number"));
            }
        }
    }
    /**
     * Same scope rule as the payee-account fill, applied to the payer side.
     */
    private void fillByPayAcc(Object whichChoose, Object returnBatchContent) {
        EntryGrid entry = this.getControl("cas_transferapply_entry");
        DynamicObjectCollection chooseEntry = this.getModel().getEntryEntity("cas_transferapply_entry");
        if ("selectedrows".equals(whichChoose)) {
            int[] selectRows = entry.getSelectRows();
            for (int selectRow : selectRows) {
                fillAccSingle(returnBatchContent, selectRow, chooseEntry);
            }
        } else {
            for(int i = 0; i < chooseEntry.size(); ++i) {
                fillAccSingle(returnBatchContent, i, chooseEntry);
            }
        }
    }
    /**
     * Clears every payer-side column, including the balance and its timestamp, so a null value
     * leaves the row with no payer account at all.
     */
    private void fillAccSingle(Object returnBatchContent, int selectRow, DynamicObjectCollection chooseEntry) {
        chooseEntry.get(selectRow).set("e_payeraccbank", null);
        chooseEntry.get(selectRow).set("e_payeraccbanknum", null);
        chooseEntry.get(selectRow).set("e_balance", null);
        chooseEntry.get(selectRow).set("e_payerbank", null);
        chooseEntry.get(selectRow).set("e_paymentchannel", null);
        chooseEntry.get(selectRow).set("e_acctshort", null);
        chooseEntry.get(selectRow).set("e_lastmodifytime", null);
        String type = (String)this.getModel().getValue("transfertype");
        this.getView().setEnable(false, selectRow, new String[]{"e_accountname"});
        this.getView().setEnable(false, selectRow, new String[]{"e_accountacctname"});
        if (TransferTypeEnum.SAME_TRANSFER.getValue().equals(type)) {
            this.getView().setEnable(false, selectRow, new String[]{"e_payee"});
        }
        DynamicObject bankAcc = (DynamicObject)returnBatchContent;
        if (bankAcc != null) {
            chooseEntry.get(selectRow).set("e_payeraccbank", bankAcc);
            chooseEntry.get(selectRow).set("e_payeraccbanknum", bankAcc.getString("number"));
            DynamicObject bank = (DynamicObject)bankAcc.get("bank");
            // Refreshes the payer balance right after the account is set; the key needs the row's
            // entrypaycurrency and e_payorg too, so a row without a pay org gets a zero balance.
            this.updateBalance(new int[]{selectRow}, true);
            if (bank != null) {
                chooseEntry.get(selectRow).set("e_payerbank", bank);
                chooseEntry.get(selectRow).set("e_acctshort", bankAcc.get("name"));
                // The payment channel comes from TransferEntryEdit.getPaymentChannelValue for this
                // account and row, and is set only when the account has a bank.
                String defChannel = TransferEntryEdit.getPaymentChannelValue(bankAcc, this.getModel(), selectRow);
                chooseEntry.get(selectRow).set("e_paymentchannel", defChannel);
            }
        }
    }
    /**
     * Writes the value as-is into the named column for the chosen rows, with no dependent columns
     * cleared and no balance refresh.
     */
    private void fillByDefault(String fillName,Object whichChoose, Object returnBatchContent) {
        EntryGrid entry = this.getControl("cas_transferapply_entry");
        DynamicObjectCollection chooseEntry = this.getModel().getEntryEntity("cas_transferapply_entry");
        if ("selectedrows".equals(whichChoose)) {
            int[] selectRows = entry.getSelectRows();
            for (int selectRow : selectRows) {
                chooseEntry.get(selectRow).set(fillName, returnBatchContent);
            }
        } else {
            for (DynamicObject dynamicObject : chooseEntry) {
                dynamicObject.set(fillName, returnBatchContent);
            }
        }

    }
    /**
     * The transfer type is read once from the header and passed to every row.
     */
    private void fillByPayOrg(Object whichChoose, Object returnBatchContent) {
        EntryGrid entry = this.getControl("cas_transferapply_entry");
        DynamicObjectCollection chooseEntry = this.getModel().getEntryEntity("cas_transferapply_entry");
        String type = (String)this.getModel().getValue("transfertype");
        if ("selectedrows".equals(whichChoose)) {
            int[] selectRows = entry.getSelectRows();
            for (int selectRow : selectRows) {
                fillOrgSingle(returnBatchContent, selectRow, type, chooseEntry);
            }
        } else {
            for(int i = 0; i < chooseEntry.size(); ++i) {
                fillOrgSingle(returnBatchContent, i, type, chooseEntry);
            }
        }

    }
    /**
     * Setting a new pay org clears the payer bank, balance, channel and short name, since those
     * belonged to the previously selected organization.
     */
    private void fillOrgSingle(Object returnBatchContent, int i, String type, DynamicObjectCollection chooseEntry) {
        chooseEntry.get(i).set("e_payorg", returnBatchContent);
        chooseEntry.get(i).set("e_payeraccbank", null);
        chooseEntry.get(i).set("e_balance", null);
        chooseEntry.get(i).set("e_payerbank", null);
        chooseEntry.get(i).set("e_paymentchannel", null);
        chooseEntry.get(i).set("e_acctshort", null);
        // Only in a same-organization transfer does the payee become the pay org itself; the payee
        // cell is locked and the payee account cell stays editable.
        if (TransferTypeEnum.SAME_TRANSFER.getValue().equals(type)) {
            chooseEntry.get(i).set("e_payee", returnBatchContent);//收款单位
            this.getView().setEnable(false, i, new String[]{"e_payee"});//收款单位不可编辑
            this.getView().setEnable(true, i, new String[]{"e_payeeaccbank"});//收款账号可编辑
            chooseEntry.get(i).set("e_payeeaccbank", null);//收款银行账号
            chooseEntry.get(i).set("e_payeeaccbankid", null);
            chooseEntry.get(i).set("e_payeeaccbanknum", null);//收款账号
            chooseEntry.get(i).set("e_useraccbank", null);//账号使用组织
            chooseEntry.get(i).set("e_payeebank", null);//收款开户银行
            chooseEntry.get(i).set("e_accountname", null);// 收款开户行名称
            chooseEntry.get(i).set("e_accountacctname", null);// 收款账户名称
            DynamicObject org = (DynamicObject)returnBatchContent;
            // Here the value must be an organization with a Long primary key; its default
            // receiving account, if any, is filled with its bank details.
            DynamicObject defaultRecAccount = AccountBankHelper.getDefaultRecAccount((Long)org.getPkValue());
            if (defaultRecAccount != null) {
                chooseEntry.get(i).set("e_payeeaccbank", defaultRecAccount);//默认账号
                this.getView().setEnable(true, i, new String[]{"e_payeeaccbank"});
                DynamicObject bank = defaultRecAccount.getDynamicObject("bank");
                if (bank != null) {
                    chooseEntry.get(i).set("e_payeebank", bank);//收款开户银行
                    chooseEntry.get(i).set("e_accountname", bank.get("name"));//收款开户行名称
                    chooseEntry.get(i).set("e_accountacctname", defaultRecAccount.get("acctname"));// 收款账户名称
                    chooseEntry.get(i).set("e_payeeaccbanknum", defaultRecAccount.get("number"));//收款账号
                }
            }
        }

    }
    /**
     * Refreshes balances for the given rows in one remote call; null means every entry row, and an
     * empty array returns without doing anything. For the receiving side only transfer type "B"
     * builds lookup keys.
     */
    private void updateBalance(int[] selectRows, boolean isPay) {
        Set<String> keySet = new HashSet<>();
        DynamicObject account;
        DynamicObject currency;
        if (selectRows == null) {
            DynamicObjectCollection entry = this.getModel().getDataEntity().getDynamicObjectCollection("cas_transferapply_entry");
            selectRows = new int[entry.size()];
            for(int i = 0; i < entry.size(); ++i) {
                selectRows[i] = i;
            }
        }
        // No rows means no lookup and no writes at all.
        if (selectRows.length == 0) {
            return;
        }
        for(int i : selectRows) {
            account = null;
            currency = null;
            if (isPay) {
                account = (DynamicObject)this.getModel().getValue("e_payeraccbank", i);
                currency = (DynamicObject)this.getModel().getValue("entrypaycurrency", i);
            } else if ("B".equals(this.getModel().getValue("transfertype"))) {
                account = (DynamicObject)this.getModel().getValue("e_payeeaccbank", i);
                currency = (DynamicObject)this.getModel().getValue("payeecurrency");
            }
            DynamicObject org = (DynamicObject)this.getModel().getValue("e_payorg", i);
            if (account != null && currency != null && org != null) {
                String payerAccBankId = String.valueOf(account.getLong("id"));
                String currencyId = String.valueOf(currency.getLong("id"));
                // Each key joins account id, currency id and the pay org's "balancevalue" system
                // parameter. For example, rows 0 and 2 with account 101, currency 1 and parameter
                // value T both give "101;1;T", so the Set keeps one key and only one lookup bean
                // is sent for them.
                String balanceType = SystemParameterFcsHelper.getParameterString(org.getLong("id"), "balancevalue");
                keySet.add(payerAccBankId.concat(";").concat(currencyId).concat(";").concat(balanceType));
            }
        }
        List<BizBalanceModelBean> bizBeanList = new ArrayList<>(keySet.size());
        for(String key : keySet) {
            BizBalanceModelBean bizBean = new BizBalanceModelBean();
            String[] keys = key.split(";");
            bizBean.setAccountId(Long.parseLong(keys[0]));
            bizBean.setCurrencyId(Long.parseLong(keys[1]));
            // When the parameter value is empty, split drops the trailing empty part and returns
            // two elements, so no balance type is set on the bean.
            if (keys.length == 3) {
                bizBean.setBalanceType(keys[2]);
            }
            bizBeanList.add(bizBean);
        }
        Map<String, BizBalanceModelBean> bizBalanceModelBeanMap = new HashMap<>(16);
        if (!bizBeanList.isEmpty()) {
            ModelRequestBean modelRequestBean = new ModelRequestBean();
            modelRequestBean.setBizBeans(bizBeanList);
            // One batched service call answers all keys. The result is serialized to JSON and read
            // back as a ModelRequestBean, which turns the generic return value into typed beans.
            Object result = DispatchServiceHelper.invokeBizService("tmc", "fbp", "balanceModelService", "getRunningBalanceBatch", new Object[]{SerializationUtils.toJsonString(modelRequestBean)});
            modelRequestBean = (ModelRequestBean)SerializationUtils.fromJsonString(SerializationUtils.toJsonString(result), ModelRequestBean.class);
            if (modelRequestBean != null && modelRequestBean.getBizBeans() != null) {
                // Results are keyed only by "accountId;currencyId", without the balance type.
                // Beans missing either id are dropped, and on duplicate keys the later bean wins.
                bizBalanceModelBeanMap = (Map)modelRequestBean.getBizBeans().stream().filter((d) -> {
                    return d != null && EmptyUtil.isNoEmpty(d.getAccountId()) && EmptyUtil.isNoEmpty(d.getCurrencyId());
                }).collect(Collectors.toMap((e) -> {
                    return e.getAccountId() + ";" + e.getCurrencyId();
                }, (e) -> {
                    return e;
                }, (v1, v2) -> {
                    return v2;
                }));
            }
        }
        // Every requested row is written, including rows that produced no key; those get a zero
        // balance and no timestamp.
        for(int i : selectRows) {
            this.updateBalance(i, bizBalanceModelBeanMap, isPay);
        }
    }
    /**
     * Writes one row's balance through the model. A missing account, missing currency or missing
     * map entry gives a zero balance and a null timestamp.
     */
    private void updateBalance(int i, Map<String, BizBalanceModelBean> bizBalanceModelBeanMap, boolean isPay) {
        DynamicObject account;
        DynamicObject currency;
        if (isPay) {
            account = (DynamicObject)this.getModel().getValue("e_payeraccbank", i);
            currency = (DynamicObject)this.getModel().getValue("entrypaycurrency", i);
        } else {
            account = (DynamicObject)this.getModel().getValue("e_payeeaccbank", i);
            currency = (DynamicObject)this.getModel().getValue("payeecurrency");
        }
        BigDecimal balance = BigDecimal.ZERO;
        Date accountBankLastModifyTime = null;
        if (account != null && currency != null && bizBalanceModelBeanMap != null) {
            // The lookup key must match the map's format; account 101 with currency 1 looks up
            // "101;1".
            BizBalanceModelBean bizBalanceModelBean = bizBalanceModelBeanMap.get(account.getLong("id") + ";" + currency.getLong("id"));
            if (bizBalanceModelBean != null) {
                BigDecimal beanAmount = bizBalanceModelBean.getAmount();
                balance = beanAmount;
                accountBankLastModifyTime = bizBalanceModelBean.getLastTime();

            }
        }
        // The payer side writes e_balance and the receiving side writes e_rbalance, but both write
        // the same e_lastmodifytime, so the last refresh on a row decides its timestamp.
        if (isPay) {
            this.getModel().setValue("e_balance", balance, i);
        } else {
            this.getModel().setValue("e_rbalance", balance, i);
        }
        this.getModel().setValue("e_lastmodifytime", accountBankLastModifyTime, i);
    }

}
