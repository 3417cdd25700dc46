/*
 * Receipt bill upgrade: form cas_recbill, with entry fields in the entry collection.
 */
package kd.fi.cas.business.xnyos.uprelation;

/**
 * 收款单
 */
public class RecbillXnyosUpRelation extends AbstractCasXnyosUpRelation {
    @Override
    protected String getFormId() {
        return "cas_recbill";
    }

    @Override
    protected String getEntryEntity() {
        return "entry";
    }

}
