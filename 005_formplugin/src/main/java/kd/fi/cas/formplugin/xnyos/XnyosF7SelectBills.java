/*
 * Opens a bill list from a remote tenant and builds the close callback for it. The tenant is found
 * from an org id, and the list parameter carries that tenant's code, account id and the bill form
 * id. The callback action id is the form id plus the parameter's suffix, and it is also stored in
 * the page cache under "cach_callback".
 */
package kd.fi.cas.formplugin.xnyos;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.CtsyListShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.fi.cas.xnyos.BillTransXnyosCommon;

public class XnyosF7SelectBills {

    private static Log log = LogFactory.getLog(XnyosF7SelectBills.class);

    //子领域-小应用侧
    public  CtsyListShowParameter createListShowParam(AbstractFormPlugin plugin,Long orgId, String billformid,boolean isMultiSel) {
        //获取组织所属租户
        CtsyTenant tenant = BillTransXnyosCommon.getCtTenant(orgId);
        // With no tenant for the org, null is returned and the caller receives no list parameter.
        if(tenant == null){return null;}
        String tenantCode = tenant.getTenantId();
        String accountId = tenant.getAccountId().toString();
        // Throws KDBizException if the tenant code, account id or bill form id is blank.
        if(StringUtils.isBlank(tenantCode) || StringUtils.isBlank(accountId) || StringUtils.isBlank(billformid)) {
            throw new  KDBizException(ResManager.loadKDString("远程租户编码、数据中心、业务单据标识三者都不能为空。", "XnyosF7SelectBills_1", "fi-cas-formplugin"));
        }
        CtsyListShowParameter para = new CtsyListShowParameter(tenantCode,accountId,billformid);
        para.setMultiSelect(isMultiSel);
        return para;
    }


    public CloseCallBack createCloseCallBack(AbstractFormPlugin plugin, ListShowParameter param) {
        // Only remote list parameters get a callback; anything else returns null, which the caller
        // replaces with a plain callback.
        if(param instanceof CtsyListShowParameter) {
            CtsyListShowParameter para = (CtsyListShowParameter) param;
            String callbackStr = para.getBillFormId() +  para.getCloseCallBackActionIdSuffix();
            // Storing the action id in the page cache lets later handling on the same page match
            // the returning callback.
            plugin.getPageCache().put("cach_callback", callbackStr);
            log.info("XnyosF7SelectBills.createCloseCallBack.callBackstr:{}",callbackStr);
            return new CloseCallBack(plugin,callbackStr);
        }else{
            return null;
        }
    }
}
