// Stand-in for the host platform: IGenBankBillSDKService, the extension point that fills bank bills' extension fields.
package kd.sdk.fi.cas.extpoint.paybill;

public interface IGenBankBillSDKService {

    /** Extension point: values of extension fields for the bank bills made from these bills, by source bill id. */
    java.util.Map<Long, java.util.Map<String, Object>> extFillBankBill(String entityName, java.util.List<kd.bos.dataentity.entity.DynamicObject> bills);
}
