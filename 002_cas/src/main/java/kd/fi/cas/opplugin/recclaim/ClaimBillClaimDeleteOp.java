/*
 * Runs when claim bills are deleted and undoes what those claims did. A claim in change status
 * sets its predecessor claim bills back to the sure status. A claim with a source claim collects
 * core-info records and also builds settlement receipt rows from the receipts made from its claim
 * notice. A claim without a source claim collects core-info records for deletion instead. After
 * the loop, all collected amounts are written back in one call. The settlement rows, if there are
 * any, are sent to the "ReceiptClaimSetlleService" settle method of the "fi"/"ar" service.
 */
package kd.fi.cas.opplugin.recclaim;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.RecClaimHelper;
import kd.fi.cas.info.ClaimCoreInfo;
import kd.fi.cas.util.EmptyUtil;

public class ClaimBillClaimDeleteOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(ClaimBillClaimDeleteOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // Every header property and every "entryentity" entry property is loaded, because the
        // helpers below read claim bill fields this plugin does not name.
        fieldKeys.addAll(EntityPropertyHelper.getPropertys("cas_claimbill"));
        fieldKeys.addAll(EntityPropertyHelper.getEntryPropertys("cas_claimbill", "entryentity"));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] infos = e.getDataEntities();
        // The source claim ids are gathered from the whole batch so the source claim bills can be
        // loaded in one query.
        List<Long> sourceClaimIdList = Arrays.stream(infos).map(o -> o.getLong("sourceclaimid")).collect(Collectors.toList());
        Map<Long, DynamicObject> sourceClaimBillMap = null;

        // The map stays null when the batch is empty, and each loop step below checks for null
        // before using it.
        if (sourceClaimIdList.size() > 0) {
            // Only the id and the entry columns read by the core-info helper are loaded for the
            // source claims.
            DynamicObject[] sourceClaimBill = BusinessDataServiceHelper.load("cas_claimbill", "id,entryentity.e_corebilltype,entryentity.claimdimension,entryentity.claimcomtrol,entryentity.e_corebillid,entryentity.e_corebillentryid,entryentity.e_receivableamt", new QFilter[]{new QFilter("id", "in", sourceClaimIdList)});
            sourceClaimBillMap = Arrays.stream(sourceClaimBill).collect(Collectors.toMap(o -> o.getLong("id"), Function.identity()));
        }

        // Claim notices are matched to claims by billno against the claim's claimno, not by id.
        Set<String> claimNoSet = Arrays.stream(infos).map(o -> o.getString("claimno")).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("billno", "in", claimNoSet);
        DynamicObject[] claimNoticeBills = BusinessDataServiceHelper.load("cas_claimcenterbill", "id,billno", new QFilter[]{qFilter});
        Map<String, DynamicObject> claimNoticeBillMap = null;
        // When no notice matches, the map stays null, and receiptClaimSettleService then returns
        // an empty list.
        if(EmptyUtil.isNoEmpty(claimNoticeBills)){
            // Collectors.toMap throws an IllegalStateException if two loaded notices share a
            // billno.
            claimNoticeBillMap =  Arrays.stream(claimNoticeBills).collect(Collectors.toMap(o -> o.getString("billno"), Function.identity()));
        }

        List<ClaimCoreInfo> claimCoreInfoList = new ArrayList<>(10);
        List<Map<String, Object>> paramList = new ArrayList<>(10);
        for (DynamicObject info : infos) {
            String claimStatus = info.getString("claimstatus");//认领状态
            //变更类的改回变更前单据的认领状态
            if (ClaimStatusEnum.CHANGE.getValue().equals(claimStatus)) {
                // The BOTP links that have this claim as the target give the ids of the claim
                // bills it was changed from.
                Set<Long> detailSet = CasBotpHelper.getSrcBillByDestBill((Long) info.getPkValue(), "cas_claimbill", "cas_claimbill");
                DynamicObject[] thisSrcDetails = BusinessDataServiceHelper.load(detailSet.toArray(), MetadataServiceHelper.getDataEntityType("cas_claimbill"));
                // Every predecessor found is set to the SURE status value before the save.
                Arrays.stream(thisSrcDetails).forEach(v -> v.set("claimstatus", ClaimStatusEnum.SURE.getValue()));
                // The reverted predecessors are saved in the surrounding delete transaction, so that
                // save rolls back together with the outer delete.
                TXHandle tx = TX.required();
                // If the save fails, a failure while closing is added as a suppressed exception,
                // so the save error is the one that propagates.
                Throwable primaryError = null;
                try {
                    SaveServiceHelper.save(thisSrcDetails);
                } catch (Throwable error) {
                    primaryError = error;
                    throw error;
                } finally {
                    if (tx != null) {
                        if (primaryError != null) {
                            try {
                                tx.close();
                            } catch (Throwable closeError) {
                                primaryError.addSuppressed(closeError);
                            }
                        } else {
                            tx.close();
                        }
                    }
                }
            }

            Long sourceclaimid = info.getLong("sourceclaimid");
            // Both a source claim id and a loaded source claim map are needed for this branch. Any
            // other case takes the delete path for core info.
            if (EmptyUtil.isNoEmpty(sourceclaimid) && null != sourceClaimBillMap) {
                DynamicObject sourceclaim = sourceClaimBillMap.get(sourceclaimid);
                // The helper adds entries to claimCoreInfoList, which is written back once after
                // the loop.
                RecClaimHelper.getClaimCoreInfo(sourceclaim, info, claimCoreInfoList);

                // 处理指派情况的回执
                String claimNo = info.getString("claimno");
                // The rows for all claims in the batch are collected into one list, so the
                // settlement service is called at most once.
                paramList.addAll(receiptClaimSettleService(claimNo, claimNoticeBillMap));
            } else {
                //删除对冲核心信息
                RecClaimHelper.getDelClaimCoreInfo(info, claimCoreInfoList);
            }
        }

        // The write-back runs once for the whole batch, after every claim has added its core-info
        // entries.
        RecClaimHelper.writeBackAmt(claimCoreInfoList);

        // ClaimBill删除时，对认领通知单对应收款单 回执更新账户信息
        if(paramList.size() > 0 ){
            logger.info("begin ClaimBillClaimDeleteOp ReceiptClaimSetlleService : {}", paramList);
            // The whole list is passed as the single argument of the remote settle method.
            DispatchServiceHelper.invokeBizService("fi", "ar", "ReceiptClaimSetlleService", "settle", new Object[]{paramList});
        }
    }


    // 处理指派情况的回执
    private List<Map<String, Object>> receiptClaimSettleService(String claimNo, Map<String, DynamicObject> claimNoticeBillMap){
        // An empty list is returned when claimNo is empty, when the notice map is null, or when no
        // notice has that billno.
        List<Map<String, Object>> paramList = new ArrayList<>(10);
        if(EmptyUtil.isNoEmpty(claimNo) && claimNoticeBillMap != null){
            DynamicObject claimNoticeBill = claimNoticeBillMap.get(claimNo);
            if(EmptyUtil.isNoEmpty(claimNoticeBill)){
                Long id = claimNoticeBill.getLong("id");
                // The BOTP tracker gives the target bills made from the notice, grouped by entity.
                // Only the cas_recbill ids are used.
                Map<String, HashSet<Long>> targetRecBills = BFTrackerServiceHelper.findTargetBills("cas_claimcenterbill", new Long[]{id});
                HashSet<Long> targetEntityRecIds = targetRecBills.get("cas_recbill");
                if(!CollectionUtils.isEmpty(targetEntityRecIds)) {
                    DynamicObject[] recBills = BusinessDataServiceHelper.load(targetEntityRecIds.toArray(), MetadataServiceHelper.getDataEntityType("cas_recbill"));
                    for(DynamicObject recBill : recBills){
                        // Receipts whose hotaccount is "1" or "2" are skipped.
                        if(!"1".equals(recBill.getString("hotaccount")) && !"2".equals(recBill.getString("hotaccount"))){
                            String billStatus = recBill.getString("billstatus");
                            // Only receipts whose billstatus is "D" add rows.
                            if("D".equals(billStatus)){
                                DynamicObjectCollection recEntryColl = recBill.getDynamicObjectCollection("entry");
                                for(DynamicObject recEntry : recEntryColl){
                                    // One row is added for each entry whose core bill type is
                                    // ar_finarbill and whose claimcomtrol flag is set. Example: a
                                    // "D" receipt with two entries, only one of them an
                                    // ar_finarbill entry with claimcomtrol, adds one row.
                                    if("ar_finarbill".equals(recEntry.get("e_corebilltype")) && recEntry.getBoolean("claimcomtrol")){
                                        // 更新账户信息表的回执参数
                                        Map<String, Object> map = new HashMap<>();
                                        map.put("recbillid", recBill.getLong("id"));
                                        map.put("recbillentryid", recEntry.getLong("id"));
                                        // e_corebillid is read as a string and parsed with
                                        // Long.valueOf, so a non-numeric value throws
                                        // NumberFormatException.
                                        map.put("corebillid", Long.valueOf(recEntry.getString("e_corebillid")));
                                        map.put("corebillentryid", recEntry.getLong("e_corebillentryid"));
                                        map.put("receivableamt", recEntry.getBigDecimal("e_receivableamt"));
                                        // The settlement org is the id of the entry's e_settleorg.
                                        // An entry with no settlement org would fail here with a
                                        // null dereference.
                                        map.put("settleorg", recEntry.getDynamicObject("e_settleorg").getLong("id"));
                                        // Every row sets needbuildjournal to false.
                                        map.put("needbuildjournal", Boolean.FALSE);
                                        paramList.add(map);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return paramList;
    }
}
