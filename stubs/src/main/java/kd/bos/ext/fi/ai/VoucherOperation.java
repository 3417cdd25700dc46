// Stand-in for the host platform: VoucherOperation, what the accounting platform did to a bill's voucher.
package kd.bos.ext.fi.ai;

public enum VoucherOperation {
    Create, Submit, Delete
}
