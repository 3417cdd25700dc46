/*
 * Keeps the "cas_draftinfo" entry grid of a pay bill ("cas_paybill") or pay-apply bill
 * ("cas_payapplybill") in step with the drafts the user selects, and keeps transfer amounts and
 * totals consistent. propertyChanged branches on the changed field. Choosing drafts rebuilds the
 * grid through updateDraftInfo and then recomputes totals through updateDraftTotalAmount. Editing
 * "transamount" checks the value against the draft's available amount plus what the saved bill
 * already holds, then recomputes totals. Both paths reload the saved bill by "billno" to reuse
 * stored transfer amounts and log ids. On a pay-apply bill, each draft row is tied to a
 * payment-info row through "srcbillindex", which holds that row's 1-based Seq.
 */
package kd.fi.cas.formplugin;

import java.math.BigDecimal;
import java.text.Format;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 票据信息插件
 *
 */
public class CasBillDraftInfoPlugin extends AbstractBillPlugIn {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String billType = this.getModel().getDataEntityType().getName();
        String key = e.getProperty().getName();
        ChangeData[] data = e.getChangeSet();
        // Only the first change record is read. The index is the row in the entry that owns the
        // changed field: a "cas_payinfo" row for "entry_draftbill", or a "cas_draftinfo" row for
        // "transamount".
        int index = data[0].getRowIndex();
        switch(key) {
            case "draftbill":
            case "entry_draftbill":
                // The new value is a multi-select collection; each element holds the chosen draft
                // under "fbasedataid".
                DynamicObjectCollection draftbillColl = (DynamicObjectCollection)data[0].getNewValue();
                this.updateDraftInfo(draftbillColl, billType, index);
                //获取承兑汇票编号并且保存
                if ("cas_paybill".equals(billType)) {
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("cas_draftinfo");
                    this.updateDraftTotalAmount(entryEntity, billType, index);
                    // Draft numbers are joined with ";", so drafts "A" and "B" give "A;B".
                    StringJoiner payBillDraftNumberStr = new StringJoiner(";");
                    for (DynamicObject draftbill : draftbillColl) {
                        DynamicObject fbasedataid = draftbill.getDynamicObject("fbasedataid");
                        if(EmptyUtil.isNoEmpty(fbasedataid)){
                            String draftbillno = fbasedataid.getString("draftbillno");
                            payBillDraftNumberStr.add(draftbillno);
                        }
                    }

                    if (EmptyUtil.isNoEmpty(draftbillColl)) {
                        if (EmptyUtil.isNoEmpty(payBillDraftNumberStr)) {
                            String numberStr = payBillDraftNumberStr.toString();
                            // The joined text is capped at 2000 characters; a 2100-character
                            // string keeps only its first 2000.
                            this.getModel().setValue("settletnumber", numberStr.length() > 2000 ? numberStr.substring(0, 2000) : numberStr);
                        }
                    } else {
                        // An empty selection clears the stored number text.
                        this.getModel().setValue("settletnumber", null);
                    }
                } else if ("cas_payapplybill".equals(billType)) {
                    //付款申请单 按付款信息行汇总票据转让金额
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("cas_draftinfo");
                    if (EmptyUtil.isNoEmpty(entryEntity)) {
                        for (int i = 0; i < entryEntity.size(); i++) {
                            // srcbillindex is 1-based and index is 0-based, so draft rows with
                            // srcbillindex 3 belong to payinfo row 2. Only the first matching row
                            // is passed, because updateDraftTotalAmount re-sums every row that
                            // shares that srcbillindex.
                            if (entryEntity.get(i).getInt("srcbillindex") - 1 == index) {
                                updateDraftTotalAmount(entryEntity, billType, i);
                                break;
                            }
                        }
                    }
                }
                break;
            case "transamount":
                BigDecimal transamount = (BigDecimal)data[0].getNewValue();
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("cas_draftinfo");
                // The draft's standard bill amount becomes the lower bound in the check below.
                BigDecimal standardbillamount = entryEntity.get(index).getDynamicObject("draftbillinfo").getBigDecimal("standardbillamount");
                //本期可用金额
                DynamicObject draftDy = entryEntity.get(index).getDynamicObject("draftbillinfo");
                DynamicObjectCollection draftColl = new DynamicObjectCollection(draftDy.getDynamicObjectType(), null);
                draftColl.add(draftDy);
                // The draft is wrapped in a one-element collection so DraftHelper returns its
                // current available amount, keyed by draft id.
                Map<Long, BigDecimal> draftAndAmountMap = DraftHelper.getNewestAvailamountMap(draftColl, "draft");
                BigDecimal availableAmount = draftAndAmountMap.get(draftDy.getLong("id"));
                // The map stays empty for a bill that is not yet saved, which leaves avaAmountRow
                // at zero.
                HashMap<Long, BigDecimal> draftIdDealAmountMapDB = new HashMap(10);
                String billNoStr = (String)this.getModel().getValue("billno");
                if (EmptyUtil.isNotEmpty(billNoStr)) {
                    // Any bill type other than "cas_payapplybill" is looked up as "cas_paybill".
                    String entityName = billType.equals("cas_payapplybill") ? "cas_payapplybill" : "cas_paybill";
                    QFilter[] filters = new QFilter[]{new QFilter("billno", "=", billNoStr)};
                    boolean isExists = QueryServiceHelper.exists(entityName, filters);
                    if (isExists) {
                        DynamicObject payBill = BusinessDataServiceHelper.loadSingle(entityName, filters);
                        DynamicObjectCollection entrysDB = payBill.getDynamicObjectCollection("cas_draftinfo");
                        // Maps each saved draft id to its saved transfer amount; if a draft id
                        // repeats, the first row's amount is kept.
                        draftIdDealAmountMapDB = (HashMap)entrysDB.stream().collect(Collectors.toMap((v) -> {
                            return v.getDynamicObject("draftbillinfo").getLong("id");
                        }, (o) -> {
                            return o.getBigDecimal("transamount");
                        }, (o1, o2) -> {
                            return o1;
                        }, HashMap::new));
                    }
                }

                BigDecimal avaAmountRow = BigDecimal.ZERO;
                if (EmptyUtil.isNoEmpty(draftIdDealAmountMapDB) && draftIdDealAmountMapDB.size() > 0) {
                    DynamicObjectCollection entryEntityData = this.getModel().getEntryEntity("cas_draftinfo");
                    long draftId = entryEntityData.get(index).getDynamicObject("draftbillinfo").getLong("id");
                    avaAmountRow = draftIdDealAmountMapDB.get(draftId);
                    // A draft that is not in the saved bill adds nothing to the limit.
                    if (null == avaAmountRow) {
                        avaAmountRow = BigDecimal.ZERO;
                    }
                }

                BigDecimal oldAmount = (BigDecimal)data[0].getOldValue();
                //本期可用金额(含已保存占用) = 可用金额 + 已保存的转让金额
                BigDecimal rowSumAmount = avaAmountRow.add(availableAmount);
                // The value is rejected when it is below the standard bill amount or above
                // rowSumAmount. With a standard amount of 100 and a rowSumAmount of 500, both 50
                // and 600 are rejected and 300 is kept. The message shows rowSumAmount as the
                // upper bound.
                if (standardbillamount.compareTo(transamount) > 0 || rowSumAmount.compareTo(transamount) < 0) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("转让金额范围为[0.01,%s]。", "CasBillDraftInfoPlugin_0", "fi-cas-formplugin", new Object[0]), rowSumAmount));
                    this.getModel().setValue("transamount", oldAmount, index);
                }

                // Totals are recomputed whether the new value was kept or reverted.
                this.updateDraftTotalAmount(entryEntity, billType, index);
        }

    }

    /**
     * For a pay bill, sums the whole grid into a label and may seed row 0's payable fields. For a
     * pay-apply bill, sums only the draft rows of the payment-info row that draft row "index"
     * belongs to, and writes that sum back into the payment-info row.
     */
    private void updateDraftTotalAmount(DynamicObjectCollection entryEntity, String billType, int index) {
        if ("cas_paybill".equals(billType)) {
            if (EmptyUtil.isNoEmpty(entryEntity) && entryEntity.size() > 0) {
                DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
                // Sums "transamount" over every draft row; rows of 100 and 250 give 350.
                BigDecimal draftAmountSum = entryEntity.stream().map((d) -> {
                    return d.getBigDecimal("transamount");
                }).reduce(BigDecimal.ZERO, BigDecimal::add);
                if (Objects.nonNull(currency)) {
                    String sign = currency.getString("sign");
                    // The label uses the current user's currency format, with the bill currency's
                    // symbol and its "amtprecision" as the minimum number of fraction digits.
                    FormatObject fobj = InteServiceHelper.getUserFormat(RequestContext.get().getCurrUserId());
                    fobj.getCurrencyFormat().setCurrencySymbols(sign);
                    fobj.getCurrencyFormat().setMinimumFractionDigits(currency.getInt("amtprecision"));
                    Format currencyFormat = FormatFactory.get(FormatTypes.Currency).getFormat(fobj);
                    ((Label)this.getControl("draftamttotal")).setText(currencyFormat.format(draftAmountSum));
                } else {
                    ((Label)this.getControl("draftamttotal")).setText(draftAmountSum.toString());
                }

                // 当应付金额为0时，默认填充承兑汇票合计
                final BigDecimal ePayableAmt = (BigDecimal) getModel().getValue("e_payableamt", 0);
                // Only row 0 is filled, and only when its value is exactly zero; a null or
                // non-zero value is left alone.
                if (ePayableAmt != null && ePayableAmt.compareTo(BigDecimal.ZERO) == 0) {
                    getModel().setValue("e_payableamt", draftAmountSum, 0);
                }

                // 当实付金额为0时，默认填充承兑汇票合计
                final BigDecimal eActAmt = (BigDecimal) getModel().getValue("e_actamt", 0);
                if (eActAmt != null && eActAmt.compareTo(BigDecimal.ZERO) == 0) {
                    getModel().setValue("e_actamt", draftAmountSum, 0);
                }
            }
        } else if ("cas_payapplybill".equals(billType)) {
            // Groups transfer amounts by srcbillindex. Rows (1,100), (1,50), (2,30) give {1:150,
            // 2:30}.
            Map<Integer, BigDecimal> money = new HashMap<>();
            for (DynamicObject entry : entryEntity) {
                //票据所属付款信息的行号
                Integer srcindex = entry.getInt("srcbillindex");
                BigDecimal totalmoney = BigDecimal.ZERO;
                if(!money.containsKey(srcindex)){
                    totalmoney = entry.getBigDecimal("transamount");
                    money.put(entry.getInt("srcbillindex"), totalmoney);
                } else {
                    totalmoney = entry.getBigDecimal("transamount").add(money.get(srcindex));
                    money.put(entry.getInt("srcbillindex"), totalmoney);
                }
            }
            // Here index is a "cas_draftinfo" row. Its srcbillindex picks the group total, and
            // srcbillindex minus 1 is the 0-based payment-info row that receives it.
            Integer srcbillindex = this.getModel().getEntryEntity("cas_draftinfo").get(index).getInt("srcbillindex");
            int payinfoIndex = srcbillindex - 1;
            BigDecimal draftamttotal = money.get(srcbillindex);
            //设置合计金额
            getModel().setValue("entry_draftamttotal", draftamttotal, payinfoIndex);
            //收款金额 如果为0 或者空 则设置为合计
            Object payeeamount = getModel().getValue("entry_payeeamount", payinfoIndex);
            // The payee amount is parsed from its text. It is overwritten with the total only when
            // it is null or equal to zero, so an amount the user entered is kept.
            if (payeeamount == null || BigDecimal.ZERO.compareTo(new BigDecimal(payeeamount.toString())) == 0) {
                //设置付款信息收款金额为合计
                getModel().setValue("entry_payeeamount", draftamttotal, payinfoIndex);

                // entry_applyid links the payment-info row to the "cas_payapplyentry" row whose
                // "e_splitid" equals it; only the first match gets the total.
                Object entry_applyid = getModel().getValue("entry_applyid", payinfoIndex);
                if (entry_applyid != null) {
                    //设置付款申请单的对应值
                    DynamicObjectCollection payApplyEntry = getModel().getEntryEntity("cas_payapplyentry");
                    for (int i = 0; i < payApplyEntry.size(); i++) {
                        if (payApplyEntry.get(i).get("e_splitid").equals(entry_applyid)) {
                            getModel().setValue("e_payeeamount", draftamttotal, i);
                            break;
                        }
                    }
                }
            }

            // Only the affected payment-info row is redrawn.
            this.getView().updateView("cas_payinfo", payinfoIndex);
        }

    }

    /**
     * Replaces the draft rows that belong to the current selection with one new row per selected
     * draft. The new rows carry the saved transfer amount and log id when the bill is already
     * stored, or the draft's available amount and log id 0 when it is not.
     */
    private void updateDraftInfo(DynamicObjectCollection draftbillColl, String billType, int index) {
        List<Integer> deleteEntryRowsList = new ArrayList(10);
        Integer entryindex;
        // For a pay bill, an empty selection clears the whole grid and resets the label to a
        // formatted zero. For a pay-apply bill, the method returns early only when the grid is
        // already empty. Otherwise it goes on to delete this payment-info row's drafts and adds no
        // rows.
        if (EmptyUtil.isEmpty(draftbillColl) || draftbillColl.size() < 1) {
            if ("cas_payapplybill".equals(billType)) {
                DynamicObjectCollection draftinfos = this.getModel().getEntryEntity("cas_draftinfo");
                if (EmptyUtil.isEmpty(draftinfos) || draftinfos.size() < 1) {
                    //清空票据信息分录
                    this.getModel().deleteEntryData("cas_draftinfo");
                    return;
                }
            } else if ("cas_paybill".equals(billType)) {
                //清空票据信息分录
                this.getModel().deleteEntryData("cas_draftinfo");
                DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
                BigDecimal draftAmountSum = BigDecimal.ZERO;
                if (Objects.nonNull(currency)) {
                    String sign = currency.getString("sign");
                    FormatObject fobj = InteServiceHelper.getUserFormat(RequestContext.get().getCurrUserId());
                    fobj.getCurrencyFormat().setCurrencySymbols(sign);
                    fobj.getCurrencyFormat().setMinimumFractionDigits(currency.getInt("amtprecision"));
                    Format currencyFormat = FormatFactory.get(FormatTypes.Currency).getFormat(fobj);
                    ((Label)this.getControl("draftamttotal")).setText(currencyFormat.format(draftAmountSum));
                } else {
                    ((Label)this.getControl("draftamttotal")).setText(draftAmountSum.toString());
                }

                return;
            }
        }

        if ("cas_paybill".equals(billType)) {
            // Every pay-bill draft row is tagged with srcbillindex 1.
            entryindex = Integer.valueOf("1");
        } else if ("cas_payapplybill".equals(billType)) {
            DynamicObjectCollection payinfo = this.getModel().getEntryEntity("cas_payinfo");
            // Seq is 1-based, which is why the comparisons against index subtract 1.
            entryindex = (Integer)payinfo.get(index).get("Seq");
        } else {
            entryindex = null;
        }

        if ("cas_payapplybill".equals(billType)) {
            DynamicObjectCollection draftInfos = this.getModel().getEntryEntity("cas_draftinfo");
            if (EmptyUtil.isNoEmpty(draftInfos) && draftInfos.size() > 0) {
                for (int i = 0; i < draftInfos.size(); ++i) {
                    int srcbillindex = draftInfos.get(i).getInt("srcbillindex");
                    DynamicObject draftbillinfo = draftInfos.get(i).getDynamicObject("draftbillinfo");
                    // Removes rows that belong to this payment-info row, and rows that have no
                    // draft. Drafts of other payment-info rows stay.
                    if (EmptyUtil.isEmpty(draftbillinfo) || srcbillindex - 1 == index) {
                        deleteEntryRowsList.add(i);
                    }
                }

                // Indexes are collected in ascending order and deleted in a single call, so
                // earlier deletions do not shift the later positions.
                int[] delRowIndexArr = deleteEntryRowsList.stream().mapToInt(Integer::valueOf).toArray();
                this.getModel().deleteEntryRows("cas_draftinfo", delRowIndexArr);
            }
        } else if ("cas_paybill".equals(billType)) {
            this.getModel().deleteEntryData("cas_draftinfo");
        }

        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // The rows are created in bulk between beginInit and endInit, and the grid is redrawn
        // explicitly at the end.
        model.beginInit();
        // The order of the addField calls must match the order of the values in each addRow array.
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("draftbillinfo", new Object[0]);
        vs.addField("paybillcurrency", new Object[0]);
        vs.addField("transamount", new Object[0]);
        vs.addField("draftbilllogid", new Object[0]);
        vs.addField("srcbilltype", new Object[0]);
        vs.addField("srcbillindex", new Object[0]);
        // Both maps stay empty for an unsaved bill, so every selected draft falls back to its
        // available amount and log id 0.
        HashMap<Long, BigDecimal> draftIdDealAmountMapDB = new HashMap(10);
        HashMap<Long, Long> draftIdLogIdMapDB = new HashMap(10);
        String billNo = (String)this.getModel().getValue("billno");
        if (EmptyUtil.isNotEmpty(billNo)) {
            String entityName = billType.equals("cas_payapplybill") ? "cas_payapplybill" : "cas_paybill";
            QFilter[] filters = new QFilter[]{new QFilter("billno", "=", billNo)};
            boolean isExists = QueryServiceHelper.exists(entityName, filters);
            if (isExists) {
                DynamicObject payBill = BusinessDataServiceHelper.loadSingle(entityName, filters);
                DynamicObjectCollection entrysDB = payBill.getDynamicObjectCollection("cas_draftinfo");
                draftIdDealAmountMapDB = (HashMap)entrysDB.stream().collect(Collectors.toMap((v) -> {
                    return v.getDynamicObject("draftbillinfo").getLong("id");
                }, (o) -> {
                    return o.getBigDecimal("transamount");
                }, (o1, o2) -> {
                    return o1;
                }, HashMap::new));
                // Same key as the map above (draft id), but the value is the saved draft log id;
                // for a repeated draft id, the first row's log id is kept.
                draftIdLogIdMapDB = (HashMap)entrysDB.stream().collect(Collectors.toMap((v) -> {
                    return v.getDynamicObject("draftbillinfo").getLong("id");
                }, (o) -> {
                    return o.getLong("draftbilllogid");
                }, (o1, o2) -> {
                    return o1;
                }, HashMap::new));
            }
        }

        // Current available amounts for all selected drafts, keyed by draft id.
        Map<Long, BigDecimal> draftIdAndAvailaAmountMap = DraftHelper.getNewestAvailamountMap(draftbillColl, "settlenumber");
        Iterator<DynamicObject> draftIterator = draftbillColl.iterator();

        while(draftIterator.hasNext()) {
            DynamicObject entryInfo = draftIterator.next();
            long draftaId = entryInfo.getDynamicObject("fbasedataid").getLong("id");
            BigDecimal savedTransamount = draftIdDealAmountMapDB.get(draftaId);
            Long draftBillLogId = draftIdLogIdMapDB.get(draftaId);
            // A saved amount takes priority over the available amount. A draft saved at 200 with
            // 300 now available is shown as 200, so reopening a saved bill shows its stored
            // transfer.
            BigDecimal displayTransamount = EmptyUtil.isEmpty(savedTransamount) ? draftIdAndAvailaAmountMap.get(draftaId) : savedTransamount;
            long displayLogId = EmptyUtil.isEmpty(draftBillLogId) ? 0L : draftBillLogId;
            // The values follow the addField order: draft id, the draft's currency id, transfer
            // amount, log id, bill type, and srcbillindex.
            vs.addRow(new Object[]{draftaId, entryInfo.getDynamicObject("fbasedataid").getDynamicObject("currency").getLong("id"), displayTransamount, displayLogId, billType, entryindex});
        }

        model.batchCreateNewEntryRow("cas_draftinfo", vs);
        model.endInit();
        // The whole draft grid is redrawn after the bulk insert.
        this.getView().updateView("cas_draftinfo");
    }
}
