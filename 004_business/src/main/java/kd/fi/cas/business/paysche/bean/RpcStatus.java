/*
 * Three outcomes a call can report: succeeded, failed or rolled back.
 */
package kd.fi.cas.business.paysche.bean;

public enum RpcStatus {
    SUCCESS, ERROR, ROLLBACK;
}
