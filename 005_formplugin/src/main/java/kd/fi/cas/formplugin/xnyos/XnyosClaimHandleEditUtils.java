/*
 * Static helpers for choosing a core bill (sales order or sales contract) during claim handling,
 * either locally or from a remote tenant. When multi-tenant mode is on and
 * CasShowBillUtil.needMulti accepts the bill type, list parameters and close callbacks come from
 * XnyosF7SelectBills. In that same case getDyobj fetches the selected row's details from the
 * remote tenant's API through BillTransXnyosCommon. Otherwise the local list form is used, with a
 * plain callback named after the field. Two further methods hand filter setting and row filling to
 * extension plugins through PluginProxy.
 */
package kd.fi.cas.formplugin.xnyos;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.util.xnyos.CasShowBillUtil;
import kd.fi.cas.xnyos.BillTransXnyosCommon;
import kd.sdk.fi.cas.extpoint.claimbill.IClaimbillMuiltErpSelectCoreBill;

public class XnyosClaimHandleEditUtils {

    private static Log log = LogFactory.getLog(XnyosF7SelectBills.class);

    /**
     * Returns null unless multi-tenant mode is on, settleorg is non-null and needMulti accepts the
     * bill type.
     */
    public static Map<String, Object> getDyobj(ListSelectedRow listSelectedRow,String coreBillType,boolean isMultiTenant, DynamicObject settleorg) {
        if (isMultiTenant && settleorg != null) {
            if(CasShowBillUtil.needMulti(coreBillType)) {
                return getDyObj(listSelectedRow,coreBillType,settleorg);
            }
        }else {
            return null;
        }
        return null;
    }

    //返回符合一体业要求的map形式
    private static Map<String,Object> getDyObj(ListSelectedRow listSelectedRow, String coreBillType, DynamicObject settleorg){
        String entryEntity = listSelectedRow.getEntryEntityKey();
        Object entryPKValue = listSelectedRow.getEntryPrimaryKeyValue();
        // The remote tenant is found from the settlement org id; without one, the result is null.
        CtsyTenant tenant = BillTransXnyosCommon.getCtTenant(settleorg.getLong("id"));

        if(tenant == null){ return null; }
        //根据 id 或 seq和id 获取详情
        List<Map<String,Object>> apiDatas = getDataFromApi(listSelectedRow,coreBillType,tenant,false);
        // Only the first returned record is used; no data gives an empty map rather than null.
        Map<String,Object> returns = (apiDatas == null || apiDatas.size() == 0) ? new HashMap<>(1) : apiDatas.get(0) ;//无数据时返回空map

        //通过分录id，查询分录行号
        if(!"billentry".equalsIgnoreCase(entryEntity) && entryPKValue != null){
            List<Map<String,Object>> apiDatas_seq = getDataFromApi(listSelectedRow,coreBillType,tenant,true);
            if(apiDatas_seq != null && apiDatas_seq.size()>0 ){
                returns.put("seq",apiDatas_seq.get(0).get("seq"));
            }
        }
        log.info("XnyosClaimHandleEditUtils.getDyObj getDyObj:{}.", SerializationUtils.toJsonString(returns));
        return returns;
    }

    /**
     *
     * @param listSelectedRow
     * @param coreBillType
     * @param tenant
     * @param isQuerySeq  是否查询分录行号
     * @return 接口返回的data列表，无返回时为null
     */
    private static List<Map<String,Object>> getDataFromApi(ListSelectedRow listSelectedRow, String coreBillType, CtsyTenant tenant, boolean isQuerySeq){
        log.info("XnyosClaimHandleEditUtils.getDataFromApi.begin.");

        if(tenant == null) {return null;}

        Object pkValue = listSelectedRow.getPrimaryKeyValue();
        String entryEntityKey = listSelectedRow.getEntryEntityKey();
        Object entryPKValue = listSelectedRow.getEntryPrimaryKeyValue();

        // Example: with entry key "billentry", isQuerySeq is forced false and the entry id is
        // kept. With key "subentry" and isQuerySeq false, the entry id is dropped and entrytype is
        // "billentry". With isQuerySeq true, entryid is sent with entrytype "subentry".
        if("billentry".equalsIgnoreCase(entryEntityKey)){isQuerySeq = false;}
        if(! ("billentry".equalsIgnoreCase(entryEntityKey) || isQuerySeq)){entryPKValue = null;}

        //获取远程调用api的参数
        String id = pkValue == null? null:pkValue.toString();//主表 id
        String entryid = entryPKValue == null ? null : entryPKValue.toString(); //分录id
        // A null entry key falls back to "billentry".
        String entrytype = isQuerySeq ? (entryEntityKey == null ? "billentry" : entryEntityKey) : "billentry" ;//分录实体

        Map<String,Object> param = new HashMap<>(16);
        param.put("id",id);
        param.put("entryid",entryid);
        param.put("entrytype",entrytype);

        Map<String,Object> params = new HashMap<>(16);
        // The remote API receives a single-element list under "param".
        params.put("param", Collections.singletonList(param));

        //使用的哪个API接口
        String apiUrl = getApiUrl(coreBillType);

        //远程调用API得到返回值
        Map<String,Object>datas = BillTransXnyosCommon.invokeApiXnyos(tenant,apiUrl,params);
        // The "data" element of the response is cast unchecked to a list of maps; a null response
        // gives null.
        return datas == null ? null : (List<Map<String,Object>>)datas.get("data");
    }

    /**
     * 功能描述：返回查询详细信息的api接口地址
     * @param coreBillType
     * @return
     */
    private static String getApiUrl(String coreBillType) {
        String apiUrl_getbilldetailinfo;
        // A null bill type makes this switch throw NullPointerException; any type other than the
        // two listed gives a null URL.
        switch (coreBillType) {
            case "sm_salorder":
                apiUrl_getbilldetailinfo = "/v2/sm/getSalOrderEntrys";
                break;
            case "conm_salcontract":
                apiUrl_getbilldetailinfo = "/v2/conm/getSalContractEntrys";
                break;
            default:
                return null;
        }
        return apiUrl_getbilldetailinfo;
    }

    /**
     * isMultiSel and orgId only affect the remote path; the remote path returns null when no
     * tenant is found for orgId.
     */
    public static ListShowParameter  createListShowParam(AbstractFormPlugin plugin, boolean isMultiTenant,String corebilltype, Long orgId, boolean isMultiSel) {
        if(isMultiTenant  && CasShowBillUtil.needMulti(corebilltype)) {
            log.info("createListShowParam_xnyos: {}",corebilltype);
            return new XnyosF7SelectBills().createListShowParam(plugin,orgId,corebilltype,isMultiSel);
        }else {
            log.info("createListShowParam: {}",corebilltype);
            return ShowFormHelper.createShowListForm(corebilltype, true, 2);
        }
    }


    public static CloseCallBack createCloseCallBack(AbstractFormPlugin plugin,String corebilltype,boolean isMultiTenant, ListShowParameter param, String fieldName) {
        if(isMultiTenant &&  CasShowBillUtil.needMulti(corebilltype)) {
            CloseCallBack closedObj = new XnyosF7SelectBills().createCloseCallBack(plugin,param);
            log.info("createCloseCallBack_xnyos_no: {}",corebilltype);
            // The remote helper returns null for a parameter that is not a CtsyListShowParameter,
            // so a plain callback named after the field is used instead.
            return closedObj == null ? new CloseCallBack(plugin,fieldName) : closedObj;
        }else {
            log.info("createCloseCallBack: {}",corebilltype);
            return new CloseCallBack(plugin, fieldName);
        }
    }

    public static void setIFiltersByMuiltyERP(ListFilterParameter lfp, IDataModel iDataModel) {
        log.info("开始进行二开扩展字段对外服务业务埋点 - kd.sdk.fi.cas.extpoint.claimbill.IClaimbillMuiltErpSelectCoreBill.setIFiltersByMuiltyERP");
        // The proxy resolves extension plugins registered under this name for the interface.
        PluginProxy<IClaimbillMuiltErpSelectCoreBill> pluginProxy = PluginProxy.create(IClaimbillMuiltErpSelectCoreBill.class,
                "multierp.select.coreinfo.byreclaim.query");
        // callReplace runs the lambda on the resolved plugin; the lambda returns null because no
        // result is needed.
        pluginProxy.callReplace(proxy-> {
            proxy.setIFilters(lfp,iDataModel);
            // Logs the filters on lfp after the plugin has set them.
            log.info("setIFiltersByMuiltyERP:{}.", lfp.getQFilters().toString());
            return null;
        });
    }

    public static void setCoreIfoByMuiltyERP(ListSelectedRow listSelectedRow, DynamicObject rowData,String coreBillType) {
        log.info("开始进行二开扩展字段对外服务业务埋点 - kd.sdk.fi.cas.extpoint.claimbill.IClaimbillMuiltErpSelectCoreBill.setCoreIfoByMuiltyERP");
        PluginProxy<IClaimbillMuiltErpSelectCoreBill> pluginProxy = PluginProxy.create(IClaimbillMuiltErpSelectCoreBill.class,
                "multierp.select.coreinfo.byreclaim.set");
        pluginProxy.callReplace(proxy-> {
            proxy.setCoreIfoByMuiltyERP(listSelectedRow,rowData,coreBillType);
            return null;
        });
    }

}
