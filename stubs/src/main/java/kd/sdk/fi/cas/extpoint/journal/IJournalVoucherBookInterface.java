// Stand-in for the host platform: IJournalVoucherBookInterface (class).
package kd.sdk.fi.cas.extpoint.journal;

public class IJournalVoucherBookInterface {
}
