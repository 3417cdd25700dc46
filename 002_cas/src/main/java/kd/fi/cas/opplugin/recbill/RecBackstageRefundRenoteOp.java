/*
 * Runs a refund review in the background for a receipt bill. The first data entity supplies the
 * receipt id, and option variables give the related bill type, the bill id and optional entry ids.
 * It builds an unsaved cas_refund_renote object with one receipt row and one related-bill row per
 * queried row, then runs the refundrenote operation on it with the same operateKey. The success
 * path, an exception, a failed result and an empty query each save a log through
 * RefundLogExecutor; the last three then throw KDBizException so the operation fails.
 */
package kd.fi.cas.opplugin.recbill;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.log.RefundLogExecutor;
import kd.fi.cas.validator.rec.RecBackstageRefundRenoteValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * 后台退款复核操作：按关联单据构造退款复核单并执行退款复核
 */
public class RecBackstageRefundRenoteOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(RecBackstageRefundRenoteOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // The receipt id must be loaded because it becomes revid on the review's receipt row.
        fieldKeys.add("id");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new RecBackstageRefundRenoteValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Only the first data entity is read; it is the receipt bill whose id goes into revlist.
        DynamicObject revBill = e.getDataEntities()[0];
        OperateOption option = this.getOption();
        Map<String, String> variables = option.getVariables();
        String billType = variables.get("billType");
        String billId = variables.get("billId");
        // When present, entryIds is a JSON array of longs such as [1,2]; if it is blank or missing
        // the list stays null and no entry filter is added, so every entry of the bill is used.
        String entryIdsStr = variables.get("entryIds");

        List<Long> entryIds = null;
        if (StringUtils.isNotBlank(entryIdsStr)) {
            entryIds = JSONObject.parseArray(entryIdsStr, Long.class);
        }

        // 构造退款复核单
        MainEntityType casRefundRenoteType = EntityMetadataCache.getDataEntityType("cas_refund_renote");
        DynamicObject refundObj = new DynamicObject(casRefundRenoteType);
        refundObj.set("relebilltype", billType); // 关联应退单类型
        refundObj.set("relewithinfo", true); // 关联应退款信息
        // 收款原单
        DynamicObjectType revListType = ((DynamicCollectionProperty) casRefundRenoteType.getProperty("revlist")).getDynamicCollectionItemPropertyType();
        // Created with refundObj as parent so the rows belong to the new review object.
        DynamicObjectCollection revList = new DynamicObjectCollection(revListType, refundObj);

        DynamicObject revInfo = new DynamicObject(revListType);
        revInfo.set("revid", revBill.get("id"));
        revList.add(revInfo);
        refundObj.set("revlist", revList);

        DynamicObjectType releBillListType = ((DynamicCollectionProperty) casRefundRenoteType.getProperty("relebilllist")).getDynamicCollectionItemPropertyType();
        DynamicObjectCollection releBillList = new DynamicObjectCollection(releBillListType, refundObj);
        // billId must be a numeric string; Long.parseLong throws on null or non-numeric text, and
        // that happens before any log is saved.
        QFilter filter = new QFilter("id", "=", Long.parseLong(billId));
        if (CollectionUtils.isNotEmpty(entryIds)) {
            filter.and("entry.id", "in", entryIds);
        }
        // Selecting entry fields gives one row per matching entry; for example, billId 100 with
        // entryIds [1,2] yields two rows, each with entry.id and that entry's remaining refund
        // amount.
        DynamicObjectCollection refundList = QueryServiceHelper.query(billType, "id,isdiffcur,entry.id,entry.e_remainrefundamt", filter.toArray());
        // Defaults to refund when the caller sets no operateKey; the same key goes to the log and
        // to the review operation.
        String operateKey = variables.getOrDefault("operateKey", "refund");
        RefundLogExecutor logExecutor = new RefundLogExecutor(refundObj, operateKey);
        if (CollectionUtils.isNotEmpty(refundList)) {
            boolean isDiffer = false;
            // 异币种
            if ("cas_paybill".equals(billType) && refundList.get(0).getBoolean("isdiffcur")) {
                refundList = QueryServiceHelper.query(billType, "id,dpamt", filter.toArray());
                isDiffer = true;
            }
            for (DynamicObject refundBill : refundList) {
                DynamicObject releBill = new DynamicObject(releBillListType);
                releBill.set("id", refundBill.get("id"));
                if (isDiffer) {
                    releBill.set("currentrefundamt", refundBill.get("dpamt"));
                } else {
                    releBill.set("entryid", refundBill.get("entry.id"));
                    releBill.set("currentrefundamt", refundBill.get("entry.e_remainrefundamt"));
                }
                releBillList.add(releBill);
            }
            refundObj.set("relebilllist", releBillList);

            // 调用退款复核操作
            OperateOption refundOption = OperateOption.create();
            refundOption.setVariableValue("operateKey", operateKey);
            OperationResult result;
            try {
                // Any exception that escapes this call goes to the server log and to the refund
                // log as a failed result, then is rethrown as KDBizException so the operation
                // fails.
                result = OperateServiceHelper.execOperateWithoutThrow("refundrenote",
                        "cas_refund_renote", new DynamicObject[]{refundObj}, refundOption);
            } catch (Exception ex) {
                logger.error("BackstageRefundRenote exec refundrenote error", ex);
                OperationResult errResult = new OperationResult();
                errResult.setSuccess(false);
                errResult.setMessage(ex.getMessage());
                // 保存日志
                logExecutor.saveLog(errResult);
                throw new KDBizException(ex.getMessage());
            }
            if (!result.isSuccess()) {
                // The failed result is logged as it is, and the message CasHelper builds from it
                // is what gets thrown.
                String failResultMsg = CasHelper.getFailResultMsg(result);
                // 保存日志
                logExecutor.saveLog(result);
                throw new KDBizException(failResultMsg);
            }
            // 保存日志
            logExecutor.saveLog(result);
        } else {
            // No rows means neither the bill nor the given entries matched; a failed result is
            // logged and the operation stops with entry is empty.
            OperationResult result = new OperationResult();
            result.setSuccess(false);
            result.setMessage("entry is empty");
            // 保存日志
            logExecutor.saveLog(result);
            throw new KDBizException("entry is empty");
        }
    }
}
