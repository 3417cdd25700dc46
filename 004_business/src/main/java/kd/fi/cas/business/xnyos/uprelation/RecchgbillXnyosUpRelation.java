/*
 * Supplies the form id and entry name that the base class's up-relation handling reads.
 */
package kd.fi.cas.business.xnyos.uprelation;

/**
 * 收款变更单
 */
public class RecchgbillXnyosUpRelation extends AbstractCasXnyosUpRelation {
    @Override
    protected String getFormId() {
        return "cas_recchgbill";
    }

    @Override
    protected String getEntryEntity() {
        return "entry";
    }

}
