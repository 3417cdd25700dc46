// Stand-in for the host platform: IGenBankBillSDKService (class).
package kd.sdk.fi.cas.extpoint.paybill;

public class IGenBankBillSDKService {
}
