/*
 * Exposes payment schedule operations as RPC calls that take and return strings. Each of the four
 * service methods parses its JSON argument into a list of beans with fastjson, passes it to a new
 * PaySchePushServiceImpl, and returns the service result serialized back to JSON. Two other
 * methods look up payment application bills by bill number and report their ispartpayment flag. No
 * state is kept between calls, because each call creates its own service instance.
 */
package kd.fi.cas.business.paysche.rpc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.paysche.bean.ChargeBackInfo;
import kd.fi.cas.business.paysche.bean.PayRpcResult;
import kd.fi.cas.business.paysche.bean.PayScheFixInfo;
import kd.fi.cas.business.paysche.bean.PayScheFixResult;
import kd.fi.cas.business.paysche.bean.PaySchePayInfo;
import kd.fi.cas.business.paysche.serive.IPayScheService;
import kd.fi.cas.business.paysche.serive.PaySchePushServiceImpl;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class PayScheRpcApiImpl implements IPayScheRpcApi {

    private static final Log logger = LogFactory.getLog(PayScheRpcApiImpl.class);

    @Override
    public String pushPayBill(String payInfoListJson) {
        // The anonymous TypeReference keeps the generic element type, so the list holds
        // PaySchePayInfo beans rather than plain JSON objects.
        List<PaySchePayInfo> payInfoList = JSON.parseObject(payInfoListJson,
                new TypeReference<List<PaySchePayInfo>>() {
                });

        // toString is called on each schedule id, so every pay info must carry a non-null id; the
        // ids are used only for the log line below.
        List<String> schIdList = payInfoList.stream().map(e -> e.getScheId().toString()).collect(Collectors.toList());
        logger.info("排程单付款，排程单id：{}", ToStringBuilder.reflectionToString(schIdList, ToStringStyle.SHORT_PREFIX_STYLE));
        // A new service per call, so nothing is shared between concurrent RPC requests here.
        IPayScheService service = new PaySchePushServiceImpl();

        List<PayRpcResult> result = service.pushPayBill(payInfoList);
        return JSON.toJSONString(result);
    }

    @Override
    public String fixPayScheBill(String fixInfoListJson) {
        List<PayScheFixInfo> fixInfoList = JSON.parseObject(fixInfoListJson,
                new TypeReference<List<PayScheFixInfo>>() {
                });

        IPayScheService service = new PaySchePushServiceImpl();
        List<PayScheFixResult> result = service.fixPayScheBill(fixInfoList);
        return JSON.toJSONString(result);
    }

    @Override
    public String chargeBack(String chargeBackListJson) {
        List<ChargeBackInfo> chargeBackInfoList = JSON.parseObject(chargeBackListJson,
                new TypeReference<List<ChargeBackInfo>>() {
                });
        IPayScheService service = new PaySchePushServiceImpl();
        PayRpcResult result = service.chargeBack(chargeBackInfoList);
        return JSON.toJSONString(result);
    }

    @Override
    public String deletePayBill(String chargeBackListJson) {
        List<ChargeBackInfo> chargeBackInfoList = JSON.parseObject(chargeBackListJson,
                new TypeReference<List<ChargeBackInfo>>() {
                });
        IPayScheService service = new PaySchePushServiceImpl();
        PayRpcResult result = service.deletePayBill(chargeBackInfoList);
        return JSON.toJSONString(result);
    }

    @Override
    public boolean isPartPaymentBySourceBillNo(String sourceBillNo) {
        // Only id, billno and ispartpayment are loaded, which is all this check needs.
        DynamicObject resultObj = BusinessDataServiceHelper.loadSingle("cas_payapplybill", "id,billno,ispartpayment",
                new QFilter[]{
                        new QFilter("billno", "=", sourceBillNo)
                });

        // 没找到单据，默认允许部分转付
        if (resultObj == null) {
            return true;
        }

        // So false comes back only when a bill is found and its flag is off; in every other case
        // the answer is true.
        boolean isPartPayment = resultObj.getBoolean("ispartpayment");
        if (!isPartPayment) {
            return false;
        }
        return true;
    }

    @Override
    public Map<String, Boolean> isPartPaymentBySourceBillNos(Set<String> sourceBillNo) {

        // Sized to the requested count. A number with no matching bill gets no entry, unlike the
        // single-number method, which answers true for a missing bill, so callers must decide how
        // to treat a missing key.
        Map<String, Boolean> result = new HashMap<>(sourceBillNo.size());

        DynamicObject[] resultObjs = BusinessDataServiceHelper.load("cas_payapplybill", "id,billno,ispartpayment",
                new QFilter[]{
                        new QFilter("billno", "in", sourceBillNo)
                });

        // If nothing is found, the result is an empty map rather than a default for each number.
        if (resultObjs == null || resultObjs.length == 0) {
            return result;
        }

        for (DynamicObject resultObj : resultObjs) {
            boolean isPartPayment = resultObj.getBoolean("ispartpayment");
            String billNo = resultObj.getString("billno");
            // If two loaded bills share a bill number, the later one in the array overwrites the
            // earlier flag.
            result.put(billNo, isPartPayment);
        }
        return result;

    }

}
