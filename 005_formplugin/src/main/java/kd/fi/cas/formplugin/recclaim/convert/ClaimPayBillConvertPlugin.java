/*
 * Adjusts each payment bill generated from a cas_claimcenterbill record after field mapping.
 * afterFieldMapping works in two passes. The first pass collects the source id of every target
 * bill, then loads those claim records and, in one query, the bei_transdetail_cas rows whose
 * bankcheckflag matches any flag on their bankcheckentity entries. The second pass fills each
 * target bill's payee, settlement type, bank-check entries, bankcheckflag text and bookdate.
 * beforeGetSourceData only delegates to the parent.
 */
package kd.fi.cas.formplugin.recclaim.convert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeGetSourceDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasDetailInfoExtFieldsHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DcepConverHelper;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 银行认单推付款单插件
 */

public class ClaimPayBillConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void beforeGetSourceData(BeforeGetSourceDataEventArgs args) {
        super.beforeGetSourceData(args);
    }

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs args) {
        super.afterFieldMapping(args);
        String targetEntityNumber = getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = args.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        List<Object> claimNoticeIdList=new ArrayList<>(billDataEntitys.length);
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            List<DynamicObject> srcRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            // Each target bill takes its source id from the first ConvertSource row only; the
            // second loop repeats this lookup to find the loaded claim.
            Object pkValue = args.getFldProperties().get("id").getValue(srcRows.get(0));
            claimNoticeIdList.add(pkValue);
        }
        DynamicObject[] claimNoticeDts = BusinessDataServiceHelper.load(claimNoticeIdList.toArray(),
                MetadataServiceHelper.getDataEntityType("cas_claimcenterbill"));
        // The claims are keyed by primary key so the second loop can find each one without another
        // query.
        Map<Object,DynamicObject> claimNoticeMap= Arrays.stream(claimNoticeDts).collect(Collectors.toMap(o->o.getPkValue(),Function.identity()));

        DynamicObject settleTypeDy = BaseDataHelper.getDefaultSettleType();

        DynamicObject[] details = BusinessDataServiceHelper.load("bei_transdetail_cas",
                "id,billno,bizdate,currency,bankcheckflag,debitamount,creditamount"
                        + CasDetailInfoExtFieldsHelper.getSrcDetailInfoSelectFields(targetEntityNumber),
                new QFilter[]{ new QFilter("bankcheckflag", "in", claimNoticeMap.values().stream().flatMap(claim->claim.getDynamicObjectCollection("bankcheckentity").stream()
                        .map(entry->entry.getString("ebankcheckflag"))).collect(Collectors.toSet())) });
        Map<String, Pair<String, DataType>> detailInfoFieldsMap = CasDetailInfoExtFieldsHelper.getDetailInfoFields(targetEntityNumber);
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            StringBuilder flagBuilder = new StringBuilder();
            DynamicObject targetBill = billDataEntity.getDataEntity();
            List<DynamicObject> srcRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            Object pkValue = args.getFldProperties().get("id").getValue(srcRows.get(0));
            DynamicObject sourceBill= claimNoticeMap.get(pkValue);
            //收款人类型
            String paymentType = sourceBill.getString("payeetype");
            //收款人基础资料
            DynamicObject recbasetype = sourceBill.getDynamicObject("recbasepayee");
            // The payee is looked up only when payeetype is not "other". The payeetype value
            // itself is used as the entity number to load from, and the record is selected by the
            // recbasepayee primary key.
            if(!"other".equals(paymentType)) {
                if(CasHelper.isEmpty(recbasetype)) {
                    throw new KDBizException(ResManager.loadKDString("收款人为空，无法下推付款单。",
                            "Claim2RecBillConvertPlugin_0", "fi-cas-formplugin", new Object[0]));
                }
                // 根据主键获取基础资料名称
                DynamicObject[] baseBills = BusinessDataServiceHelper
                        .load(paymentType, "id,name", new QFilter[]{new QFilter("id", "=", recbasetype.getPkValue())});
                if(!CasHelper.isEmpty(baseBills)) {
                    DynamicObject baseBill = baseBills[0];
                    targetBill.set("payeename", baseBill.getString("name"));
                    targetBill.set("payee", baseBill.getPkValue());
                }
            }
            if(settleTypeDy != null) {
                String settlementtype = settleTypeDy.getString("settlementtype");
                // A default settlement type whose settlementtype category is "0" is dropped, so
                // settletype may end up null.
                if(StringUtils.isNotBlank(settlementtype) && "0".equals(settlementtype)) {
                    // 结算类别为0时置空结算方式
                    settleTypeDy = null;
                }
            }
            Object settleType = targetBill.get("settletype");
            // The default is applied only when field mapping left settletype empty.
            if(CasHelper.isEmpty(settleType)) {
                targetBill.set("settletype", settleTypeDy);
            }
            //填充银行流水
            DynamicObjectCollection bankCheckEntity = sourceBill.getDynamicObjectCollection("bankcheckentity");
            // Entries are copied only when the claim has bank-check entries and at least one
            // detail was loaded.
            if(bankCheckEntity != null && !bankCheckEntity.isEmpty() && details != null && details.length > 0) {
                DynamicObjectCollection banFlagEntry = targetBill.getDynamicObjectCollection("bankcheckentity");

                for(DynamicObject entry : bankCheckEntity) {
                    String ebankcheckflag = entry.getString("ebankcheckflag");
                    if(EmptyUtil.isNoEmpty(ebankcheckflag)) {
                        // If several details share the flag, the set's iterator decides which one
                        // fills the row.
                        Set<DynamicObject> detailSet = Arrays.stream(details).filter(detail -> ebankcheckflag.equals(detail
                                .getString("bankcheckflag"))).collect(Collectors.toSet());
                        // A row is added for every non-empty flag, even when no detail matched;
                        // such a row carries only the flag.
                        DynamicObject bankCheckRow = banFlagEntry.addNew();
                        bankCheckRow.set("ebankcheckflag", ebankcheckflag);
                        if (!detailSet.isEmpty()) {
                            CasDetailInfoExtFieldsHelper.setDetailInfoEntry(detailSet.iterator().next(), bankCheckRow, detailInfoFieldsMap);
                        }
                    }
                }
            }

            Object bankCheckFlag = sourceBill.get("bankcheckflag");
            if(EmptyUtil.isNoEmpty(bankCheckFlag)) {
                flagBuilder.append(bankCheckFlag);
                flagBuilder.append(",");
            }
            String strFlag = flagBuilder.toString();
            if(EmptyUtil.isNotEmpty(strFlag) && strFlag.length() >= 1) {
                strFlag = strFlag.substring(0, strFlag.length() - 1);
            }
            targetBill.set("bankcheckflag_tag", strFlag);
            targetBill.set("bankcheckflag", strFlag);
            // 设置结算类型
            List<String> accList = new ArrayList<>(16);
            DynamicObject accountbank = sourceBill.getDynamicObject("accountbank");
            if(EmptyUtil.isNoEmpty(accountbank)) {
                accList.add(accountbank.getString("bankaccountnumber"));
            }
            // 对方账号
            String recAccount = sourceBill.getString("oppbanknumber");
            if(EmptyUtil.isNoEmpty(recAccount)) {
                accList.add(recAccount);
            }
            DcepConverHelper.setSettleType(targetBill,accList);

            Date tradeTime = sourceBill.getDate("tradetime");
            // bookdate is written only when the target type has that property, so target types
            // without it are left alone.
            if(targetBill.containsProperty("bookdate")){
                targetBill.set("bookdate", tradeTime);
            }

        }
    }

}
