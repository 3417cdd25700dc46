/*
 * Payment bill upgrade: form cas_paybill, with entry fields in the entry collection.
 */
package kd.fi.cas.business.xnyos.uprelation;

/**
 * 付款单
 */
public class PaybillXnyosUpRelation extends AbstractCasXnyosUpRelation {
    @Override
    protected String getFormId() {
        return "cas_paybill";
    }

    @Override
    protected String getEntryEntity() {
        return "entry";
    }

}
