package kd.fi.cas.formplugin.recclaim.claimhandle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.BusinessTypeEnum;
import kd.fi.cas.enums.ClaimPaymentTypeEnum;
import kd.fi.cas.enums.RecAmtTypeEnum;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.helper.RecClaimHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.xnyos.CasShowBillUtil;
import kd.sdk.fi.cas.extpoint.claimbill.IClaimbillFilter;

/**
 * Edit-form plugin for the claim handling bill. It fills the detail or ticket entry from the
 * merged notice bills, sets captions and visibility by business type, derives entry amounts, and
 * opens linked bills from hyperlinks.
 */
public class ClaimHandleEditPlugin extends BillEditPlugin implements HyperLinkClickListener, EntryGridBindDataListener
{
    private static Log logger = LogFactory.getLog(ClaimHandleEditPlugin.class);

    private void changeCaption()
    {
        //收票业务时修改字段标题并隐藏银行相关字段，其他业务隐藏票据相关字段
        String businesstype = (String) getModel().getValue("businesstype");
        if ("recticket".equals(businesstype))
        {
            FieldEdit tradedetailno = (FieldEdit) getView().getControl("tradedetailno");
            tradedetailno.setCaption(new LocaleString(ResManager.loadKDString("票据号", "ClaimHandleEditPlugin_11", "fi-cas-formplugin", new Object[0])));
            FieldEdit oppunit = (FieldEdit) getView().getControl("oppunit");
            oppunit.setCaption(new LocaleString(ResManager.loadKDString("交票人全称", "ClaimHandleEditPlugin_12", "fi-cas-formplugin", new Object[0])));
            FieldEdit tradetime = (FieldEdit) getView().getControl("tradetime");
            tradetime.setCaption(new LocaleString(ResManager.loadKDString("登记日期", "ClaimHandleEditPlugin_13", "fi-cas-formplugin", new Object[0])));
            // The trade time is copied to the registration date before the trade time field is
            // hidden, so the date stays visible.
            getModel().setValue("registtime", getModel().getValue("tradetime"));
            FieldEdit detailid = (FieldEdit) getView().getControl("detailid");
            detailid.setCaption(new LocaleString(ResManager.loadKDString("承兑人名称", "ClaimHandleEditPlugin_14", "fi-cas-formplugin", new Object[0])));
            // Ticket receipts have no bank side, so bank fields are hidden. Other types hide the
            // draft bill fields instead.
            getView().setVisible(false, new String[] { "accountbank", "bank", "oppbanknumber", "oppbank", "tradetime" });
        } else
        {
            getView().setVisible(false, new String[] { "draftbilltype", "draftbillexpiredate", "drawername" });
        }
    }

    private void getDataToEntry()
    {
        // These header fields are hidden for every business type. Their values are shown per row
        // in the entry instead.
        getView().setVisible(false, new String[] { "tradedetailno", "accountbank", "bank", "tradetime", "oppbanknumber", "oppbank", "bankdetailno", "detailid", "datasource", "draftbilltype", "draftbillexpiredate", "drawername", "description" });
        Object noticeBillId = getModel().getValue("sourceid");
        // One entry row is built for each child notice bill of the source notice.
        List<DynamicObject> margeBills = RecClaimHelper.getAllChildNoticeBill(noticeBillId);
        //业务类型为收款或付款时，填充明细分录
        String type = (String) getModel().getValue("businesstype");
        if (("rec".equals(type)) || ("pay".equals(type)))
        {
            getView().setVisible(false, new String[] { "ticketdetail" });
            // The entry is cleared first so that refilling does not append duplicate rows.
            getModel().deleteEntryData("detailentryentity");
            DynamicObjectCollection detailentryentity = (DynamicObjectCollection) getModel().getValue("detailentryentity");
            for (DynamicObject margeBill : margeBills)
            {
                DynamicObject addNew = detailentryentity.addNew();
                addNew.set("e_billno", margeBill.getString("tradedetailno"));
                addNew.set("e_tracebillno", margeBill.getString("detailid"));
                addNew.set("e_bankdetailno", margeBill.getString("bankdetailno"));
                addNew.set("e_bankaccount", margeBill.get("accountbank"));
                addNew.set("e_tracedate", margeBill.getDate("tradetime"));
                // A missing bank gives a null bank name instead of failing.
                String bankName = margeBill.getDynamicObject("bank") == null ? null : margeBill.getDynamicObject("bank").getString("name");
                addNew.set("e_opeanbank", bankName);
                // Receipts take the received amount and payments take the paid amount from the
                // same notice.
                addNew.set("e_reamount", "rec".equals(type) ? margeBill.getBigDecimal("reamount") : margeBill.getBigDecimal("payamount"));

                addNew.set("e_oppunit", margeBill.getString("oppunit"));
                addNew.set("e_oppbanknumber", margeBill.getString("oppbanknumber"));
                addNew.set("e_oppbank", margeBill.getString("oppbank"));
                addNew.set("e_datasource", margeBill.getString("datasource"));
                addNew.set("e_description", margeBill.getString("description"));
            }
            getView().updateView("detailentryentity");
        } else
        {//其他业务类型时，填充票据分录
            getView().setVisible(false, new String[] { "detailentry" });
            // Non-bank types (for example ticket receipt) use the ticket entry, and the detail
            // entry is hidden.
            getModel().deleteEntryData("ticketentryentity");
            DynamicObjectCollection detailentryentity = (DynamicObjectCollection) getModel().getValue("ticketentryentity");
            BigDecimal sumreamount = BigDecimal.ZERO;
            for (DynamicObject margeBill : margeBills)
            {
                DynamicObject addNew = detailentryentity.addNew();
                addNew.set("e_ticketid", margeBill.get("sourceid"));
                addNew.set("e_ticketbillno", margeBill.getString("tradedetailno"));
                addNew.set("e_ticketamount", margeBill.getBigDecimal("reamount"));
                // A missing draft bill type gives an empty name here, unlike the null bank name
                // above.
                String name = (margeBill.getDynamicObject("draftbilltype") == null) ? "" : margeBill.getDynamicObject("draftbilltype").getString("name");
                addNew.set("e_draftbilltype", name);
                addNew.set("e_ticketdescription", margeBill.getString("description"));
                addNew.set("e_ticketdate", margeBill.getDate("tradetime"));
                addNew.set("e_draftbillexpiredate", margeBill.getDate("draftbillexpiredate"));
                addNew.set("e_drawername", margeBill.getString("drawername"));
                addNew.set("e_ticketname", margeBill.getString("detailid"));
                addNew.set("e_ticketsource", margeBill.getString("datasource"));
                sumreamount = sumreamount.add(margeBill.getBigDecimal("reamount"));
            }
            getView().updateView("ticketentryentity");
        }
    }

    public void hyperLinkClick(HyperLinkClickEvent evt)
    {
        int rowIndex = evt.getRowIndex();
        String key = evt.getFieldName();
        // A row index of -1 means the click was not on a data row. The three link checks are
        // independent and keyed by field name.
        if ((rowIndex > -1) && (StringUtils.equals(key, "e_billno")))
        {
            DynamicObject entryRowEntity = getModel().getEntryRowEntity("detailentryentity", rowIndex);
            String e_billno = entryRowEntity.getString("e_billno");
            QFilter billno = new QFilter("billno", "=", e_billno);
            // Lookup is by bill number. When several bills share the number, the first one loaded
            // is opened.
            DynamicObject[] ids = BusinessDataServiceHelper.load("bei_transdetail_cas", "id", new QFilter[] { billno });
            if (ids.length < 1)
            {
                getView().showTipNotification(ResManager.loadKDString("该银行收付处理单未找到，请检查该单是否已被删除。", "ClaimNoticeEditPlugin_21", "fi-cas-formplugin", new Object[0]));
                return;
            }
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("bei_transdetail_cas");
            // The onlyView parameter is passed to every bill opened from here.
            showParameter.setCustomParam("onlyView", "onlyView");
            showParameter.setPkId(ids[0].getPkValue());
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(showParameter);
        }
        if ((rowIndex > -1) && (StringUtils.equals(key, "e_ticketbillno")))
        {
            DynamicObject entryRowEntity = getModel().getEntryRowEntity("ticketentryentity", rowIndex);
            Long ticketId = entryRowEntity.getLong("e_ticketid");
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("cdm_receivablebill");
            showParameter.setPkId(ticketId);
            showParameter.setCustomParam("onlyView", "onlyView");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(showParameter);
        }
        //核心单据超链接
        if ((rowIndex > -1) && ((StringUtils.equals(key, "e_corebillno")) || (StringUtils.equals(key, "e_corebillnoinput"))))
        {
            CasShowBillUtil.claimEditShowCoreBill(getView(), getModel(), rowIndex, true);
        }
    }

    private void setRecInfo(IDataModel iDataModel)
    {
        String oppunit = (String) iDataModel.getValue("oppunit");

        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter oppunitNameFilter = new QFilter("name", "=", oppunit);
        DynamicObject[] customers = BusinessDataServiceHelper.load("bd_customer", "id", new QFilter[] { enableFilter, statusFilter, oppunitNameFilter });

        // A customer name match ends the lookup even when it is ambiguous. With two or more
        // enabled, audited customers of that name, nothing is filled and suppliers are never
        // searched.
        if (!EmptyUtil.isEmpty(customers))
        {
            // The payer is filled only on an exact single match, so a duplicate name never picks
            // one at random.
            if (customers.length == 1)
            {
                iDataModel.setValue("payeetype", ClaimPaymentTypeEnum.CUSTOMER.getValue());
                iDataModel.setValue("recbasetype", ClaimPaymentTypeEnum.CUSTOMER.getValue());
                iDataModel.setValue("recbasepayee", customers[0].get("id"));
            }
            return;
        }
        oppunitNameFilter = new QFilter("name", "=", oppunit);
        // Suppliers are searched only when no customer matched. The same enable and status filters
        // apply.
        DynamicObject[] suppliers = BusinessDataServiceHelper.load("bd_supplier", "id", new QFilter[] { enableFilter, statusFilter, oppunitNameFilter });
        if (!EmptyUtil.isEmpty(suppliers))
        {
            if (suppliers.length == 1)
            {
                iDataModel.setValue("payeetype", ClaimPaymentTypeEnum.SUPPLIER.getValue());
                iDataModel.setValue("recbasetype", ClaimPaymentTypeEnum.SUPPLIER.getValue());
                iDataModel.setValue("recbasepayee", suppliers[0].get("id"));
            }
        }
    }

    private void setEntryAmountCaption()
    {
        DynamicObject billType = (DynamicObject) this.getModel().getValue("paytype");
        // Without a payment type the column header is left as it is.
        if (billType == null)
        {
            return;
        }

        EntryGrid entryCtr = (EntryGrid) getControl("payentity");
        // A type without partial payment shows the column as the actual amount, and one with
        // partial payment shows it as the payable amount.
        if (!billType.getBoolean("ispartpayment"))
        {
            entryCtr.setColumnProperty("e_payableamt", "header", new LocaleString(ResManager.loadKDString("实付金额", "PaymentBillEdit_8", "fi-cas-formplugin", new Object[0])));
        } else
        {
            entryCtr.setColumnProperty("e_payableamt", "header", new LocaleString(ResManager.loadKDString("应付金额", "PaymentBillEdit_10", "fi-cas-formplugin", new Object[0])));
        }
    }

    private void setIFilters(ListFilterParameter lfp, IDataModel iDataModel)
    {
        logger.info("开始进行二开扩展字段对外服务业务埋点 - kd.sdk.fi.cas.extpoint.claimbill.IClaimbillFilter");
        //优先使用V2版本接口
        PluginProxy<IClaimbillFilter> pluginProxy = PluginProxy.create(IClaimbillFilter.class, "fi.cas.filter.claimbill.v2");

        // The v2 extension point is tried first. Only a first result of true counts as handled and
        // skips the older point.
        List<Boolean> resultList = pluginProxy.callReplace(proxy -> _lambda$setIFilters$18(lfp, iDataModel, (IClaimbillFilter) proxy));

        if (EmptyUtil.isNoEmpty(resultList) && resultList.get(0))
        { //若二开插件执行成功则不走当前逻辑
            return;
        }

        //二开插件无实现时，使用默认逻辑
        pluginProxy = PluginProxy.create(IClaimbillFilter.class, "fi.cas.filter.claimbill");

        pluginProxy.callReplace(proxy -> _lambda$setIFilters$19(lfp, iDataModel, (IClaimbillFilter) proxy));

    }

    private void calculateRecAmt()
    {

        IDataModel model = this.getModel();
        Object org = model.getValue("org");
        // With no org the parameter cannot be read, so neither the entry amounts nor the claim
        // amount are touched.
        if (org != null)
        {

            DynamicObjectCollection entryDyColl = this.getModel().getEntryEntity("entryentity");
            int cs = SystemParameterHelper.getParameterInteger(((DynamicObject) org).getLong("id"), "cs117");
            BigDecimal claimAmount = BigDecimal.ZERO;
            // Under parameter cs117 the entered column drives the derived one. Here receivable is
            // entered and actual is derived, e.g. 100 - 5 discount - 2 fee = 93.
            if (RecAmtTypeEnum.RECEIVABLEAMT.getValue().equals(String.valueOf(cs)))
            {
                for (int i = 0; i < entryDyColl.size(); i++)
                {
                    BigDecimal receivableamt = ((DynamicObject) entryDyColl.get(i)).getBigDecimal("e_receivableamt");
                    BigDecimal discountamt = ((DynamicObject) entryDyColl.get(i)).getBigDecimal("e_discountamt");
                    BigDecimal fee = ((DynamicObject) entryDyColl.get(i)).getBigDecimal("e_fee");
                    this.getModel().setValue("e_actamt", receivableamt.subtract(discountamt).subtract(fee), i);
                    claimAmount = claimAmount.add(((DynamicObject) entryDyColl.get(i)).getBigDecimal("e_receivableamt"));
                }
            } else
            {
                // Here actual is entered and receivable is derived, e.g. 93 + 5 + 2 = 100. Either
                // way the claim amount is the sum of receivable amounts.
                for (int i = 0; i < entryDyColl.size(); i++)
                {
                    BigDecimal actamt = ((DynamicObject) entryDyColl.get(i)).getBigDecimal("e_actamt");
                    BigDecimal discountamt = ((DynamicObject) entryDyColl.get(i)).getBigDecimal("e_discountamt");
                    BigDecimal fee = ((DynamicObject) entryDyColl.get(i)).getBigDecimal("e_fee");
                    this.getModel().setValue("e_receivableamt", actamt.add(discountamt).add(fee), i);
                    claimAmount = claimAmount.add(((DynamicObject) entryDyColl.get(i)).getBigDecimal("e_receivableamt"));
                }
            }

            this.getModel().setValue("claimamount", claimAmount);
        }

    }

    private void calculatePayAmt()
    {
        IDataModel model = this.getModel();
        Object org = model.getValue("org");
        if (org != null)
        {
            BigDecimal claimAmount = BigDecimal.ZERO;
            DynamicObjectCollection entryDyColl = this.getModel().getEntryEntity("payentity");

            // Actual paid = payable - discount, e.g. 100 - 5 = 95. The claim amount sums payable
            // amounts, not actual ones.
            for (int i = 0; i < entryDyColl.size(); i++)
            {
                BigDecimal receivableamt = ((DynamicObject) entryDyColl.get(i)).getBigDecimal("e_payableamt");
                BigDecimal discountamt = ((DynamicObject) entryDyColl.get(i)).getBigDecimal("e_paydiscountamt");
                this.getModel().setValue("e_payactamt", receivableamt.subtract(discountamt), i);
                claimAmount = claimAmount.add(((DynamicObject) entryDyColl.get(i)).getBigDecimal("e_payableamt"));
            }
            this.getModel().setValue("claimamount", claimAmount);
        }
    }

    public void controlRecAmt()
    {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Object org = model.getValue("org");
        String field = "e_actamt";
        String enableField = "e_receivableamt";
        // Without an org the defaults stand: receivable is editable and actual is locked.
        if (org != null)
        {

            int cs = SystemParameterHelper.getParameterInteger(((DynamicObject) org).getLong("id"), "cs117");
            // This must match calculateRecAmt. The editable column is the one that method reads,
            // and the locked one is the one it writes.
            if (RecAmtTypeEnum.ACTAMT.getValue().equals(String.valueOf(cs)))
            {
                field = "e_receivableamt";
                enableField = "e_actamt";
            }
        }
        int entryCount = model.getEntryRowCount("entryentity");
        for (int i = 0; i < entryCount; i++)
        {
            view.setEnable(Boolean.valueOf(true), i, new String[] { enableField });
            view.setEnable(Boolean.valueOf(false), i, new String[] { field });
        }
    }

    public void controlPayAmt()
    {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String field = "e_payactamt";
        String enableField = "e_payableamt";
        int entryCount = model.getEntryRowCount("payentity");
        for (int i = 0; i < entryCount; i++)
        {
            view.setEnable(Boolean.valueOf(true), i, new String[] { enableField });
            view.setEnable(Boolean.valueOf(false), i, new String[] { field });
        }
    }

    private void multiTypeSelect(Boolean multiType)
    {
        DynamicObject recType = (DynamicObject) getModel().getValue("recpaytype");
        DynamicObject payType = (DynamicObject) getModel().getValue("paytype");
        String businessType = (String) getModel().getValue("businesstype");
        DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
        List<ComboItem> comboItem = new ArrayList<>();

        comboItem.add(new ComboItem(new LocaleString(ClaimPaymentTypeEnum.CUSTOMER.getName()), ClaimPaymentTypeEnum.CUSTOMER.getValue()));
        comboItem.add(new ComboItem(new LocaleString(ClaimPaymentTypeEnum.SUPPLIER.getName()), ClaimPaymentTypeEnum.SUPPLIER.getValue()));
        comboItem.add(new ComboItem(new LocaleString(ClaimPaymentTypeEnum.USER.getName()), ClaimPaymentTypeEnum.USER.getValue()));

        ComboEdit recPayTypeCbo;
        // The business type is matched against both the name and the value of PAY, so either form
        // selects the payee combo.
        if (Arrays.asList(new String[] { BusinessTypeEnum.PAY.getName(), BusinessTypeEnum.PAY.getValue() }).contains(businessType))
        {
            recPayTypeCbo = (ComboEdit) getView().getControl("payeetype");
        } else
        {
            recPayTypeCbo = (ComboEdit) getView().getControl("paymenttype");
        }

        if (!multiType)
        {
            Boolean isPartSettlement;
            // This defaults to allowing all types when the bill has no org.
            Boolean selectAllType = true;
            if (Arrays.asList(new String[] { BusinessTypeEnum.PAY.getName(), BusinessTypeEnum.PAY.getValue() }).contains(businessType))
            {
                isPartSettlement = Boolean.valueOf((payType != null) && (payType.getBoolean("ispartpayment")));
                if (EmptyUtil.isNoEmpty(org))
                {
                    selectAllType = SystemParameterHelper.getParameterBoolean((Long) org.getPkValue(), "selectallpayeetype");
                }
            } else
            {
                isPartSettlement = Boolean.valueOf((recType != null) && (recType.getBoolean("ispartreceivable")));
                if (EmptyUtil.isNoEmpty(org))
                {
                    selectAllType = SystemParameterHelper.getParameterBoolean((Long) org.getPkValue(), "selectallpayertype");
                }
            }
            // Partial settlement with "select all" off limits the list to customer, supplier and
            // user. Every other case also offers org and other.
            if ((isPartSettlement.booleanValue()) && (selectAllType != true))
            {
                recPayTypeCbo.setComboItems(comboItem);
            } else
            {
                comboItem.add(new ComboItem(new LocaleString(ClaimPaymentTypeEnum.ORG.getName()), ClaimPaymentTypeEnum.ORG.getValue()));
                comboItem.add(new ComboItem(new LocaleString(ClaimPaymentTypeEnum.OTHER.getName()), ClaimPaymentTypeEnum.OTHER.getValue()));
                recPayTypeCbo.setComboItems(comboItem);
            }
        } else
        {
            comboItem.add(new ComboItem(new LocaleString(ClaimPaymentTypeEnum.ORG.getName()), ClaimPaymentTypeEnum.ORG.getValue()));
            comboItem.add(new ComboItem(new LocaleString(ClaimPaymentTypeEnum.OTHER.getName()), ClaimPaymentTypeEnum.OTHER.getValue()));
            recPayTypeCbo.setComboItems(comboItem);
        }
    }

    private void fillEntryType(DynamicObjectCollection entries, String recPayType, DynamicObject type)
    {
        // The same type is written to every row index from 0 up to the collection size. An empty
        // collection changes nothing.
        for (int i = 0; i < entries.size(); i++)
        {
            getModel().setValue(recPayType, type, i);
        }
    }
}
