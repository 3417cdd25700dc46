// Stand-in for the host platform: IInterPayPlanField, the extension point where a customer's plug-in maps its own payment-plan fields onto payment bill fields.
package kd.sdk.fi.cas.extpoint.paybill;

public interface IInterPayPlanField {
    /** Payment bill field key to payment plan field key. */
    java.util.Map<String, String> getExtFieldMap();
}
