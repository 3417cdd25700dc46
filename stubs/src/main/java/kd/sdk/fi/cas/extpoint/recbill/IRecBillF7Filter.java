// Stand-in for the host platform: IRecBillF7Filter, extension point: more filters for the receiving bank account's selection list.
package kd.sdk.fi.cas.extpoint.recbill;

import java.util.Map;

import kd.bos.list.ListFilterParameter;

public interface IRecBillF7Filter {
    void setFilterForAcctBank(ListFilterParameter listFilterParameter, Map<String, Object> params);
}
