/*
 * Supplies extra write-back fields for a payment bill, as a map from row id to field map.
 */
package kd.fi.cas.business.writeback;

import java.util.Map;

/**
 * 付款单反写扩展服务：由扩展配置(fi.cas.writeback.payconsumer)指定实现类，
 * 按付款单id给出各分录(key为分录id)要一并反写的扩展信息
 */
public interface PaymentExtendConsumer {

    Map<Long, Map<String, Object>> loadExtendInfo(Long payBillId);
}
