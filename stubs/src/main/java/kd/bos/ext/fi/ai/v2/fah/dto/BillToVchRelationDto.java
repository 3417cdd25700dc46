// Stand-in for the host platform: BillToVchRelationDto, the links between bills and their vouchers that the accounting platform gives.
package kd.bos.ext.fi.ai.v2.fah.dto;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BillToVchRelationDto implements Iterable<BillToVchRelationDto.BillToVoucherRelation> {
    private final List<BillToVoucherRelation> relations = new ArrayList<>();

    public Iterator<BillToVoucherRelation> iterator() {
        return relations.iterator();
    }

    /** Adds a link (the accounting platform's stand-in builds the answer so). */
    public void add(Long billId, Long voucherId) {
        relations.add(new BillToVoucherRelation(billId, voucherId));
    }

    /** One bill-to-voucher link. */
    public static class BillToVoucherRelation {
        private final Long billId;
        private final Long voucherId;

        public BillToVoucherRelation(Long billId, Long voucherId) {
            this.billId = billId;
            this.voucherId = voucherId;
        }

        public Long getBillId() {
            return billId;
        }

        public Long getVoucherId() {
            return voucherId;
        }
    }
}
