// Stand-in for the host platform: Voucher (class).
package kd.bos.ext.fi.ai;

public class Voucher {
}
