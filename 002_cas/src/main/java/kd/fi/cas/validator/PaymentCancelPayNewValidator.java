/*
 * Checks cancel-pay for each payment bill and records which downstream bills belong to it, so the
 * cancel operation can read them from the three getters afterwards. For each bill the order is:
 * journal cancel-booking check, then draft trade bills, then receipts and registered drafts. A
 * bill that fails a check is skipped at once, so its ids never enter the maps. The maps are only
 * filled by validate and stay empty until it runs.
 */
package kd.fi.cas.validator;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.errorcode.PaymentErrorCode;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 付款单取消付款校验：校验日记账能否取消登账、下游票据交易单能否删除，并收集取消付款时要删除的下游单据
 * （收款单、应付票据、票据交易单），供取消付款的操作读取。
 */
public class PaymentCancelPayNewValidator extends AbstractValidator {

    private final JournalServiceAdapter journalServiceAdapter;
    /**
     * All three maps are keyed by payment bill id and hold only bills that passed; a bill with
     * nothing downstream of a kind gets no key in that map.
     */
    private final Map<Long, Set<Long>> payRecMap = new HashMap<>();
    private final Map<Long, Set<Long>> payCdmPayMap = new HashMap<>();
    private final Map<Long, Set<Long>> payCdmTranMap = new HashMap<>();

    public PaymentCancelPayNewValidator(JournalServiceAdapter journalServiceAdapter) {
        this.journalServiceAdapter = journalServiceAdapter;
    }

    @Override
    public void validate() {
        PaymentErrorCode errorCode = new PaymentErrorCode();
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject payBill = dataEntity.getDataEntity();
            Long id = payBill.getLong("id");
            // Bills paid for another org keep their journals with the accepting org.
            if (CasHelper.isEmpty(payBill.get("entrustorg"))) {
                try {
                    // Any exception from the journal check becomes the bill's error message and
                    // ends the checks for that bill.
                    journalServiceAdapter.validateCancelBook(payBill);
                } catch (Exception e) {
                    this.addErrorMessage(dataEntity, e.getMessage());
                    continue;
                }
            }
            Set<Long> tradeIds = CasBotpHelper.getDestBillBySrcBill("cas_paybill", id, "cdm_drafttradebill");
            if (EmptyUtil.isNoEmpty(tradeIds)) {
                // A trade bill in any status other than saved blocks the cancel; e.g. three trade
                // ids of which one is submitted fail the whole payment bill.
                QFilter notSaved = new QFilter("id", "in", tradeIds).and("billstatus", "!=", BillStatusEnum.SAVE.getValue());
                if (QueryServiceHelper.exists("cdm_drafttradebill", notSaved.toArray())) {
                    this.addErrorMessage(dataEntity, errorCode.CDM_CANNO_CANCELDRAFT().getMessage());
                    continue;
                }
                // Stored only after the status check, so the map lists only trade bills that are
                // all still saved.
                payCdmTranMap.put(id, tradeIds);
            }
            // Receipts are looked up by bill link from this payment bill, one lookup per bill.
            Set<Long> recIds = CasBotpHelper.getDestBillBySrcBill("cas_paybill", id, "cas_recbill");
            if (EmptyUtil.isNoEmpty(recIds)) {
                payRecMap.put(id, recIds);
            }
            // Draft ids come from the bill's own draft entry rows, not from the link lookup; rows
            // with an empty draft reference are dropped.
            Set<Long> draftIds = payBill.getDynamicObjectCollection("cas_draftinfo").stream()
                    .map(d -> d.getDynamicObject("draftbillinfo"))
                    .filter(EmptyUtil::isNoEmpty)
                    .map(d -> d.getLong("id"))
                    .collect(Collectors.toSet());
            if (!draftIds.isEmpty()) {
                payCdmPayMap.put(id, draftIds);
            }
        }
    }

    /**
     * key：付款单id，value：取消付款时删除的下游收款单
     */
    public Map<Long, Set<Long>> getPayRecMap() {
        // Returns the map itself, so callers see exactly what validate filled.
        return payRecMap;
    }

    /**
     * key：付款单id，value：付款单登记的应付票据
     */
    public Map<Long, Set<Long>> getPayCdmPayMap() {
        return payCdmPayMap;
    }

    /**
     * key：付款单id，value：下游票据交易单
     */
    public Map<Long, Set<Long>> getPayCdmTranMap() {
        return payCdmTranMap;
    }
}
