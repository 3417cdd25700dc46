// Stand-in for the host platform: Voucher, a voucher the accounting platform made from a bill.
package kd.bos.ext.fi.ai;

public class Voucher {
    private final long id;

    public Voucher(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
