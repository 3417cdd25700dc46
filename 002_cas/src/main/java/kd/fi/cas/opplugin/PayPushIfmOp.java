/*
 * Pushes pay bills through the "pushrecifm" operation one bill at a time, guarded by a mutex per
 * bill number. beginOperationTransaction reloads the bills, takes all locks in one batch and
 * refuses the whole batch if any lock is held elsewhere. dealPush then runs the push per bill and
 * collects failures instead of stopping. Messages from both steps gather in one StringJoiner,
 * locks that were obtained are released in a finally block, and one KDBizException carrying every
 * message is thrown at the end if any exists.
 */
package kd.fi.cas.opplugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.helper.MutexServiceHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.validator.PayPushIfmValidator;

public class PayPushIfmOp extends AbstractOperationServicePlugIn {
    private static Log logger = LogFactory.getLog(PayPushIfmOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new PayPushIfmValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> lst = e.getFieldKeys();
        lst.add("paymenttype");
        lst.add("inneraccount");
        lst.add("billstatus");
        lst.add("paymentchannel");
        lst.add("sourcebilltype");
    }

    /**
     * Locks the bills by bill number and pushes each one separately.
     *
     * @param args the args
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);

        List<Long> pkIds = new ArrayList<>(10);
        DynamicObject[] infos = args.getDataEntities();
        for (DynamicObject transBill : infos) {
            pkIds.add(transBill.getLong("id"));
        }
        // Bills are reloaded with the full cas_paybill type, so the push works on complete objects
        // rather than only the fields prepared for this operation.
        DynamicObject[] transBills = BusinessDataServiceHelper.load(pkIds.toArray(), EntityMetadataCache.getDataEntityType("cas_paybill"));
        List<String> requestIds = new ArrayList<>();
        List<String> requestFailIds = new ArrayList<>();
        StringJoiner errorMsg = new StringJoiner("\r\n");
        try {
            List<String> billnos = Arrays.stream(transBills).map(e -> e.get("billno").toString()).collect(Collectors.toList());
            // Lock keys are bill numbers in the "fi-cas-pushIfm" group, and the result maps each
            // number to whether its lock was obtained.
            Map<String, Boolean> lockResultMap = MutexServiceHelper.batchRequest(billnos, "fi-cas-pushIfm", "casPushIfm");

            for (Iterator<Map.Entry<String, Boolean>> iterator = lockResultMap.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, Boolean> next = iterator.next();
                String key = next.getKey();
                boolean value = next.getValue();
                if (value) {
                    requestIds.add(key);
                } else {
                    requestFailIds.add(key);
                }
            }
            // Any failed lock aborts before anything is pushed. Example: for bills A, B and C with
            // B locked elsewhere, requestIds is [A, C] and requestFailIds is [B]. The message is
            // added and the throw lands in the catch below, which keeps the message because
            // errorMsg is no longer empty. A and C are released, and the final exception reports
            // B.
            if (requestFailIds.size() > 0) {
                errorMsg.add(String.format(ResManager.loadKDString("\u5355\u636e %s \u5df2\u88ab\u9501\u5b9a\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002", "PayPushInnerRecOp_0", "fi-cas-opplugin", new Object[0]), JSON.toJSONString(requestFailIds)));
                throw new KDBizException(String.format(ResManager.loadKDString("\u5355\u636e %s \u5df2\u88ab\u9501\u5b9a\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002", "PayPushInnerRecOp_0", "fi-cas-opplugin", new Object[0]), JSON.toJSONString(requestFailIds)));
            }
            dealPush(transBills, errorMsg);
        } catch (Exception e) {
            logger.error("e is:", e);
            // An exception's text is added only when nothing was collected, so the lock message is
            // not repeated by its own exception.
            if (errorMsg.length() == 0) {
                errorMsg.add(String.valueOf(e));
            }
        } finally {
            // Only locks actually obtained are released, since the failed keys were never held.
            MutexServiceHelper.batchRelease(requestIds, "fi-cas-pushIfm", "casPushIfm");
        }
        if (errorMsg.length() > 0) {
            throw new KDBizException(errorMsg.toString());
        }
    }


    private void dealPush(DynamicObject[] dataEntities, StringJoiner msgList) {
        for (DynamicObject trans : dataEntities) {
            try {
                // Each bill gets its own operation call, so a failing push is logged and recorded
                // as "billno:error" while the remaining bills still run.
                DynamicObject[] transArr = {trans};
                OperateServiceHelper.execOperate("pushrecifm", "cas_paybill", transArr, OperateOption.create(), true);
            } catch (Exception e) {
                logger.error(e);
                msgList.add(String.format("%s:" + e, trans.get("billno")));
            }
        }
    }

}
