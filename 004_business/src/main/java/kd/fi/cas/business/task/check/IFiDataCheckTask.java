package kd.fi.cas.business.task.check;

/**
 * A data consistency check of the finance data; it saves what it finds.
 */
public interface IFiDataCheckTask {

    /**
     * Runs the check; false when checks are stopped and it did not run.
     */
    boolean execute();
}
