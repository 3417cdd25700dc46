// Stand-in for the host platform: IBankJournalField (class).
package kd.sdk.fi.cas.extpoint.journal;

public class IBankJournalField {
}
