// Stand-in for the host platform: IDynamicListHelper, the extension point that changes the fields shown in the bank account lists of suppliers and customers.
package kd.sdk.fi.cas.extpoint.dynamiclisthelper;

import java.util.List;

public interface IDynamicListHelper {

    List<String> setShowFieldsForSupplierBankInfo(List<String> showFields);

    List<String> setShowFieldsForCustomerBankInfo(List<String> showFields);
}
