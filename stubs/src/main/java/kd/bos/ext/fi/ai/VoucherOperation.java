// Stand-in for the host platform: VoucherOperation (class).
package kd.bos.ext.fi.ai;

public class VoucherOperation {
}
