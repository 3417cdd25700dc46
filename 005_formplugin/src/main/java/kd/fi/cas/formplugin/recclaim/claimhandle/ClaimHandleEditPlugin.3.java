package kd.fi.cas.formplugin.recclaim.claimhandle;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.BusinessTypeEnum;
import kd.fi.cas.enums.ClaimPaymentTypeEnum;
import kd.fi.cas.enums.ClaimTypeEnum;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;

public class ClaimHandleEditPlugin extends BillEditPlugin implements HyperLinkClickListener, EntryGridBindDataListener {
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        EntryProp entryProp = e.getEntryProp();
        String entryName = entryProp.getName();
        if ("entryentity".equals(entryName))// 如果单据体标识是entryentity
        {
            controlRecAmt();
        } else if ("payentity".equals(entryName)) {
            controlPayAmt();
        }
        if ("entryentity".equals(entryName) || "payentity".equals(entryName))// 如果单据体标识是entryentity或者是payentity
        {
            IDataModel iDataModel = this.getModel();
            RowDataEntity[] rowDatas = e.getRowDataEntities();
            if (!EmptyUtil.isEmpty(rowDatas)) {
                for (int j = 0; j < rowDatas.length; j++) {
                    int insertIndex = rowDatas[j].getRowIndex();
                    String businessType = (String) this.getModel().getValue("businesstype");
                    // The business type may be stored as the enum name or its value, so both count
                    // as pay.
                    if (Arrays.asList(new String[]{BusinessTypeEnum.PAY.getName(), BusinessTypeEnum.PAY.getValue()}).contains(businessType)) {
                        //付款
                        Boolean multiPaymentType = (Boolean) this.getModel().getValue("multipaymenttype");
                        // With a single type for the whole bill, each new row copies the header
                        // type and the row cell is locked, so rows cannot diverge from the header.
                        if (!multiPaymentType) {
                            DynamicObject payType = (DynamicObject) this.getModel().getValue("paytype");
                            iDataModel.setValue("e_paymenttype", payType, insertIndex);
                            this.getView().setEnable(false, insertIndex, new String[]{"e_paymenttype"});
                        }
                    } else {
                        //收款
                        Boolean multiReceivingType = (Boolean) this.getModel().getValue("multireceivingtype");
                        if (!multiReceivingType) {
                            DynamicObject recType = (DynamicObject) this.getModel().getValue("recpaytype");
                            iDataModel.setValue("e_receivingtype", recType, insertIndex);
                            this.getView().setEnable(false, insertIndex, new String[]{"e_receivingtype"});
                        }
                    }
                }
            }
            // Settlement org defaults are only filled while the pay amount is zero. Once an amount
            // exists, new rows keep whatever the model gave them.
            BigDecimal payAmount = (BigDecimal) this.getModel().getValue("payamount");
            if (payAmount.compareTo(BigDecimal.ZERO) != 0) {
                return;
            }
            DynamicObject recOrg = (DynamicObject) iDataModel.getValue("org");
            DynamicObject settOrg = null;
            // The bill org is used when it is an accounting org. If the receiving account's
            // opening org is also an accounting org, it takes precedence.
            if (EmptyUtil.isNoEmpty(recOrg)) {
                DynamicObject centerOrg = BusinessDataServiceHelper.loadSingle(recOrg.getPkValue(), recOrg.getDynamicObjectType().getName(), "fisaccounting");
                if (EmptyUtil.isNoEmpty(centerOrg) && centerOrg.getBoolean("fisaccounting")) {
                    settOrg = recOrg;
                }
                DynamicObject recAccount = (DynamicObject) iDataModel.getValue("accountbank");
                if (recAccount != null) {
                    DynamicObject openOrg = recAccount.getDynamicObject("openorg");
                    DynamicObject openOrgObj = BusinessDataServiceHelper.loadSingle(openOrg.getPkValue(), openOrg.getDynamicObjectType().getName(), "fisaccounting");
                    if (!EmptyUtil.isEmpty(openOrgObj) && openOrgObj.getBoolean("fisaccounting")) {
                        settOrg = openOrg;
                    }
                }
            }
            if (!EmptyUtil.isEmpty(rowDatas)) {
                for (RowDataEntity rowData : rowDatas) {
                    int insertIndex = rowData.getRowIndex();
                    // A new row takes its settlement org from the row above. A row inserted at
                    // index 0 reads its own settlement org, which is normally empty, so it falls
                    // back to the org worked out above.
                    DynamicObject settleorg = (DynamicObject) iDataModel.getValue("e_settleorg", insertIndex > 0 ? insertIndex - 1 : insertIndex);
                    if (EmptyUtil.isEmpty(settleorg)) {
                        settleorg = settOrg;
                    }
                    iDataModel.setValue("e_settleorg", settleorg, insertIndex);

                    DynamicObject eReceivingType = (DynamicObject) iDataModel.getEntryRowEntity("entryentity", insertIndex).getDynamicObject("e_receivingtype");
                    if (eReceivingType != null) {
                        DynamicObject defaultFundFlow = eReceivingType.getDynamicObject("fundflowitem");
                        iDataModel.setValue("e_fundflowitem", defaultFundFlow == null ? null : defaultFundFlow.getLong("id"), insertIndex);
                    }
                }
                refreshNoticeBillInfo();
            }
        }
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // The amount controls are reapplied on every grid bind so that they also hold for rows
        // loaded with the bill.
        EntryGridBindDataListener.super.entryGridBindData(e);
        controlRecAmt();
        controlPayAmt();
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs args) {
        super.afterDeleteRow(args);
        // Deleting a receiving row only reapplies the amount control, while deleting a payment row
        // recalculates the pay amount.
        if (StringUtils.equals(args.getEntryProp().getName(), "entryentity")) {
            // 控制收款金额
            controlRecAmt();
        } else if (StringUtils.equals(args.getEntryProp().getName(), "payentity")) {
            // 计算付款金额
            calculatePayAmt();
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty iDataEntityProperty = e.getProperty();
        String propertyName = iDataEntityProperty.getName();
        if (StringUtils.equals(propertyName, "recpaytype")) {
            recPayTypeChange(e);
        } else if (StringUtils.equals(propertyName, "e_receivableamt") || StringUtils.equals(propertyName, "e_discountamt")
                || StringUtils.equals(propertyName, "e_fee") || StringUtils.equals(propertyName, "e_actamt")) {
            DynamicObjectCollection entryDyColl = getModel().getEntryEntity("entryentity");
            String claimtype = (String) getModel().getValue("claimtype");
            // Fees are only re-split on a change claim whose claim center bill has isaddfee set,
            // and only when the receivable amount changed. Edits to the fee, discount or actual
            // amount skip the split and go straight to the recalculation.
            if (StringUtils.equals(claimtype, ClaimTypeEnum.CHANGE.getValue()) && StringUtils.equals(propertyName, "e_receivableamt")) {
                //变更款项金额变化,手续费分摊金额变化,
                String claimNo = (String) getModel().getValue("claimno");
                QFilter claimNoQ = new QFilter("billno", "=", claimNo);
                DynamicObjectCollection colls = QueryServiceHelper.query("cas_claimcenterbill", "isaddfee", new QFilter[]{claimNoQ});
                if (EmptyUtil.isNoEmpty(colls)) {
                    boolean isaddfee = colls.get(0).getBoolean("isaddfee");
                    if (isaddfee) {
                        Long sourceclaimid = (Long) getModel().getValue("sourceclaimid");
                        DynamicObject[] sourceclaims = BusinessDataServiceHelper.load("cas_claimbill", "entryentity.e_receivableamt,entryentity.e_fee", new QFilter[]{new QFilter("id", "=", sourceclaimid)});
                        if (EmptyUtil.isNoEmpty(sourceclaims)) {
                            DynamicObject sourceclaim = sourceclaims[0];
                            DynamicObjectCollection entrys = sourceclaim.getDynamicObjectCollection("entryentity");
                            // 当前款项金额合计按比例分摊原单手续费合计
                            BigDecimal oldsumrec = entryDyColl.stream().map(dy -> dy.getBigDecimal("e_receivableamt")).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO);
                            BigDecimal oldsumfee = entrys.stream().map(dy -> dy.getBigDecimal("e_fee")).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO);
                            BigDecimal totolfee = BigDecimal.ZERO;
                            int amtprecision = ((DynamicObject) getModel().getValue("currency")).getInt("amtprecision");
                            // This guard skips the split when either total is zero. A zero
                            // receivable total would make the divide fail, and a zero fee total
                            // has nothing to split.
                            if (oldsumrec.compareTo(BigDecimal.ZERO) != 0 && oldsumfee.compareTo(BigDecimal.ZERO) != 0) {
                                for (int i = 0; i < entryDyColl.size(); i++) {
                                    // Each row's share of the source claim's total fee is its
                                    // receivable amount times the fee total divided by the
                                    // receivable total, rounded down to the currency's amount
                                    // precision. The last row gets the remainder instead, so the
                                    // shares always add up to the original fee total. For example,
                                    // a fee total of 10.00 over three rows of 1 each gives 3.33,
                                    // 3.33 and 3.34.
                                    BigDecimal tempfee = entryDyColl.get(i).getBigDecimal("e_receivableamt").multiply(oldsumfee).divide(oldsumrec, amtprecision, RoundingMode.DOWN);
                                    if (i == entryDyColl.size() - 1) {
                                        tempfee = oldsumfee.subtract(totolfee);
                                    } else {
                                        totolfee = totolfee.add(tempfee);
                                    }
                                    // The fee is written between beginInit and endInit because
                                    // e_fee is itself one of the fields handled by this branch.
                                    // Setting it normally would re-enter this code once for every
                                    // row. updateView then shows the value that was written this
                                    // way.
                                    getModel().beginInit();
                                    getModel().setValue("e_fee", tempfee, i);
                                    getModel().endInit();
                                    getView().updateView("e_fee", i);
                                }
                            }
                        }
                    }
                }
            }
            calculateRecAmt();
        } else if (StringUtils.equals(propertyName, "e_corebilltype")) {
            //核心单据类型
            //联动清空核心单据,合同单,合同条目,关联类型
            int entryInd = e.getChangeSet()[0].getRowIndex();
            getModel().setValue("e_corebillno", null, entryInd);
            getModel().setValue("e_corebillnoinput", null, entryInd);
            getModel().setValue("e_corebillid", null, entryInd);
            getModel().setValue("e_corebillentryid", null, entryInd);
            getModel().setValue("e_corebillentryseq", null, entryInd);
            getModel().setValue("conbillentity", null, entryInd);
            getModel().setValue("conbillnumber", null, entryInd);
            getModel().setValue("conbillrownum", null, entryInd);
            getModel().setValue("conbillid", null, entryInd);
            getModel().setValue("conbillentryid", null, entryInd);
            //维度和管控
            Object coreBilltype = getModel().getValue("e_corebilltype", entryInd);
            // Claim dimension and control are only filled for the receivable finance bill type.
            // They always come from the first claim control record and its first entry. Any other
            // type resets them.
            if (("ar_finarbill").equals(coreBilltype)) {
                DynamicObject[] claimControls = BusinessDataServiceHelper.load("cas_claimcontrol", "id,entry.claimdimension,entry.claimcomtrol", new QFilter[]{});
                if (CasHelper.isNotEmpty(claimControls) && claimControls.length > 0) {
                    DynamicObject claimControl = claimControls[0];
                    if (claimControl.getDynamicObjectCollection("entry").size() > 0) {
                        DynamicObject entry = claimControl.getDynamicObjectCollection("entry").get(0);
                        String dimensionStr = entry.getString("claimdimension");
                        Boolean comTrolBool = entry.getBoolean("claimcomtrol");
                        getModel().setValue("claimdimension", dimensionStr, entryInd);
                        getModel().setValue("claimcomtrol", comTrolBool, entryInd);
                    }
                }
            } else {
                getModel().setValue("claimdimension", null, entryInd);
                getModel().setValue("claimcomtrol", false, entryInd);
            }
        } else if (StringUtils.equals(propertyName, "paymenttype")) {
            Object newValueObj = e.getChangeSet()[0].getNewValue();
            String newValue = newValueObj == null ? null : newValueObj.toString();
            // Choosing other clears the base payer type. Any other choice copies the payment type
            // into it. The payer fields are cleared either way.
            if ("other".equals(newValue)) {
                getModel().setValue("recpayer", "");
                getModel().setValue("recbasepayer", "");
                getModel().setValue("paymentbasetype", "");
            } else {
                getModel().setValue("recpayer", "");
                getModel().setValue("recbasepayer", "");
                getModel().setValue("paymentbasetype", newValue);
            }
        } else if (StringUtils.equals(propertyName, "recbasepayer")) {
            Object payerid = getModel().getValue("recbasepayer");
            if (payerid != null) {
                getModel().setValue("recpayer", ((DynamicObject) payerid).getPkValue());
            } else {
                getModel().setValue("recpayer", "");
            }

        } else if (StringUtils.equals(propertyName, "e_corebillno")) {
            coreBillNoChange(e);
        } else if ("tradedetailno".equals(propertyName)) {
            ChangeData[] changeSet = e.getChangeSet();
            String newValue = String.valueOf(changeSet[0].getNewValue());
            // The trade detail number is pinned to the value held in the page cache. Any other
            // value is put back. The put-back fires this handler again, but the values then match,
            // so it stops there.
            if ((!getView().getPageCache().get("tradedetailno").equals(newValue))) {
                getModel().setValue("tradedetailno", getView().getPageCache().get("tradedetailno"));
            }
        } else if ("recbasepayee".equals(propertyName)) {
            Object recbasepayeeDy = getModel().getValue("recbasepayee");
            if (!EmptyUtil.isEmpty(recbasepayeeDy)) {
                getModel().setValue("recpayee", ((DynamicObject) recbasepayeeDy).getString("name"));
            }
        } else if (StringUtils.equals(propertyName, "payeetype")) {
            Object newValueObj = e.getChangeSet()[0].getNewValue();
            String newValue = newValueObj == null ? null : newValueObj.toString();
            // Same rule as for the payer, applied to the payee fields.
            if ("other".equals(newValue)) {
                getModel().setValue("recpayee", "");
                getModel().setValue("recbasepayee", "");
                getModel().setValue("recbasetype", "");
            } else {
                getModel().setValue("recpayee", "");
                getModel().setValue("recbasepayee", "");
                getModel().setValue("recbasetype", newValue);
            }

        } else if (StringUtils.equals(propertyName, "paytype")) {
            payTypeChange(e);
        } else if (StringUtils.equals(propertyName, "e_payactamt") || StringUtils.equals(propertyName, "e_payableamt") ||
                StringUtils.equals(propertyName, "e_paydiscountamt")) {
            calculatePayAmt();

        } else if ("multireceivingtype".equals(propertyName)) {
            // Switching between single and multiple receiving types also rebuilds the core bill
            // type options. These depend on whether the header receiving type allows partial
            // receivables.
            Boolean newValue = (Boolean) e.getChangeSet()[0].getNewValue();
            this.multiTypeSelect(newValue);
            this.multiTypeChange(newValue);
            // 核心单据类型
            DynamicObject recpaytype = (DynamicObject) getModel().getValue("recpaytype");
            boolean ispartreceivable = recpaytype != null && recpaytype.getBoolean("ispartreceivable");
            this.rebuildCoreBillType(newValue, ispartreceivable);
        } else if ("e_receivingtype".equals(propertyName)) {
            DynamicObject eReceivingType = (DynamicObject) e.getChangeSet()[0].getNewValue();
            DynamicObject defaultFundFlow = eReceivingType != null ? eReceivingType.getDynamicObject("fundflowitem") : null;
            if (defaultFundFlow != null) {
                long defaultFundFlowId = defaultFundFlow.getLong("id");
                // The default fund flow item is written to the current row of the entry, not to
                // the row index carried by the change.
                this.getModel().setValue("e_fundflowitem", defaultFundFlowId, this.getModel().getEntryCurrentRowIndex("entryentity"));
            }
        } else if ("multipaymenttype".equals(propertyName)) {
            Boolean newValue = (Boolean) e.getChangeSet()[0].getNewValue();
            this.multiTypeSelect(newValue);
            this.multiTypeChange(newValue);
        } else if ("e_paymenttype".equals(propertyName)) {
            DynamicObject ePaymentType = (DynamicObject) e.getChangeSet()[0].getNewValue();
            DynamicObject defaultFundFlow = ePaymentType != null ? ePaymentType.getDynamicObject("fundflowitem") : null;
            if (defaultFundFlow != null) {
                long defaultFundFlowId = defaultFundFlow.getLong("id");
                this.getModel().setValue("e_payfundflowitem", defaultFundFlowId, this.getModel().getEntryCurrentRowIndex("payentity"));
            }
        } else if ("e_settleorg".equals(propertyName)) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // A differing settlement org, or a null on either side, clears the row's core bill
            // type and references. Core bills picked under the old org would then no longer match.
            if (null == newValue || null == oldValue || newValue.getLong("id") != oldValue.getLong("id")) {
                getModel().setValue("e_corebilltype", null, rowIndex);
                getModel().setValue("e_corebillno", null, rowIndex);
                getModel().setValue("e_corebillnoinput", null, rowIndex);
                getModel().setValue("e_corebillentryid", null, rowIndex);
                getModel().setValue("e_corebillid", null, rowIndex);
                getModel().setValue("e_corebillentryseq", null, rowIndex);
            }
        }
        // After any payer-related change, the visible payer name is rebuilt. For a base-data payer
        // type it comes from the payer object's name. For other, or when no type is set, the typed
        // payer text is shown directly.
        if (StringUtils.equals(propertyName, "recpaytype") || StringUtils.equals(propertyName, "paymenttype") || StringUtils.equals(propertyName, "recbasepayer")
                || StringUtils.equals(propertyName, "recpayer")) {
            String payment = (String) getModel().getValue("paymenttype");
            if (EmptyUtil.isNotEmpty(payment) && !StringUtils.equals(payment, "other")) {
                getModel().setValue("paymentbasetype", payment);
                getModel().setValue("recbasepayer", getModel().getValue("recpayer"));
                Object recbasepayerDy = getModel().getValue("recbasepayer");
                if (EmptyUtil.isEmpty(recbasepayerDy)) {
                    getModel().setValue("recviewpayer", null);
                } else {
                    getModel().setValue("recviewpayer", ((DynamicObject) recbasepayerDy).getString("name"));
                }
            } else {

                getModel().setValue("recviewpayer", getModel().getValue("recpayer"));
            }
        }
    }

    private void payTypeChange(PropertyChangedArgs e) {
        DynamicObject newValueObj = (DynamicObject) (e.getChangeSet()[0].getNewValue());
        DynamicObject oldValue = (DynamicObject) (e.getChangeSet()[0].getOldValue());
        Boolean multiPaymentType = (Boolean) getModel().getValue("multipaymenttype");
        // The payment entries are only cleared when the partial-payment flag flips between the old
        // and new pay type, and only while a single payment type applies to the whole bill. A
        // change between two types with the same flag keeps the rows.
        if (null != newValueObj && null != oldValue && !multiPaymentType) {
            if (newValueObj.getBoolean("ispartpayment") && !oldValue.getBoolean("ispartpayment")) {
                // 之前付款类型不是部分付款,现在是部分付款,要清空付款分录
                getModel().deleteEntryData("payentity");
            }
            if (!newValueObj.getBoolean("ispartpayment") && oldValue.getBoolean("ispartpayment")) {
                // 之前付款类型是部分付款,现在是非部分付款,要清空付款分录
                getModel().deleteEntryData("payentity");
            }
        }
        // The amount captions are refreshed before the payee options are rebuilt. This runs
        // whether or not the entries were cleared.
        setEntryAmountCaption();
        //收款人类型控制
        DynamicObject paytype = (DynamicObject) getModel().getValue("paytype");
        ComboEdit paytypeCom = (ComboEdit) this.getView().getControl("payeetype");
        List<ComboItem> comboItem = new ArrayList<>();
        comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.SUPPLIER.getName()), AsstActTypeEnum.SUPPLIER.getValue()));
        comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.CUSTOMER.getName()), AsstActTypeEnum.CUSTOMER.getValue()));
        comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.EMPLOYEE.getName()), AsstActTypeEnum.EMPLOYEE.getValue()));
        if (!multiPaymentType) {
            DynamicObjectCollection payEntries = getModel().getDataEntity().getDynamicObjectCollection("payentity");
            // With a single payment type, every existing payment row is refilled with the new
            // header type.
            fillEntryType(payEntries, "e_paymenttype", newValueObj);
        }
        DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
        Boolean selectAllType = SystemParameterHelper.getParameterBoolean((Long) org.getPkValue(), "selectallpayeetype");
        // Organisation and other payee types are offered unless the pay type is a partial payment
        // and the selectallpayeetype parameter of the bill org is off. In that case only supplier,
        // customer and employee remain.
        if (multiPaymentType || null == paytype || !paytype.getBoolean("ispartpayment") || selectAllType) {
            comboItem.add(new ComboItem(new LocaleString(ClaimPaymentTypeEnum.ORG.getName()), ClaimPaymentTypeEnum.ORG.getValue()));
            comboItem.add(new ComboItem(new LocaleString(ClaimPaymentTypeEnum.OTHER.getName()), ClaimPaymentTypeEnum.OTHER.getValue()));
            paytypeCom.setComboItems(comboItem);
        } else {
            paytypeCom.setComboItems(comboItem);
            Object payeeType = getModel().getValue("payeetype");
            // When org or other drop out of the list, payee values tied to those types are
            // cleared.
            if ("bos_org".equals(payeeType)) {
                getModel().setValue("recpayee", "");
                getModel().setValue("recbasepayee", "");
            }
            if ("other".equals(payeeType)) {
                getModel().setValue("recpayee", "");
                getModel().setValue("recviewpayee", "");
            }
        }

    }
}
