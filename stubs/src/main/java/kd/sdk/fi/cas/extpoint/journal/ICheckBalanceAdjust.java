// Stand-in for the host platform: ICheckBalanceAdjust (extension interface giving the date ranges of the balance-adjustment check).
package kd.sdk.fi.cas.extpoint.journal;

import java.util.List;
import kd.sdk.fi.cas.extpoint.model.CheckBalanceAdjust;

public interface ICheckBalanceAdjust {
    List<CheckBalanceAdjust> checkBalanceAdjustDate();
}
