package kd.fi.cas.formplugin.recclaim.claimhandle;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.BusinessTypeEnum;
import kd.fi.cas.enums.ClaimCoreBillTypeEnum;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.sdk.fi.cas.extpoint.claimbill.IClaimHandlePluginSDK;
import kd.sdk.fi.cas.extpoint.claimbill.IClaimbillFilter;

public class ClaimHandleEditPlugin extends BillEditPlugin implements HyperLinkClickListener, EntryGridBindDataListener {
    private static Log logger = LogFactory.getLog(ClaimHandleEditPlugin.class);

    /**
     * multiType is unboxed by the ! test, so a null argument throws.
     */
    private void multiTypeChange(Boolean multiType) {
        String businesstype = (String) this.getModel().getValue("businesstype");
        // Both the enum name and its value count as a payment bill. Any other businesstype,
        // including null, takes the receiving branch.
        if (Arrays.asList(BusinessTypeEnum.PAY.getName(), BusinessTypeEnum.PAY.getValue()).contains(businesstype)) {
            if (!multiType) { // 关闭多付款类型
                boolean hasReceivingType = false;
                DynamicObjectCollection dycEntry = this.getModel().getEntryEntity("payentity");
                for (DynamicObject obj : dycEntry) {
                    DynamicObject receivingType = obj.getDynamicObject("e_paymenttype");
                    if (receivingType != null) {
                        hasReceivingType = true;
                        // The dialog is shown only once, for the first row that has a type, and
                        // break stops the loop there. Nothing is cleared here; clearing or rolling
                        // back happens in confirmCallBack under "clearPayType".
                        this.getView().showConfirm(ResManager.loadKDString("关闭多付款类型将自动清空认领明细付款类型，请确认是否继续？", "ClaimHandleEditPlugin_21", "fi-cas-formplugin")
                            , MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("clearPayType", this));
                        break;
                    }
                }
                // 默认为单据类型，明细付款类型为灰
                if (!hasReceivingType) {
                    // No row holds a type, so there is nothing to lose: clear the header type and
                    // lock the row column without asking.
                    this.getModel().setValue("paytype", null);
                    for (int rowIndex = 0; rowIndex < dycEntry.size(); rowIndex++) {
                        this.getView().setEnable(Boolean.FALSE, rowIndex, "e_paymenttype");
                    }
                }
            } else {
                //打开多付款类型
                DynamicObjectCollection dycEntry = this.getModel().getEntryEntity("payentity");
                for (int rowIndex = 0; rowIndex < dycEntry.size(); rowIndex++) {
                    this.getView().setEnable(Boolean.TRUE, rowIndex, "e_paymenttype");
                }
                // 打开多付款类型，重新赋值默认付款类型，
                // 获取指定付款单类型
                QFilter qFilterPaymentbilltype = new QFilter("biztype", "=", "110").and(new QFilter("default", "=", "1")).and(new QFilter("enable", "=", "1"));
                DynamicObject[] payment = BusinessDataServiceHelper.load("cas_paymentbilltype", "id,biztype,ispartpayment", new QFilter[]{qFilterPaymentbilltype});
                // With no match, the header pay type keeps its current value.
                if (payment != null && payment.length != 0) {
                    this.getModel().setValue("paytype", payment[0]);
                }
            }
        } else {
            // 如果关闭多收款类型，
            if (!multiType) {
                boolean hasReceivingType = false;
                DynamicObjectCollection dycEntry = this.getModel().getEntryEntity("entryentity");
                for (DynamicObject obj : dycEntry) {
                    DynamicObject receivingType = obj.getDynamicObject("e_receivingtype");
                    if (receivingType != null) {
                        hasReceivingType = true;
                        // Same pattern as the payment side: one prompt at most, and the clearing
                        // is deferred to confirmCallBack under "clearReceivingType".
                        this.getView().showConfirm(ResManager.loadKDString("关闭多收款类型将自动清空认领明细收款类型，请确认是否继续？", "ClaimHandleEditPlugin_20", "fi-cas-formplugin")
                            , MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("clearReceivingType", this));
                        break;
                    }
                }

                // 默认为单据类型，明细收款类型为灰
                if (!hasReceivingType) {
                    // No row holds a type: clear the header type and lock the column without a
                    // prompt.
                    this.getModel().setValue("recpaytype", null);
                    for (int rowIndex = 0; rowIndex < dycEntry.size(); rowIndex++) {
                        this.getView().setEnable(Boolean.FALSE, rowIndex, "e_receivingtype");
                    }
                }
            } else {
                //打开多收款类型
                DynamicObjectCollection dycEntry = this.getModel().getEntryEntity("entryentity");
                for (int rowIndex = 0; rowIndex < dycEntry.size(); rowIndex++) {
                    this.getView().setEnable(Boolean.TRUE, rowIndex, "e_receivingtype");
                }
                // 打开多收款类型，重新赋值默认收款类型，
                // 获取指定收款单类型
                QFilter qFilterReceivingbilltype = new QFilter("biztype", "=", "110").and(new QFilter("default", "=", "1")).and(new QFilter("enable", "=", "1"));
                DynamicObject[] receive = BusinessDataServiceHelper.load("cas_receivingbilltype", "id,biztype,ispartreceivable", new QFilter[]{qFilterReceivingbilltype});
                // With no match, recpaytype keeps its current value.
                if (receive != null && receive.length != 0) {
                    this.getModel().setValue("recpaytype", receive[0]);
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (StringUtils.equals("clearReceivingType", messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // Unlike the No branch, these sets run outside init mode, so normal change events
                // fire for the header and each row.
                this.getModel().setValue("recpaytype", null);
                DynamicObjectCollection dycEntry = this.getModel().getEntryEntity("entryentity");
                for (int rowIndex = 0; rowIndex < dycEntry.size(); rowIndex++) {
                    this.getModel().setValue("e_receivingtype", null, rowIndex);
                    this.getView().setEnable(Boolean.FALSE, rowIndex, "e_receivingtype");
                }
                // Refreshes the grid so the cleared and locked cells show.
                this.getView().updateView("entryentity");
            } else if (messageBoxClosedEvent.getResult() == MessageBoxResult.No) {
                // beginInit/endInit write the flag back to "1" without firing change events, so
                // multiTypeChange does not run again and prompt a second time.
                this.getModel().beginInit();
                this.getModel().setValue("multireceivingtype", "1");
                this.getModel().endInit();
                // Values set in init mode are not pushed to the client, so the field must be
                // refreshed explicitly.
                this.getView().updateView("multireceivingtype");
            }
        } else if (StringUtils.equals("clearPayType", messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                this.getModel().setValue("paytype", null);
                DynamicObjectCollection dycEntry = this.getModel().getEntryEntity("payentity");
                for (int rowIndex = 0; rowIndex < dycEntry.size(); rowIndex++) {
                    this.getModel().setValue("e_paymenttype", null, rowIndex);
                    this.getView().setEnable(Boolean.FALSE, rowIndex, "e_paymenttype");
                }
                this.getView().updateView("payentity");
            } else if (messageBoxClosedEvent.getResult() == MessageBoxResult.No) {
                this.getModel().beginInit();
                this.getModel().setValue("multipaymenttype", "1");
                this.getModel().endInit();
                this.getView().updateView("multipaymenttype");
            }
        }
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        // Assumes every post-back source here is a Control.
        Control control = (Control) e.getSource();
        String key = control.getKey();
        Object value = e.getValue();
        verifyInput(key, value, e);
    }

    /**
     * 校验核心单据编号：当前核心单据类型不支持手工录入时取消输入。
     */
    protected void verifyInput(String key, Object value, BeforeFieldPostBackEvent e) {
        if ("e_corebillno".equals(key)) {
            int index = e.getRowIndex();
            // A null value, meaning the field was emptied, is always accepted.
            if (value != null){
                String verifyCoreBillType = (String) this.getModel().getValue("e_corebilltype", index);
                if (ClaimCoreBillTypeEnum.MSCON_PERFORMPLANIN.getValue().equals(verifyCoreBillType)){
                    this.getView().showTipNotification(ResManager.loadKDString("当前核心单据类型对应的核心单据编号不支持手工录入。", "ClaimHandleEditPlugin_23", "tmc-cim-formplugin"));
                    // Cancelling keeps the typed number out of the model.
                    e.setCancel(true);
                }
                // Redraws the cell from the model, which drops a rejected entry. This also runs
                // when nothing was cancelled.
                this.getView().updateView("e_corebillno", index);
            }
        }
    }

    private String getCustomerNumber(Long id) {
        String formId = this.getPayerType();
        logger.info("getCustomerNumber.billFormId:{};{}.", formId, id);
        // The paymenttype value is used as the form id to query. "other", which is also what a
        // null paymenttype maps to, returns an empty string without a query.
        if ("other".equalsIgnoreCase(formId)) {
            return "";
        }
        QFilter qFilter = new QFilter("id", "=", id);
        DynamicObject load = QueryServiceHelper.queryOne(formId, "id,number", qFilter.toArray());
        // An unknown id gives an empty string, not null.
        if (load == null) {
            return "";
        }
        return load.getString("number");
    }

    private String getPayerType() {
        Object paymenttype = this.getModel().getValue("paymenttype");
        return paymenttype == null ? "other" : paymenttype.toString();
    }

    /**
     * Passes the data entity, not the model, to the extension. The return value is always null.
     */
    private static Object setIFiltersWithDataEntity(ListFilterParameter lfp, IDataModel iDataModel, IClaimbillFilter proxy) {
        proxy.setIFilters(lfp, iDataModel.getDataEntity(true));
        return null;
    }

    /**
     * Passes the whole model. The return value is always TRUE, whatever the extension does.
     */
    private static Boolean setIFiltersWithModel(ListFilterParameter lfp, IDataModel iDataModel, IClaimbillFilter proxy) {
        proxy.setIFilters(lfp, iDataModel);
        return Boolean.TRUE;
    }

    private static Object dealSrcResult(Map entryId_Seq, DynamicObject rowData, IClaimHandlePluginSDK proxy) {
        proxy.dealResult(entryId_Seq, rowData);
        return null;
    }

    private static Object fillSrcResult(String coreBillType, Set actSet, Map entryId_Seq, IClaimHandlePluginSDK proxy) {
        proxy.fillResult(coreBillType, actSet, entryId_Seq);
        return null;
    }

    private static Set getSrcSelectFields(String coreBillType, String finalEntryEntityKey, String finalSelectField, IClaimHandlePluginSDK proxy) {
        return proxy.getSelectFieldWithEntry(coreBillType, finalEntryEntityKey, finalSelectField);
    }
}
