/*
 * Adjusts each receipt bill generated from a claim bill after field mapping. All source claims are
 * first loaded in one batch, only to gather their bank-check flags and query the matching
 * bei_transdetail_cas rows once. Per target bill, the method reloads the source claim and copies
 * refund detail ids through RecClaimHelper. When settletype is empty it also resolves a settlement
 * type: ticket-receipt business fills the draft-bill data from receivable bills reached through
 * child notices, and every other case falls back to the default. It then merges bank-check entries
 * with detail fields and sets bankcheckflag and bookdate. fillDraftBillEntry rebuilds the draft
 * collections.
 */
package kd.fi.cas.formplugin.recclaim.convert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeGetSourceDataEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasDetailInfoExtFieldsHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.RecClaimHelper;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 认领单推收款单单据转换插件
 */

public class UnClaim2RecBillConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void beforeGetSourceData(BeforeGetSourceDataEventArgs args) {
        super.beforeGetSourceData(args);
    }

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs args) {
        super.afterFieldMapping(args);
        String targetEntityNumber = getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = args.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        List<Object> claimIdList=new ArrayList<>(billDataEntitys.length);
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            List<DynamicObject> srcRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            Object pkValue = args.getFldProperties().get("id").getValue(srcRows.get(0));
            claimIdList.add(pkValue);
        }
        DynamicObject[] claimDts = BusinessDataServiceHelper.load(claimIdList.toArray(),
                MetadataServiceHelper.getDataEntityType(getSrcMainType().getName()));
        DynamicObject[] details = BusinessDataServiceHelper.load("bei_transdetail_cas",
                "id,billno,bizdate,currency,bankcheckflag,debitamount,creditamount"
                        + CasDetailInfoExtFieldsHelper.getSrcDetailInfoSelectFields(targetEntityNumber),
                new QFilter[]{ new QFilter("bankcheckflag", "in", Arrays.stream(claimDts).flatMap(claim->claim.getDynamicObjectCollection("bankcheckentity").stream()
                        .map(entry->entry.getString("ebankcheckflag"))).collect(Collectors.toSet())) });
        Map<String, Pair<String, DataType>> detailInfoFieldsMap = CasDetailInfoExtFieldsHelper.getDetailInfoFields(targetEntityNumber);
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject targetBill = billDataEntity.getDataEntity();
            List<DynamicObject> srcRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            Object pkValue = args.getFldProperties().get("id").getValue(srcRows.get(0));
            // This issues one query per target bill, separate from the batch load above.
            DynamicObject sourceBill= BusinessDataServiceHelper.loadSingle(pkValue, getSrcMainType());
            RecClaimHelper.setRefundDetailId(sourceBill,targetBill);

            Object settleType = targetBill.get("settletype");
            // Everything in this block runs only when mapping left settletype empty, including
            // settletnumber and the draft entries. If mapping supplied a settlement type, no draft
            // data is filled here.
            if(CasHelper.isEmpty(settleType)){
                DynamicObject settleTypeDy = null;
                //收票业务，结算方式取票据类型关联的结算方式
                if(StringUtils.equals(sourceBill.getString("businesstype"),"recticket")){
                    //获取票据类型
                    DynamicObject draftBillType = sourceBill.getDynamicObject("draftbilltype");
                    DynamicObjectCollection settTypeColl = draftBillType.getDynamicObjectCollection("settlementtypebd");
                    if (!CollectionUtils.isEmpty(settTypeColl)) {
                        // The draft type's settlement types are sorted by number and the smallest
                        // is taken. For example, numbers "02" and "01" yield "01".
                        List<DynamicObject> sortedList = settTypeColl.stream().map(item -> item.getDynamicObject("fbasedataid"))
                                .sorted((left, right) -> left.getString("number").compareTo(right.getString("number")))
                                .collect(Collectors.toList());
                        settleTypeDy = sortedList.get(0);
                    }else {
                        // With no settlement types on the draft type, the code takes the first
                        // enabled bd_settlementtype whose category equals the claim's
                        // settlementtype.
                        String settlementtype = sourceBill.getString("settlementtype");
                        QFilter[] filters = {new QFilter("settlementtype", "=", settlementtype),new QFilter("enable", "=", "1")};
                        DynamicObject[] settleDy = BusinessDataServiceHelper.load("bd_settlementtype", "id", filters);
                        if (EmptyUtil.isNoEmpty(settleDy)){
                            settleTypeDy = settleDy[0];
                        }
                    }
                    //获取所有通知单
                    List<DynamicObject> noticeList = RecClaimHelper.getAllChildNoticeBill(sourceBill.getPkValue());
                    //获取所有应收票据
                    DynamicObject[] sourceDys = BusinessDataServiceHelper.load("cdm_receivablebill","id,draftbillno,currency,amount,billno",
                            new QFilter[] { new QFilter("id", "in", noticeList.stream().map(dy->dy.getLong("sourceid")).toArray()) });

                    if(EmptyUtil.isNoEmpty(sourceDys)){
                        // Draft numbers are joined with commas, e.g. two bills give "A,B". The
                        // result then goes to DynamicObjectHelper.subStringPropMaxLenth for the
                        // settletnumber field.
                        targetBill.set("settletnumber", Stream.of(sourceDys).map(dy->dy.getString("draftbillno")).collect(Collectors.joining(",")));
                        DynamicObjectHelper.subStringPropMaxLenth(targetBill, "settletnumber");
                        fillDraftBillEntry(targetBill, Arrays.asList(sourceDys));
                    }
                }
                // The default covers business types other than recticket, and recticket cases
                // where neither lookup found a settlement type.
                if(EmptyUtil.isEmpty(settleTypeDy)){
                    settleTypeDy = BaseDataHelper.getDefaultSettleType();
                }
                targetBill.set("settletype", settleTypeDy);

            }

            if(sourceBill != null){
                // 填充银行流水
                DynamicObjectCollection bankCheckEntity = sourceBill.getDynamicObjectCollection("bankcheckentity");
                StringBuilder flagBuilder = new StringBuilder();
                if(bankCheckEntity != null && !bankCheckEntity.isEmpty() && details != null && details.length > 0) {
                    DynamicObjectCollection banFlagEntry = targetBill.getDynamicObjectCollection("bankcheckentity");
                    // bankCheckFlagSet holds the flags already on the target entries. Other
                    // non-empty flags get a new target entry; existing target entries receive the
                    // detail fields.
                    Set<String> bankCheckFlagSet = banFlagEntry.stream().map(entity-> entity.getString("ebankcheckflag")).collect(Collectors.toSet());

                    for(DynamicObject entry : bankCheckEntity) {
                        String ebankcheckflag = entry.getString("ebankcheckflag");
                        Set<DynamicObject> detailSet = Arrays.stream(details).filter(detail -> ebankcheckflag.equals(detail
                                .getString("bankcheckflag"))).collect(Collectors.toSet());
                        // A flag that is new and non-empty gets a new row. A flag already on the
                        // target updates the first row carrying it, and only when a detail
                        // matched.
                        if(EmptyUtil.isNoEmpty(ebankcheckflag)
                                && !bankCheckFlagSet.contains(ebankcheckflag)) {
                            DynamicObject bankCheckRow = banFlagEntry.addNew();
                            bankCheckRow.set("ebankcheckflag", ebankcheckflag);
                            if (!detailSet.isEmpty()) {
                                CasDetailInfoExtFieldsHelper.setDetailInfoEntry(detailSet.iterator().next(), bankCheckRow, detailInfoFieldsMap);
                            }
                        }else if (bankCheckFlagSet.contains(ebankcheckflag)){
                            List<DynamicObject> objectList = banFlagEntry.stream().filter(entity->ebankcheckflag.equals(entity.getString("ebankcheckflag")))
                                    .collect(Collectors.toList());
                            if(!detailSet.isEmpty() && !objectList.isEmpty())
                                CasDetailInfoExtFieldsHelper.setDetailInfoEntry(detailSet.iterator().next(), objectList.get(0), detailInfoFieldsMap);
                        }
                        // Every source entry's flag is appended, existing ones included. For
                        // example, F1 and F2 give "F1,F2,", which is trimmed to "F1,F2". If no
                        // entries were processed, both fields become "".
                        flagBuilder.append(ebankcheckflag).append(',');
                    }
                }
                String strFlag = flagBuilder.toString();
                if(EmptyUtil.isNotEmpty(strFlag) && strFlag.length() >= 1) {
                    strFlag = strFlag.substring(0, strFlag.length() - 1);
                }
                targetBill.set("bankcheckflag_tag", strFlag);
                targetBill.set("bankcheckflag", strFlag);

                Date tradeTime = sourceBill.getDate("tradetime");
                // bookdate is set from the claim's trade time only when the target type has that
                // property.
                if(targetBill.containsProperty("bookdate")){
                    targetBill.set("bookdate", tradeTime);
                }
            }

        }
    }

    /**
     * 填充票据
     */
    private void fillDraftBillEntry(DynamicObject targetBill, List<DynamicObject> sourceCdmDysList) {
        // Both draft collections end up with one row per receivable bill, in list order. Each row
        // references the cdm_payandrecdraft_f7 record that has the same primary key.
        DynamicObjectCollection draftBills = targetBill.getDynamicObjectCollection("draftbill");
        DynamicObjectCollection draftEntryInfo = targetBill.getDynamicObjectCollection("cas_draftinfo");

        // Draft base data is looked up by the receivable bill ids. Any id not found gives null
        // from the map, and that null is written to the row.
        Map<Object, DynamicObject> draftBaseData = BusinessDataServiceHelper.loadFromCache(sourceCdmDysList.stream()
                .map(DataEntityBase::getPkValue).toArray(), "cdm_payandrecdraft_f7");
        // Rows produced by field mapping are removed, so only the rows built here remain.
        draftBills.clear();
        draftEntryInfo.clear();
        for (DynamicObject draftBill : sourceCdmDysList) {
            DynamicObject newDraftBill = new DynamicObject(draftBills.getDynamicObjectType());
            newDraftBill.set("fbasedataid", draftBaseData.get(draftBill.getPkValue()));
            draftBills.add(newDraftBill);

            DynamicObject newDraftEntry = new DynamicObject(draftEntryInfo.getDynamicObjectType());
            // The transaction amount and currency are taken from the receivable bill itself, not
            // from the draft base data.
            newDraftEntry.set("transamount", draftBill.getBigDecimal("amount"));
            newDraftEntry.set("recbillcurrency", draftBill.getDynamicObject("currency"));
            newDraftEntry.set("draftbillinfo", draftBaseData.get(draftBill.getPkValue()));
            draftEntryInfo.add(newDraftEntry);
        }
        targetBill.set("draftbill", draftBills);
        targetBill.set("cas_draftinfo", draftEntryInfo);
    }

}
