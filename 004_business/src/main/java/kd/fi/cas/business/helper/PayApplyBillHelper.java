/*
 * Derives the header payment status of a payment application from its payment detail rows and
 * writes it back onto the bill. getHeadStatus chooses which rows count: the valid ones, or the
 * invalid ones when every valid row is cancelled. It groups those rows by entry_paystatus and
 * produces one status plus three flags, and updateHeaderInfo copies that result onto the bill
 * fields. isPayInfoAllPaid can set the status to fully paid, using either the rows themselves or a
 * JSON value in the sessionless cache stored under the key built by getLockKey. getDraftBillList
 * separately collects draft bill ids from the rows.
 */
package kd.fi.cas.business.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.cas.enums.PayApplyPayStatusEnum;
import kd.fi.cas.enums.PayStatusEnum;
import kd.fi.cas.result.PayApplyStatusResult;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.FiCacheHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 付款申请单业务帮助类
 *
 */
public class PayApplyBillHelper {

    /**
     *@MethodName  : getHeadStatus
     *@Description : 根据明细状态获取单据状态
     *@return :
     *      backBillFlag   是否包含已取消数据
     *    partPaySchFlag   是否部分付款排程
     *       partPayFlag   是否部分付款
     *         payStatus   单据状态
     */
    @SdkDeprecated
    public static PayApplyStatusResult getHeadStatus(DynamicObjectCollection payInfoColl) {

        PayApplyStatusResult result = new PayApplyStatusResult();

        // Splits rows by entry_invalid; a key exists only when at least one row has that value,
        // which is why the branches below test containsKey before reading a group.
        Map<Boolean,List<DynamicObject>> payInfoInvalidGroup = payInfoColl.stream().collect(Collectors.groupingBy(e->e.getBoolean("entry_invalid")));
        List<DynamicObject> payInfoList = new ArrayList<>(0);

        //整单取消和整单作废，付款状态取正常的。
        if (payInfoInvalidGroup.containsKey(Boolean.FALSE)){
            //正常的数据行，全部都是已取消，显示作废行的数据
            boolean allInInvalid = payInfoInvalidGroup.get(Boolean.FALSE).stream().allMatch(o->PayStatusEnum.CLANCEL.getValue().equals(o.getString("entry_paystatus")));
            // Invalid rows are used only when every valid row is cancelled and at least one
            // invalid row exists; e.g. valid rows all cancelled plus two invalid paid rows gives a
            // status taken from those two invalid rows, otherwise the valid rows decide.
            if (allInInvalid && payInfoInvalidGroup.containsKey(Boolean.TRUE)){
                payInfoList.addAll(payInfoInvalidGroup.get(Boolean.TRUE));
            }else{
                payInfoList.addAll(payInfoInvalidGroup.get(Boolean.FALSE));
            }
        }else {
            // No valid rows exist, so the invalid rows decide the status.
            payInfoList.addAll(payInfoInvalidGroup.get(Boolean.TRUE));
        }


        // A status that no chosen row carries has no key here, so the lookups below return null
        // for it.
        Map<Object, List<DynamicObject>> payInfoGroup = payInfoList.stream().collect(Collectors.groupingBy(e->e.getString("entry_paystatus")));

        PayApplyPayStatusEnum headStatus = null;
        Boolean backBillFlag = Boolean.FALSE;
        Boolean partPaySchFlag = Boolean.FALSE;
        Boolean partPayFlag = Boolean.FALSE;

        //未付款状态数据
        List<DynamicObject> notPayDataList = payInfoGroup.get(PayStatusEnum.NOTPAYING.getValue());
        //待支付数据
        List<DynamicObject> paySchFundDataList = payInfoGroup.get(PayStatusEnum.PAYSCHEFUND.getValue());
        //支付中数据
        List<DynamicObject> payingDataList = payInfoGroup.get(PayStatusEnum.PAYING.getValue());
        //已付款数据
        List<DynamicObject> payedDataList = payInfoGroup.get(PayStatusEnum.PAYMENTSUCCESS.getValue());

        // 全额付款
        boolean payInfoAllPaid = isPayInfoAllPaid(payInfoColl);
        // Fully paid is judged on the whole collection, invalid rows included, and takes
        // precedence; otherwise the first non-empty group in the order not paying, scheduled,
        // paying, paid sets the status, and with none of these (e.g. only cancelled rows) it stays
        // null.
        if(payInfoAllPaid){
            headStatus = PayApplyPayStatusEnum.SUCCESS;
        }else if(!CollectionUtils.isEmpty(notPayDataList)){
            headStatus = PayApplyPayStatusEnum.NOTPAYING;
        }else if(!CollectionUtils.isEmpty(paySchFundDataList)) {
            headStatus = PayApplyPayStatusEnum.PAYSCHE;
        }else if(!CollectionUtils.isEmpty(payingDataList)){
            headStatus = PayApplyPayStatusEnum.PAYING;
        }else if(!CollectionUtils.isEmpty(payedDataList)){
            headStatus = PayApplyPayStatusEnum.SUCCESS;
        }

        //已取消数据
        List<DynamicObject> cancelDataList = payInfoGroup.get(PayStatusEnum.CLANCEL.getValue());

        // Example: rows with statuses not paying and paid set both partPaySchFlag and partPayFlag
        // to true, while the status becomes NOTPAYING unless isPayInfoAllPaid returns true.
        if (!CollectionUtils.isEmpty(notPayDataList)){
            if (!CollectionUtils.isEmpty(paySchFundDataList)||!CollectionUtils.isEmpty(payingDataList)||!CollectionUtils.isEmpty(payedDataList)){
                partPaySchFlag = Boolean.TRUE;
            }
        }

        if (!CollectionUtils.isEmpty(cancelDataList)){
            backBillFlag = Boolean.TRUE;
        }

        if (!CollectionUtils.isEmpty(payedDataList)){
            if (!CollectionUtils.isEmpty(notPayDataList)||!CollectionUtils.isEmpty(payingDataList)||!CollectionUtils.isEmpty(paySchFundDataList)){
                partPayFlag = Boolean.TRUE;
            }
        }

        result.setPayStatus(headStatus);
        result.setBackBillFlag(backBillFlag);
        result.setPartPayFlag(partPayFlag);
        result.setPartPaySchFlag(partPaySchFlag);

        return result;
    }

    /**
     * 判断付款申请单是否全额付款
     */
    public static boolean isPayInfoAllPaid(DynamicObjectCollection payInfoColl) {
        // The collection's parent must be the payment application bill, whose id forms the cache
        // key.
        String payApplyId = ((DynamicObject) payInfoColl.getParent()).getString("id");
        String lockKey = getLockKey(payApplyId);
        String successStatusCache = (String) FiCacheHelper.getSessionlessCacheInstance().get(lockKey);
        // Counts the rows whose status is PAYMENTSUCCESS; this count is used in both branches
        // below.
        int successCount = payInfoColl.stream()
                .filter(payInfo -> PayStatusEnum.PAYMENTSUCCESS.getValue().equals(payInfo.getString("entry_paystatus")))
                .map(payInfo -> 1)
                .collect(Collectors.summingInt(Integer::intValue)).intValue();
        // 全额付款
        if (EmptyUtil.isEmpty(successStatusCache)) { // 缓存中没有成功状态的付款信息，全额付款取决于付款申请单的 付款信息 是否都是成功的
            if (successCount == payInfoColl.size()) {
                return true;
            }
            return false;
        }
        // 全额付款取决于付款申请单的 付款信息 是否都在集合中
        JSONObject jsonObject = JSONObject.parseObject(successStatusCache);
        // Returns false only when the cached JSON's key count and the success count both differ
        // from the row count; e.g. 3 rows, 2 successful and a cached object with 3 keys gives
        // true.
        if (jsonObject.size() != payInfoColl.size() && successCount != payInfoColl.size()) {
            return false;
        }
        return true;
    }

    /**
     *@MethodName  : updateHeaderInfo
     *@Description : 更新头信息
     */
    @SdkDeprecated
    public static DynamicObject updateHeaderInfo(DynamicObjectCollection payDetailEntry,DynamicObject payApplyBill){
        PayApplyStatusResult result = getHeadStatus(payDetailEntry);
        // When no status was determined, paidstatus keeps its previous value, while the three
        // flags are always overwritten.
        if (result.getPayStatus() != null) {
            payApplyBill.set("paidstatus",result.getPayStatus().getValue());
        }
        payApplyBill.set("backbillflag",result.getBackBillFlag());
        payApplyBill.set("partpaysche",result.getPartPaySchFlag());
        payApplyBill.set("partpay",result.getPartPayFlag());
        return payApplyBill;
    }

    /**
     *@MethodName  : getDraftBillList
     *@Description : 根据明细的草稿单信息获取草稿单ID
     */
    @SdkDeprecated
    public static List<Long> getDraftBillList(DynamicObjectCollection payinfoCollection,boolean isClancel){
        List<Long> draftBillIdList = payinfoCollection.stream()
                .filter(item->{
                    DynamicObjectCollection draftbillColls = item.getDynamicObjectCollection("entry_draftbill");
                    // Rows without draft bills are dropped; cancelled or invalid rows that have
                    // drafts are kept only when isClancel is true, and other rows that have drafts
                    // are always kept.
                    if (draftbillColls != null && draftbillColls.size() >= 1){
                        if(PayStatusEnum.CLANCEL.getValue().equals(item.getString("entry_paystatus"))){
                            return isClancel?true:false;
                        }else{
                            if(item.getBoolean("entry_invalid")){
                                return isClancel?true:false;
                            }
                        }
                        return true;
                    }
                    return false;
                })
                .map(item->item.getDynamicObjectCollection("entry_draftbill"))
                .flatMap(item->item.stream().filter(e->null!=e.getDynamicObject("fbasedataid")).map(coll->coll.getDynamicObject("fbasedataid").getLong("id")))
                .collect(Collectors.toList());


        return draftBillIdList;
    }

    /**
     * Builds the sessionless cache key that isPayInfoAllPaid reads for a given payment application
     * id.
     */
    public static String getLockKey(String sourcePayApplyPk) {
        return "CAS-PaySynPayApply-" + sourcePayApplyPk;
    }



}
