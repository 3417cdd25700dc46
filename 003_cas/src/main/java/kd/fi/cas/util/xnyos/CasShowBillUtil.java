/*
 * Opens the core bill that an entry row of the current form points to. claimEditShowCoreBill reads
 * the row's core bill type and its settlement org. When BillTransXnyosCommon reports that org as
 * multi-tenant and needMulti accepts the type, the row is handed to
 * BillTransXnyosCommon.showPCXnyos. Otherwise openCoreBillNo finds the bill by its number and
 * opens it read-only in a new main tab. needMulti checks a fixed form set first and falls back to
 * a database lookup of a config record.
 */
package kd.fi.cas.util.xnyos;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.xnyos.BillTransXnyosCommon;

public class CasShowBillUtil {

    public static final String URL_QUERY_ORD="/v2/sm/getSalOrderEntrys";
    public static final String URL_QUERY_CONM="/v2/conm/getSalContractEntrys";
    public static final String CACH_CALLBACK = "cach_callback";
    public static final String CACH_CALLBACK_BATCHCOREBILL = "batchcorebill";
    /**
     * Compared against the lowercased form id, so entries must be written in lowercase to match.
     */
    public static final Set<String> NEEDGROUPFORMS = Sets.newHashSet("sm_salorder", "conm_salcontract");
    public static final String ALL_GROUP_FOR_MS = "multierp.select.coreinfo.byreclaim";

    /**
     * Queries one enabled cas_extend_config row whose number is ALL_GROUP_FOR_MS and parses its
     * configvalue as a JSON string array. It returns false when no row exists. The form id is
     * lowercased but list entries are not, so configvalue ["ar_finarbill"] matches "AR_FinArBill"
     * while ["AR_FinArBill"] matches nothing.
     */
    public static boolean needMultiByConfig(String formId) {
        QFilter payWriteNumber = new QFilter("number", "=", ALL_GROUP_FOR_MS);
        QFilter enable = new QFilter("enable", "=", "1");
        DynamicObject payWriteConfig = QueryServiceHelper.queryOne("cas_extend_config", "configvalue",
                new QFilter[] { payWriteNumber, enable });
        List<String> coreinfoList = null;
        if (null != payWriteConfig) {
            String configvalue = payWriteConfig.getString("configvalue");
            coreinfoList = JSON.parseArray(configvalue, String.class);
        }
        return null != coreinfoList && coreinfoList.contains(formId.toLowerCase(Locale.getDefault()));
    }

    /**
     * 是否需要弹出多租户查询页面
     * @param formId 表单标识
     * @return 是否需要
     */
    public static boolean needMulti(String formId) {
        // The fixed set is checked first, so the config query runs only for forms outside it; a
        // null formId throws before either check.
        return NEEDGROUPFORMS.contains(formId.toLowerCase(Locale.getDefault())) || needMultiByConfig(formId);
    }
    /**
     * Same as the four-argument form with isSSO false.
     */
    public static void claimEditShowCoreBill(IFormView view, IDataModel model, int rowIndex){
        claimEditShowCoreBill(view, model, rowIndex, false);
    }

    /**
     * Always reads the row from entryentity and takes e_settleorg by the same row index. A row
     * with no settlement org skips the tenant check and opens locally.
     */
    public static void claimEditShowCoreBill(IFormView view, IDataModel model, int rowIndex, boolean isSSO){
        DynamicObject entryRowEntity = model.getEntryRowEntity("entryentity", rowIndex);
        String coreBillType = entryRowEntity.getString("e_corebilltype");
        DynamicObject settleorg = (DynamicObject)model.getValue("e_settleorg", rowIndex);
        Long orgId = settleorg == null ? null : settleorg.getLong("id");
        boolean isMultiTenant = settleorg == null ? false : BillTransXnyosCommon.isMultiTenant(orgId);
        if(isMultiTenant && CasShowBillUtil.needMulti(coreBillType)){
            Long coreBillId = entryRowEntity.getLong("e_corebillid");
            // Passes the org id, core type and core bill id, with bos_list as the target form and
            // false as the fixed flag.
            BillTransXnyosCommon.showPCXnyos(view, orgId, coreBillType, "bos_list", coreBillId, false, isSSO);
        }else{
            openCoreBillNo(view, rowIndex);
        }
    }

    /**
     * Receipt bills keep their rows in entry; every other form uses entryentity. It returns
     * without notice when the core type has no billno property, and shows a tip when no bill
     * carries that number.
     */
    public static void openCoreBillNo(IFormView iFormView,int rowIndex) {
        String entityId = iFormView.getEntityId();
        String entryName = "entryentity";
        if ("cas_recbill".equals(entityId)) {
            entryName = "entry";
        }
        String propertyName="billno";
        // 获取分录行的核心单据信息
        DynamicObject entryRowEntity = iFormView.getModel().getEntryRowEntity(entryName, rowIndex);
        String corebilltype = entryRowEntity.getString("e_corebilltype");
        if (EntityMetadataCache.getDataEntityType(corebilltype).getProperty(propertyName) == null) {
            return;
        }
        String corebillno = entryRowEntity.getString("e_corebillno");

        QFilter billno = new QFilter(propertyName, "=", corebillno);
        // Loads only ids; if several bills share the number, the first loaded one is opened.
        DynamicObject[] ids = BusinessDataServiceHelper.load(corebilltype, "id", new QFilter[] { billno });
        if (ids.length < 1){
            iFormView.showTipNotification(ResManager.loadKDString(
                    "此核心单据号对应单据已被删除，请检查", "RecClaimHelper_0", "fi-cas-common", new Object[0]));
            return;
        }

        // 设置打开核心单据页面参数
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(corebilltype);
        showParameter.setPkId(ids[0].getPkValue());
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // VIEW status opens the bill read-only in the new tab.
        showParameter.setStatus(OperationStatus.VIEW);
        iFormView.showForm(showParameter);
    }


}
