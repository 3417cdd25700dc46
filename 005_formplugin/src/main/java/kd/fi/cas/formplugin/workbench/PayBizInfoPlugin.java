/*
 * Drives a single-payment dialog that collects payment type, receiver, account and org details and
 * then hands them back to the form that opened it. registerListener narrows the account and
 * cash-flow lookups. The create and bind hooks set the org and decide which receiver field is
 * shown and required. propertyChanged chains the edits: payment type sets the receiver type, which
 * sets e_recerbasetype and field visibility, and account or handle-bill changes recompute the
 * account group. The opener's custom params (call, accountBankId, oppBankNumber and the multi
 * flags) are the state all these steps share. On a successful btnok, afterDoOperation flattens the
 * form into a map and returns it to the opener.
 */
package kd.fi.cas.formplugin.workbench;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.helper.AccSysHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.IntelRecPayHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.SerializeHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 单笔付款弹窗
 */
@SdkDeprecated
public class PayBizInfoPlugin extends AbstractFormPlugin {

    /**
     * Written to only once, in afterDoOperation, to log the map that is returned to the opener.
     */
    private static Log logger = LogFactory.getLog(PayBizInfoPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 根据资金帐户集合过滤
        BasedataEdit sonaAcc = this.getControl("sonacct");
        // The filter is rebuilt each time the lookup opens, so the id list is re-read from
        // AccSysHelper on every open. Only enabled accounts whose id is in that list can be
        // picked.
        sonaAcc.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            List<Long> acct = AccSysHelper.getAllAcctGroupSonAcctIds();
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter qFilter = new QFilter("enable","=","1").and(new QFilter("id","in",acct));
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
        // 过滤现金流量项目
        BasedataEdit fundflowitem = this.getControl("fundflowitem");
        // Only leaf cash-flow items (isleaf = 1) are offered, so a parent grouping item cannot be
        // chosen.
        fundflowitem.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter filter = new QFilter("isleaf","=","1");
            showParameter.getListFilterParameter().setFilter(filter);
        });
        // 业务单元多选控件
        IntelRecPayHelper.regOrgSelectEvent(this.getView(),"payorg");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 根据银行账号查询业务单元
        IntelRecPayHelper.setOrgByAcctBank(this.getView(),"payorg");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 业务单元显示
        IntelRecPayHelper.setOrgVisible(this.getView(),"payorg");
        // When the opener passes no "call" param, the method returns before the required flags
        // below are set, so paymenttype and receivertype keep the requirement their metadata gives
        // them. For "cas_paybizinfomerge" the handlebill field is hidden, and the required flags
        // are still set.
        String call = (String)this.getView().getFormShowParameter().getCustomParam("call");
        if (call == null) {return;}
        if ("cas_paybizinfomerge".equals(call)) {
            this.getView().setVisible(false, new String[]{"handlebill"});
        }
        ((BasedataEdit)this.getControl("paymenttype")).setMustInput(true);
        ((ComboEdit)this.getControl("receivertype")).setMustInput(true);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] changeData = e.getChangeSet();
        // Only the first entry of the change set is read, which fits the single-value header
        // fields handled here.
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        String propertyName = e.getProperty().getName();
        // Skipped only when a non-empty value did not change. Empty values always pass, so
        // clearing a field still cascades: an emptied paymenttype sets receivertype to "", and
        // that change in turn clears e_recerbasetype and resets field visibility.
        if (CasHelper.isNotEmpty(newValue) && newValue.equals(oldValue)) {
            return;
        }
        if ("paymenttype".equals(propertyName)) {
            if (CasHelper.isEmpty(newValue)){
                this.getModel().setValue("receivertype", "");
            } else {
                setreceivertypeVisible();
            }
        }
        if ("receivertype".equals(propertyName)) {
            // Mirrors the receiver type into e_recerbasetype before switching between the
            // free-text name and the counterparty lookup.
            this.getModel().setValue("e_recerbasetype", newValue);
            setOtherVisable();
        }
        if ("sonacct".equals(propertyName)) {
            // 收/付款账户改变根据收/付款账户和银行账号查询账户组
            setGroup(newValue);
        }
        // Choosing "downbill" drops the requirement on paymenttype and receivertype. It then
        // recomputes the group with a null account, which makes the lookup use the opposite
        // account number, and takes the org from the custom params. Any other value restores the
        // requirement and sets the org from the bank account again, as on create.
        if ("handlebill".equals(propertyName)) {
            // 下拨处理单不要求必填
            if ("downbill".equals(newValue)) {
                ((BasedataEdit)this.getControl("paymenttype")).setMustInput(false);
                ((ComboEdit)this.getControl("receivertype")).setMustInput(false);
                // 是下拨
                setGroup(null);
                // 业务单元设置
                IntelRecPayHelper.setOrgByCustParam(this.getView(),"payorg");
            } else {
                ((BasedataEdit)this.getControl("paymenttype")).setMustInput(true);
                ((ComboEdit)this.getControl("receivertype")).setMustInput(true);
                // 根据银行账号查询业务单元
                IntelRecPayHelper.setOrgByAcctBank(this.getView(),"payorg");
            }

        }
    }

    /**
     * Finds an account group for the bank account in the accountBankId param. With a null value it
     * first loads the bank account whose number equals oppBankNumber and matches on that record's
     * id. Otherwise it matches on the id of the selected son account. For example, accountBankId
     * "1001" and son account id 55 load fca_acctgroup rows where entrys.bankacct = 55 and
     * accountbank = 1001.
     */
    private void setGroup (Object newValue) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        String oppBankNumber = (String) customParams.getOrDefault("oppBankNumber", null);
        Object accountBank = customParams.getOrDefault("accountBankId", null);
        // The param is parsed from its string form, and 0L is used when it is missing or empty.
        Long accountBankId = EmptyUtil.isNoEmpty(accountBank) ? Long.parseLong(accountBank.toString()) : 0L;
        DynamicObject[] acctGroup = null;
        if (null == newValue) {
            // 按对方账号查询账户组
            if (EmptyUtil.isNoEmpty(accountBankId) && EmptyUtil.isNoEmpty(oppBankNumber)) {
                DynamicObject oppAccount = BusinessDataServiceHelper.loadSingle("bd_accountbanks", "id", new QFilter[]{new QFilter("bankaccountnumber", "=", oppBankNumber)});
                if (EmptyUtil.isNoEmpty(oppAccount)) {
                    acctGroup = BusinessDataServiceHelper.load("fca_acctgroup", "id", new QFilter[]{new QFilter("entrys.bankacct", "=", oppAccount.getLong("id")),
                            new QFilter("accountbank", "=", accountBankId)});
                }
            }
        } else {
            if (EmptyUtil.isNoEmpty(accountBankId)) {
                // The changed value of the sonacct basedata field is the selected account record,
                // so its id is the value to match on.
                DynamicObject son = (DynamicObject) newValue;
                acctGroup = BusinessDataServiceHelper.load("fca_acctgroup", "id", new QFilter[]{new QFilter("entrys.bankacct", "=", son.getLong("id")),
                        new QFilter("accountbank", "=", accountBankId)});
            }
        }
        // When several groups match, the first one in load order is used. When none match, or when
        // the lookup was skipped, group is cleared so that a stale group does not stay on the
        // form.
        if (acctGroup != null && acctGroup.length > 0) {
            this.getModel().setValue("group", acctGroup[0].getLong("id"));
        } else {
            this.getModel().setValue("group", null);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Runs before the form is shown so that the visible receiver field matches the
        // receivertype already in the model.
        setOtherVisable();
    }

    private void setOtherVisable() {
        Object recertype = this.getModel().getValue("receivertype");
        // Only "other" shows the free-text name e_recer. Any other value, including empty, shows
        // the e_recerid counterparty lookup instead.
        if (CasHelper.isNotEmpty(recertype) && "other".equals(recertype)) {
            // 原始收款方名称 e_recer
            this.getView().setVisible(Boolean.TRUE, new String[]{"e_recer"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"e_recerid"});
        } else {
            // 往来单位
            this.getView().setVisible(Boolean.TRUE, new String[]{"e_recerid"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"e_recer"});
        }
    }

    /**
     * Acts only when a payment type is set. It copies that type's cash-flow item into the form and
     * installs five receiver choices in this order: customer, supplier, employee, company, other.
     * It then defaults the receiver to supplier when the type has ispartpayment set, and to other
     * when it does not. Setting receivertype fires propertyChanged again, which updates
     * e_recerbasetype and visibility. With no payment type, the combo items and the receiver stay
     * as they are.
     */
    private void setreceivertypeVisible() {
        List<ComboItem> comboItems = new ArrayList<>();
        ComboEdit receiverTypeField = this.getControl("receivertype");

        ComboItem customerCI = new ComboItem();
        customerCI.setCaption(new LocaleString(AsstActTypeEnum.CUSTOMER.getName()));
        customerCI.setValue(AsstActTypeEnum.CUSTOMER.getValue());

        ComboItem supplierCI = new ComboItem();
        supplierCI.setCaption(new LocaleString(AsstActTypeEnum.SUPPLIER.getName()));
        supplierCI.setValue(AsstActTypeEnum.SUPPLIER.getValue());

        ComboItem employeeCI = new ComboItem();
        employeeCI.setCaption(new LocaleString(AsstActTypeEnum.EMPLOYEE.getName()));
        employeeCI.setValue(AsstActTypeEnum.EMPLOYEE.getValue());

        ComboItem companyCI = new ComboItem();
        companyCI.setCaption(new LocaleString(AsstActTypeEnum.COMPANY.getName()));
        companyCI.setValue(AsstActTypeEnum.COMPANY.getValue());

        ComboItem otherCI = new ComboItem();
        otherCI.setCaption(new LocaleString(AsstActTypeEnum.OTHER.getName()));
        otherCI.setValue(AsstActTypeEnum.OTHER.getValue());
        // 付款类型
        DynamicObject paymenttype = this.getModel().getDataEntity().getDynamicObject("paymenttype");
        if(!CasHelper.isEmpty(paymenttype)){
            boolean ispartpayment = paymenttype.getBoolean("ispartpayment");
            // 带出付款类型关联的现金流量项目
            DynamicObject fundFlowItem = paymenttype.getDynamicObject("fundflowitem");
            this.getModel().setValue("fundflowitem",fundFlowItem);
            comboItems.add(customerCI);
            comboItems.add(supplierCI);
            comboItems.add(employeeCI);
            comboItems.add(companyCI);
            comboItems.add(otherCI);
            receiverTypeField.setComboItems(comboItems);
            if(ispartpayment){
                this.getModel().setValue("receivertype", AsstActTypeEnum.SUPPLIER.getValue());
            }else{
                this.getModel().setValue("receivertype", AsstActTypeEnum.OTHER.getValue());
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        switch (operateKey) {
            case "btnok":
                // 选择多条数据生成上划处理单或下拨处理单时，需保证交易明细银行账号一致且对方账号信息一致。
                String handleBill = dataEntity.getString("handlebill");
                // The check applies only when handlebill is "downbill". If the opener flagged
                // either multiAccountBankId or multiOppBankNumber (both default to false), the
                // error is shown and the operation is cancelled, so afterDoOperation never returns
                // data for it.
                if (EmptyUtil.isNoEmpty(handleBill) && StringUtils.equals("downbill", handleBill)) {
                    if ((Boolean)customParams.getOrDefault("multiAccountBankId", false) ||
                            (Boolean)customParams.getOrDefault("multiOppBankNumber", false)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("选择多条数据生成上划处理单或下拨处理单时，需保证交易明细银行账号一致且对方账号信息一致。",
                                "PayBizInfoPlugin_0", "fi-cas-formplugin"));
                        args.setCancel(true);
                        return;
                    }
                }
            // btnok falls through to here when it is not cancelled, and this branch only breaks.
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult opResult = args.getOperationResult();
        // Data goes back only when btnok succeeded. A failed or cancelled operation leaves the
        // opener with nothing.
        if ("btnok".equals(operateKey) && opResult.isSuccess()) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            // 手工入账单返回
            Map<String, Object> returnData = new HashMap<>();
            // 序列化手工入账单
            DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
            // Copies every property of the entity type. Basedata references are reduced to their
            // primary key, dates become "yyyy-MM-dd HH:mm:ss" strings, and other values are stored
            // as they are. The keys written below add to or overwrite these entries.
            for (IDataEntityProperty property : properties) {
                String propName = property.getName();
                Object value = this.getModel().getValue(propName);
                if (value instanceof DynamicObject) {
                    returnData.put(propName, ((DynamicObject) value).getPkValue());
                } else if (value instanceof Date) {
                    returnData.put(propName, DateUtils.formatString((Date) value, "yyyy-MM-dd HH:mm:ss"));
                } else {
                    returnData.put(propName, value);
                }
            }

            // 付款类型
            DynamicObject paymenttype = dataEntity.getDynamicObject("paymenttype");
            if(!CasHelper.isEmpty(paymenttype)){
                // The full serialized payment type goes under e_paymenttype, next to the primary
                // key already stored under paymenttype.
                String paymenttypeSeri = SerializeHelper.serializeDynamicObj(paymenttype);
                returnData.put("e_paymenttype", paymenttypeSeri);
            }

            // 现金流量项目
            DynamicObject fundflowitem = dataEntity.getDynamicObject("fundflowitem");
            if(!CasHelper.isEmpty(fundflowitem)){
                String fundflowitemSeri = SerializeHelper.serializeDynamicObj(fundflowitem);
                returnData.put("e_fundflowitem", fundflowitemSeri);
            }
            String receivertype = dataEntity.getString("receivertype");
            // Stored under e_payeetype even when empty, so the opener always receives this key.
            returnData.put("e_payeetype", receivertype);
            // 业务备注
            String remark = dataEntity.getString("remark");
            if(!CasHelper.isEmpty(remark)) {
                returnData.put("e_remark", remark);
            }
            // For "other", e_recer keeps the typed name. Otherwise it is overwritten with the
            // primary key of the chosen counterparty. When no counterparty is chosen, it keeps
            // whatever the loop copied.
            if (AsstActTypeEnum.OTHER.getValue().equals(receivertype)) {
                String e_recer = dataEntity.getString("e_recer");
                if (!EmptyUtil.isEmpty(e_recer)) {
                    returnData.put("e_recer", dataEntity.getString("e_recer"));
                }
            } else {
                DynamicObject e_recerid = dataEntity.getDynamicObject("e_recerid");
                if (!CasHelper.isEmpty(e_recerid)) {
                    returnData.put("e_recer", e_recerid.getPkValue());
                }
            }
            String handleBill = dataEntity.getString("handlebill");
            if (!EmptyUtil.isEmpty(handleBill)) {
                // Stored under the camel-case key handleBill, in addition to the lower-case
                // handlebill entry from the loop.
                returnData.put("handleBill", handleBill);
            }
            DynamicObject sonAcct = dataEntity.getDynamicObject("sonacct");
            if (!EmptyUtil.isEmpty(sonAcct)) {
                // Replaces the loop's primary-key entry with the id read as a long.
                returnData.put("sonacct", sonAcct.getLong("id"));
            }
            DynamicObject group = dataEntity.getDynamicObject("group");
            if (!EmptyUtil.isEmpty(group)) {
                returnData.put("group", group.getLong("id"));
            }
            // The helper puts the payorg selection into the return map under the key "org".
            IntelRecPayHelper.serializeObjToReturnData(dataEntity,"payorg",returnData,"org");

            logger.info("付款手工入账返回信息:{}", returnData);
            // Hands the map to the form that opened this dialog.
            this.getView().returnDataToParent(returnData);
        }
    }
}
