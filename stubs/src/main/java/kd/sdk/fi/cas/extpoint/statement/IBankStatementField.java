// Stand-in for the host platform: IBankStatementField (class).
package kd.sdk.fi.cas.extpoint.statement;

public class IBankStatementField {
}
