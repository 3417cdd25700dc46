// Stand-in for the host platform: IBankStatementField (extension interface mapping extra transaction-detail fields into the downloaded bank statement).
package kd.sdk.fi.cas.extpoint.statement;

import java.util.Map;

public interface IBankStatementField {
    Map<String, String> getExtDownloadFieldMap();
}
