// Stand-in for the host platform: IAgentPayField (class).
package kd.sdk.fi.cas.extpoint.recbill;

public class IAgentPayField {
}
