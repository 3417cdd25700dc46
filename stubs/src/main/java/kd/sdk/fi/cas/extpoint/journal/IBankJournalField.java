// Stand-in for the host platform: IBankJournalField (extension interface mapping extra transaction-detail fields into the downloaded bank journal).
package kd.sdk.fi.cas.extpoint.journal;

import java.util.Map;

public interface IBankJournalField {
    Map<String, String> getExtDownloadFieldMap();
}
