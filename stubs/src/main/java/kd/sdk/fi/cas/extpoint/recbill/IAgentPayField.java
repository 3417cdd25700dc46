// Stand-in for the host platform: IAgentPayField, the extension point where a customer's plug-in sets its own fields of a paid agent-pay bill.
package kd.sdk.fi.cas.extpoint.recbill;

public interface IAgentPayField {
    void setAgentPayField(kd.bos.dataentity.entity.DynamicObject agentPayBill);
}
