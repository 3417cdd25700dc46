/*
 * Drives a dialog that collects receipt business details and hands them back to the page that
 * opened it. It restricts F7 lookups, changes the handling-bill options and required fields based
 * on the caller's custom params ("receredway", "call"), and keeps payer type, fund flow item and
 * accounting group in step as fields change. It blocks the OK operation for "upbill" when the
 * caller flagged several bank accounts or counterpart numbers. On a successful OK it packs the
 * form values into a map returned to the parent view. The caller's custom params (accountBankId,
 * oppBankNumber, multi flags) act as shared state read by several handlers.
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
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.ReceredWayEnum;
import kd.fi.cas.helper.AccSysHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.IntelRecPayHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.SerializeHelper;

public class RecBizInfoPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The sonacct lookup lists only enabled accounts whose ids appear in the list from
        // AccSysHelper; the list is fetched inside the listener, so it is re-read each time the
        // lookup opens.
        BasedataEdit sonaAcc = this.getControl("sonacct");
        sonaAcc.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            List<Long> acct = AccSysHelper.getAllAcctGroupSonAcctIds();
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            QFilter qFilter = new QFilter("enable", "=", "1").and(new QFilter("id", "in", acct));
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
        // fillOrgF7 checks e_payerbasetype once, at registration time, so its filters depend on
        // the value present then; changing the payer type later neither adds nor removes them.
        fillOrgF7();
        BasedataEdit fundflowitem = this.getControl("fundflowitem");
        //资金流向项目只允许选择叶子节点
        fundflowitem.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            QFilter filter = new QFilter("isleaf", "=", "1");
            showParameter.getListFilterParameter().setFilter(filter);
        });
        IntelRecPayHelper.regOrgSelectEvent(this.getView(), "recorg");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // On a new record the recorg field is filled by IntelRecPayHelper from the account bank,
        // the same call used when handlebill moves away from "upbill".
        IntelRecPayHelper.setOrgByAcctBank(getView(), "recorg");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String receredWay = (String) this.getView().getFormShowParameter().getCustomParam("receredway");
        // In claim mode the handlebill combo is cut down to the single "recbill" item, so "upbill"
        // cannot be picked; a missing "receredway" param leaves the combo untouched.
        if (ReceredWayEnum.CLAIM.getValue().equals(receredWay)){
            ComboEdit handleBillComboEdit = this.getControl("handlebill");
            List<ComboItem> items = new ArrayList<>(1);
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("收款处理", "RecBizInfoPlugin_0", "fi-cas-formplugin", new Object[0])),"recbill"));
            handleBillComboEdit.setComboItems(items);
        }
        IntelRecPayHelper.setOrgVisible(getView(), "recorg");

        String call = (String) getView().getFormShowParameter().getCustomParam("call");
        // Without a "call" param the method stops here, so receivingtype and payertype stay
        // optional; any non-null call makes both mandatory, and "cas_recbizinfomerge" also hides
        // handlebill.
        if (call == null) {
            return;
        }
        if ("cas_recbizinfomerge".equals(call)) {
            this.getView().setVisible(false, "handlebill");
        }
        ((BasedataEdit)this.getControl("receivingtype")).setMustInput(true);
        ((ComboEdit)this.getControl("payertype")).setMustInput(true);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] changeData = e.getChangeSet();
        String propertyName = e.getProperty().getName();
        // Only the first row of the change set is read.
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        // A repeated non-empty value is ignored, but an empty new value always passes, so clearing
        // a field runs the handlers below even when it was already empty.
        if (CasHelper.isNotEmpty(newValue) && newValue.equals(oldValue)) {
            return;
        }
        if ("receivingtype".equals(propertyName)) {
            // Clearing receivingtype clears payertype and returns without rebuilding the payertype
            // combo items.
            if (CasHelper.isEmpty(newValue)) {
                this.getModel().setValue("payertype","");
                return;
            }
            setPayertypeVisible();
        }
        if ("payertype".equals(propertyName)) {
            // payertype is mirrored into e_payerbasetype, the field isAimType reads, and then the
            // e_payer/e_payerid visibility is refreshed.
            this.getModel().setValue("e_payerbasetype",newValue);
            setOtherVisable();
        }
        if ("sonacct".equals(propertyName)) {
            setGroup(newValue);
        }
        if ("handlebill".equals(propertyName)) {
            // For "upbill" the receiving and payer types become optional and the group is
            // recomputed with null, which makes setGroup look it up from the counterpart bank
            // number; the org then comes from custom params instead of the account bank.
            if ("upbill".equals(newValue)) {
                ((BasedataEdit)this.getControl("receivingtype")).setMustInput(false);
                ((ComboEdit)this.getControl("payertype")).setMustInput(false);
                setGroup(null);
                IntelRecPayHelper.setOrgByCustParam(getView(), "recorg");

            } else {
                ((BasedataEdit)this.getControl("receivingtype")).setMustInput(true);
                ((ComboEdit)this.getControl("payertype")).setMustInput(true);
                IntelRecPayHelper.setOrgByAcctBank(getView(), "recorg");
            }
        }

    }


    /** 给核算组赋值
     * @param newValue 银行账号
     */
    private void setGroup(Object newValue) {
        final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String oppBankNumber =  (String) customParams.getOrDefault("oppBankNumber",null);
        Object accountBank =  customParams.getOrDefault("accountBankId",null);
        // accountBankId is parsed from the string form of the param, so a non-numeric value throws
        // NumberFormatException; when the param is absent or empty it becomes 0L.
        Long accountBankId = EmptyUtil.isNoEmpty(accountBank)?Long.parseLong(accountBank.toString()):0L;
        DynamicObject []  acctGroup = null;
        // With a sub-account chosen, the group is the one whose entries hold that account and
        // whose accountbank matches the caller's account bank.
        if(newValue!=null){
            if (EmptyUtil.isNoEmpty(accountBankId)) {
                DynamicObject son =(DynamicObject) newValue;
                acctGroup = BusinessDataServiceHelper.load("fca_acctgroup", "id",
                        new QFilter[] { new QFilter("entrys.bankacct", "=", son.getLong("id")),
                                new QFilter("accountbank", "=", accountBankId)});
            }
        }else{
            // With no sub-account, the counterpart account is first found in bd_accountbanks by
            // oppBankNumber, and its id is then used in the same group query.
            if (EmptyUtil.isNoEmpty(accountBankId) && EmptyUtil.isNoEmpty(oppBankNumber)) {
                final DynamicObject oppAccount = BusinessDataServiceHelper.loadSingle("bd_accountbanks", "id",
                        new QFilter[] { new QFilter("bankaccountnumber", "=", oppBankNumber) });
                if(EmptyUtil.isNoEmpty(oppAccount)){
                    acctGroup = BusinessDataServiceHelper.load("fca_acctgroup", "id",
                            new QFilter[] { new QFilter("entrys.bankacct", "=", oppAccount.getLong("id")),
                                    new QFilter("accountbank", "=", accountBankId)});
                }
            }
        }
        // Only the first match is taken and the query sets no order; no match, or skipped lookups,
        // clears group.
        if (acctGroup != null && acctGroup.length > 0) {
            getModel().setValue("group",acctGroup[0].getLong("id"));
        } else {
            getModel().setValue("group",null);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Visibility is set before binding, so the right payer field is shown on first display.
        setOtherVisable();
    }

    //根据往来单位类型，编辑不同字段
    private void setOtherVisable() {
        Object payertype = this.getModel().getValue("payertype");
        // Only the OTHER value shows the free-text e_payer; every other value, empty included,
        // shows the basedata e_payerid instead.
        if (CasHelper.isNotEmpty(payertype) && AsstActTypeEnum.OTHER.getValue().equals(payertype)) {
            this.getView().setVisible(Boolean.TRUE, "e_payer");
            this.getView().setVisible(Boolean.FALSE, "e_payerid");
        } else {
            this.getView().setVisible(Boolean.TRUE, "e_payerid");
            this.getView().setVisible(Boolean.FALSE, "e_payer");
        }
    }

    //根据“收款类型”设置“往来单位类型”选择项
    private void setPayertypeVisible() {
        List<ComboItem> comboItems = new ArrayList<>();
        ComboEdit payerTypeField = this.getControl("payertype");
        //下拉项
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

        DynamicObject receivingtype = this.getModel().getDataEntity().getDynamicObject("receivingtype");
        // With no receiving type nothing changes: the combo items and payertype keep their current
        // state.
        if (!CasHelper.isEmpty(receivingtype)) {
            boolean ispartreceivable = receivingtype.getBoolean("ispartreceivable");
            DynamicObject fundFlowItem = receivingtype.getDynamicObject("fundflowitem");
            // The fund flow item is copied from the receiving type, replacing whatever the user
            // had picked.
            this.getModel().setValue("fundflowitem",fundFlowItem);
            comboItems.add(customerCI);
            comboItems.add(supplierCI);
            comboItems.add(employeeCI);
            comboItems.add(companyCI);
            comboItems.add(otherCI);
            payerTypeField.setComboItems(comboItems);
            // All five payer types are offered in either case; only the default differs, customer
            // when the receiving type is partly receivable, otherwise OTHER.
            if (ispartreceivable) {
                this.getModel().setValue("payertype",AsstActTypeEnum.CUSTOMER.getValue());
            } else {
                this.getModel().setValue("payertype",AsstActTypeEnum.OTHER.getValue());
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate op = (AbstractOperate) args.getSource();
        final String operateKey = op.getOperateKey();
        final DynamicObject dataEntity = this.getModel().getDataEntity(true);
        final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        switch (operateKey) {
            case "btnok":
                final String handleBill = dataEntity.getString("handlebill");
                // The multi flags are cast straight to Boolean, so the caller must pass Boolean
                // values; when either one is true the "upbill" OK is cancelled and an error is
                // shown, because one upbill/downbill bill needs a single bank account and a single
                // counterpart.
                if (EmptyUtil.isNoEmpty(handleBill) && StringUtils.equals("upbill", handleBill)) {
                    if ((Boolean) customParams.getOrDefault("multiAccountBankId", false)
                            || (Boolean) customParams.getOrDefault("multiOppBankNumber", false)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("选择多条数据生成上划处理单或下拨处理单时，需保证交易明细银行账号一致且对方账号信息一致。",
                                "RecBizInfoPlugin_1", "fi-cas-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();
        OperationResult opResult = args.getOperationResult();
        // Data is returned only for a successful btnok; a failed or other operation leaves the
        // dialog open with nothing sent back.
        if ("btnok".equals(operateKey) && opResult.isSuccess()) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            Map<String, Object> returnData = new HashMap<>();
            DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
            // Every property is copied first: basedata becomes its primary key, a Date becomes a
            // "yyyy-MM-dd HH:mm:ss" string, and anything else is copied as is. The puts below then
            // add e_ keys or overwrite keys of the same name.
            for (IDataEntityProperty property : properties) {
                String propName = property.getName();
                Object value = this.getModel().getValue(propName);
                if (value instanceof DynamicObject) {
                    returnData.put(propName, ((DynamicObject) value).getPkValue());
                } else if (value instanceof Date) {
                    returnData.put(propName, DateUtils.formatString((Date)value, "yyyy-MM-dd HH:mm:ss"));
                } else {
                    returnData.put(propName, value);
                }
            }
            //收款类型
            DynamicObject receivingtype = dataEntity.getDynamicObject("receivingtype");
            if (!CasHelper.isEmpty(receivingtype)) {
                // The full receiving type is serialized under e_receivingtype, while the loop
                // above already stored only its key under receivingtype.
                String receivingtypeSeri = SerializeHelper.serializeDynamicObj(receivingtype);
                returnData.put("e_receivingtype",receivingtypeSeri);
            }
            //资金流向项目
            DynamicObject fundflowitem = dataEntity.getDynamicObject("fundflowitem");
            if (!CasHelper.isEmpty(fundflowitem)) {
                String fundflowitemSeri = SerializeHelper.serializeDynamicObj(fundflowitem);
                returnData.put("e_fundflowitem",fundflowitemSeri);
            }
            //备注
            String remark = dataEntity.getString("remark");
            if (!CasHelper.isEmpty(remark)) {
                returnData.put("e_remark",remark);
            }
            //往来单位类型
            String payertype = dataEntity.getString("payertype");
            // e_payertype is always put, even when payertype is empty.
            returnData.put("e_payertype", payertype);
            //往来单位,若选择其他，则取输入的其他
            if (AsstActTypeEnum.OTHER.getValue().equals(payertype)) {
                String e_payer = dataEntity.getString("e_payer");
                if (!EmptyUtil.isEmpty(e_payer)) {
                    returnData.put("e_payer", dataEntity.getString("e_payer"));
                }
            } else {
                DynamicObject e_payerid = dataEntity.getDynamicObject("e_payerid");
                if (!EmptyUtil.isEmpty(e_payerid)) {
                    Object e_payerId = e_payerid.getPkValue();
                    returnData.put("e_payer", e_payerId);
                }
            }
            //上划处理  下拨处理
            String handleBill = dataEntity.getString("handlebill");
            if (!EmptyUtil.isEmpty(handleBill)) {
                // The key here is "handleBill" in camel case, alongside the "handlebill" entry
                // from the loop.
                returnData.put("handleBill", handleBill);
            }
            //归属单位子账户
            DynamicObject sonAcct = dataEntity.getDynamicObject("sonacct");
            if(!EmptyUtil.isEmpty(sonAcct)){
                // sonacct, inneracct and group overwrite their loop entries with getLong("id").
                // For example, a sonacct key stored by the loop is replaced by the same account's
                // long id.
                returnData.put("sonacct", sonAcct.getLong("id"));
            }
            //内部账户
            DynamicObject innerAcct = dataEntity.getDynamicObject("inneracct");
            if(EmptyUtil.isNoEmpty(innerAcct)){
                returnData.put("inneracct",innerAcct.getLong("id"));
            }
            //核算组
            final DynamicObject group = dataEntity.getDynamicObject("group");
            if(!EmptyUtil.isEmpty(group)){
                returnData.put("group",group.getLong("id"));
            }
            // The org from recorg is written into returnData under "org" by the helper.
            IntelRecPayHelper.serializeObjToReturnData(dataEntity, "recorg", returnData, "org");
            //将数据返回给父页面
            this.getView().returnDataToParent(returnData);
        }
    }


    private void fillOrgF7() {
        // For company payers the lookup is replaced with a filter for enabled orgs flagged
        // fisbankroll.
        if (isCompany()) {
            BasedataEdit orgF7 = (BasedataEdit) this.getControl("e_payerid");
            orgF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                //只显示已启用且为资金组织的公司
                QFilter qFilter = new QFilter("enable", "=", "1");
                qFilter.and(new QFilter("fisbankroll", "=", "1"));
                showParameter.getListFilterParameter().setFilter(qFilter);
            });
        }
        if (isSupplier()) {
            BasedataEdit orgF7 = (BasedataEdit) this.getControl("e_payerid");
            //只显示 payhold 为 0 的供应商
            orgF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                // For suppliers the payhold = 0 condition is added to the existing list filters
                // rather than replacing them.
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("payhold","=","0"));
            });

        }
    }

    private boolean isAimType(AsstActTypeEnum asstactType) {
        // The payer type compared here is e_payerbasetype, kept in sync by propertyChanged; an
        // empty value matches no type.
        Object payeeType = this.getModel().getValue("e_payerbasetype");
        return asstactType.getValue().equals(payeeType);
    }

    private boolean isCompany() {
        return isAimType(AsstActTypeEnum.COMPANY);
    }

    private boolean isSupplier() {
        return isAimType(AsstActTypeEnum.SUPPLIER);
    }

}
