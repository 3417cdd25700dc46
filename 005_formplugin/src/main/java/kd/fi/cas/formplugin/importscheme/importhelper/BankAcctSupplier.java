/*
 * Builds a lookup of bank accounts, keyed by account number, for the companies whose bank data the
 * current user may access for bank statements in the "cas" app. The permission check gives the
 * organization ids, and only accounts whose company is among them are loaded.
 */
package kd.fi.cas.formplugin.importscheme.importhelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.helper.OrgHelper;

public class BankAcctSupplier {
    public static Map<String,DynamicObject> get(){
        String appId = AppMetadataCache.getAppInfo("cas").getId();
        List<Long> orgList = OrgHelper.getAuthorizedBankOrgId(
                Long.valueOf(RequestContext.get().getCurrUserId()),
                appId,
                "cas_bankstatement",
                "47156aff000000ac");
        QFilter bankFilter = new QFilter("company.id", "in", orgList);
        DynamicObject[] dyBankAccounts = BusinessDataServiceHelper.load(
                "bd_accountbanks",
                "id,bankaccountnumber,bank,company,currency",
                new QFilter[]{bankFilter});
        HashMap<String,DynamicObject> resultMap = new HashMap<>();
        // The map key is the bankaccountnumber text. If two loaded accounts share a number, the
        // one loaded later replaces the earlier one.
        for(DynamicObject dyBankAccount:dyBankAccounts){
            resultMap.put(dyBankAccount.get("bankaccountnumber").toString(),dyBankAccount);
        }
        return resultMap;
    }
}
