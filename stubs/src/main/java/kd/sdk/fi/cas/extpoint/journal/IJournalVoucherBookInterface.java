// Stand-in for the host platform: IJournalVoucherBookInterface (extension interface naming extra voucher fields for booking cash journals from vouchers).
package kd.sdk.fi.cas.extpoint.journal;

public interface IJournalVoucherBookInterface {
    String cashJournalBookExt();
}
