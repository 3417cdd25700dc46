package kd.fi.cas.business.paysche.push;

/**
 * One step of pushing schedules to payment bills.
 */
public interface IPushPayBillAction {

    /**
     * A step that changes anything beyond the in-memory payment bills must override rollback.
     */
    void execute();

    /**
     * Undoes the step after a failed push. The steps only change the payment bills in memory,
     * which are then dropped, so by default there is nothing to undo.
     */
    default void rollback() {
    }
}
