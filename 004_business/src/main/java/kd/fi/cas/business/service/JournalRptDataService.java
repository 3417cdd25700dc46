/*
 * Produces print files for a journal report without a user on screen. It builds a report view in
 * code, fills its filter model from a parameter map, and submits an asynchronous query over the
 * accounts that filter selects. It then prints the resulting page with the default template and
 * collects the attachment file paths. getJournalRptDataFileUrl drives this: simulateReportSearch
 * creates the view and returns its page id only when the report list has rows. setQFilter and
 * setMulBaseDataProp fill the filter fields, and buildNodeIdStr with getAcctPlainColl turns the
 * filter into the account string the query is submitted with. The page id links the cached query
 * parameter, the report list model and the print call.
 */
package kd.fi.cas.business.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.print.PrintJob;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.print.service.BosPrintServiceHelper;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.servicehelper.PrintServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.TmcAppCache;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

public class JournalRptDataService {
    protected static final String REPORT_LIST_AP = "reportlistap";
    private static Log logger = LogFactory.getLog(JournalRptDataService.class);
    /**
     * Holds the query parameter of each simulated report page, keyed by that page's id.
     */
    private final IReportCache reportCache = ReportCacheManager.getInstance().getCache();
    public static IAppCache iAppCache = TmcAppCache.get("cas", "printall", "printnotecache");

    /**
     * Returns attachment file paths, or an empty set when params are null or empty or the
     * simulated search yields no rows. Throws KDBizException when "templateId" is empty. The
     * template row's "type" picks the print engine: "A" goes through PrintServiceHelper and "B"
     * through BosPrintServiceHelper. Any other type, or no template row, also gives an empty set.
     */
    public Set<String> getJournalRptDataFileUrl(Map<String, Object> params) {
        if (params == null || params.isEmpty()) {
            return new HashSet(2);
        }
        String formId = (String)params.get("formid");
        String printLang = (String)params.get("printlang");
        logger.info("JournalRptDataService params:{}", params);
        // The search runs before the template check, so a missing template is only reported when
        // the report actually has rows.
        String rptPageId = simulateReportSearch(formId, params);
        Object defaultTemplateId = params.get("templateId");
        if (StringUtils.isEmpty(rptPageId)) {
            String billName = EntityMetadataCache.getDataEntityType(formId).getDisplayName().toString();
            logger.error(String.format("%s上传失败,打印报表失败", billName));
            return new HashSet(1);
        } else {
            if (EmptyUtil.isEmpty(defaultTemplateId)) {
                String billName = EntityMetadataCache.getDataEntityType(formId).getDisplayName().toString();
                logger.error(String.format("%s上传失败,打印报表失败，未设置默认打印模板。", billName));
                throw new KDBizException(String.format(ResManager.loadKDString("%s上传失败，打印报表失败。未设置默认打印模板。",
                        "ArchiveRptByDowJonesLogicUnit_2", "fi-cas-business", new Object[0]), billName));
            }
            Set<String> urlSet = new HashSet(2);
            // Reads the template's type from bos_manageprinttpl by printtplid; the queried row's
            // id is not used further.
            QFilter qFilter = new QFilter("printtplid", "=", defaultTemplateId);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_manageprinttpl", "id,type",
                    qFilter.toArray());
            if (dynamicObject != null) {
                String type = dynamicObject.getString("type");
                if ("A".equals(type)) {
                    Map<String, Object> extParam = new HashMap(2);
                    extParam.put("pageIDForPrint", rptPageId);
                    extParam.put("printAll", true);
                    extParam.put("isBizOp", true);
                    List<PrintJob> jobs = new ArrayList();
                    PrintJob job = new PrintJob(rptPageId, formId);
                    job.setTemplateId(defaultTemplateId);
                    job.setDataProvider(null);
                    jobs.add(job);
                    // The returned task id is used at once to fetch the task result, whose
                    // attachments supply the file paths.
                    String taskId = PrintServiceHelper.execPrint("", "report", jobs, extParam);
                    PrtTaskResult prtResult = PrtTaskResultServiceHelper.getPrtResult(taskId);
                    for (PrtTaskResult.Attach attachDetail : prtResult.getAttach()) {
                        urlSet.add(attachDetail.getFilePath());
                    }
                } else if ("B".equals(type)) {
                    PrintWork work = new PrintWork();
                    work.setPageId(rptPageId);
                    work.setPrintLang(printLang);
                    work.setExpType("1");
                    PrintTask task = new PrintTask();
                    task.setFormId(formId);
                    task.setPageId(rptPageId);
                    task.setPrintType("report");
                    // This path casts the template id to String, so a non-String "templateId"
                    // fails here with ClassCastException. Type "A" passes the value as Object.
                    task.setTplId((String) defaultTemplateId);
                    Map<String, Object> extParam = new HashMap(2);
                    extParam.put("pageIDForPrint", rptPageId);
                    extParam.put("printAll", true);
                    work.setExtParam(extParam);
                    work.add(task);
                    // Runs one work holding one task for the same page id, and every attachment
                    // detail's file path is added to the set.
                    PrtAttach prtAttach = BosPrintServiceHelper.execPrint(work);
                    List<PrtAttach.AttachDetail> attachDetails = prtAttach.getAttachDetail();
                    for (PrtAttach.AttachDetail attachDetail : attachDetails) {
                        urlSet.add(attachDetail.getFilePath());
                    }
                }
            }

            logger.info("urlSet:{}。", urlSet);
            return urlSet;
        }
    }

    /**
     * Builds a ReportShowParameter and takes its page id and JSON form while still in the init
     * phase, between beginInit and endInit. The JSON is stored in a new PageCache under the
     * FormShowParameter simple class name, and that cache is attached as the view's IPageCache
     * before initialize. Returns "" for null or empty params, or when the list model is empty or
     * has no rows; otherwise returns the page id.
     */
    private String simulateReportSearch(String formId, Map<String, Object> params) {
        if (params != null && !params.isEmpty()) {
            FormConfig config = FormMetadataCache.getFormConfig(formId);
            ReportView view = null;
            String pageId = null;
            ReportShowParameter report = new ReportShowParameter();
            report.beginInit();
            report.setFormId(formId);
            report.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            report.setFormConfig(config);
            report.setCustomParam("bos_reportConcurrencyQueryLimit", "false");
            report.setCustomParam("bos_reportConcurrencyExportLimit", "false");
            pageId = report.getPageId();
            String reportJson = FormShowParameter.toJsonString(report);
            report.endInit();
            view = (ReportView) report.createView();
            PageCache page = new PageCache(pageId);
            view.addService(IPageCache.class, page);
            page.put(FormShowParameter.class.getSimpleName(), reportJson);
            view.initialize(report);
            IDataModel model = view.getModel();
            // createNewData gives the filter model its default values first, so only keys present
            // in params are overridden afterwards.
            model.createNewData();
            this.setQFilter(model, params);
            ReportFilter filter = (ReportFilter) view.getControl("reportfilterap");
            ReportQueryParam reportQueryParam = filter.getReportQueryParam();
            // This cached parameter comes from the filter control; getExportAllReportModel later
            // stores the report list's parameter under the same page id, replacing it.
            this.reportCache.setReportQueryParam(pageId, reportQueryParam);
            ReportListModel listModel = this.getExportAllReportModel(view, view.getReportList(), pageId);
            // A blank account string makes getExportAllReportModel return a new empty
            // ReportListModel, which lands in this branch.
            if (EmptyUtil.isEmpty(listModel) || listModel.getRowCount() < 1) {
                logger.error("simulateReport参数formId：{},params：{},返回值pageid：{}", new Object[]{formId, params, pageId});
                return "";
            } else {
                logger.info("simulateReport参数formId：{},params：{},返回值pageid：{}", new Object[]{formId, params, pageId});
                return pageId;
            }
        } else {
            return "";
        }
    }

    /**
     * Sets "org" first and skips it in the loop. Expects params to carry "org" as a List of ids,
     * because setMulBaseDataProp calls toArray on that list. Other keys are applied only when the
     * data entity has a property of that name. Multi-base-data properties need a List of primary
     * keys; all other values go straight to setValue.
     */
    private void setQFilter(IDataModel model, Map<String, Object> params) {
        if (params != null) {
            Map<String, IDataEntityProperty> allFields = model.getDataEntityType().getAllFields();
            List<Object> orgIds = (List) params.get("org");
            setMulBaseDataProp(model, "org", orgIds);

            for (Map.Entry<String, Object> entry : params.entrySet()) {
                String propertyKey = entry.getKey();
                if (model.getDataEntity().containsProperty(propertyKey)) {
                    IDataEntityProperty property = allFields.get(propertyKey);
                    if ("org".equals(propertyKey)) {
                        continue;
                    }

                    if (!(property instanceof MulBasedataProp)) {
                        model.setValue(entry.getKey(), entry.getValue());
                        continue;
                    }

                    String key = entry.getKey();
                    List<Object> pkIds = new ArrayList(2);
                    // The empty list made above is replaced by the parameter value, which must
                    // itself be a List.
                    pkIds = (List) entry.getValue();
                    setMulBaseDataProp(model, key, pkIds);
                }
            }

        }
    }

    /**
     * Clears the collection, then loads base data by key: "currency" from bd_currency, "org" and
     * "openorg" from bos_org, "accountbank" from bd_accountbanks, "accountcash" from
     * cas_accountcash. For any other key the map stays empty, so the collection is left cleared
     * and setValue is skipped. Example: key "currency" with ids [1, 2] gives two rows once both
     * are found.
     */
    private void setMulBaseDataProp(IDataModel model, String key, List<Object> pkIds) {
        DynamicObjectCollection collection = (DynamicObjectCollection) model.getValue(key);
        collection.clear();
        Map<Object, DynamicObject> objs = new HashMap(2);
        if ("currency".equals(key)) {
            objs = BusinessDataReader.loadFromCache(pkIds.toArray(), EntityMetadataCache.getDataEntityType("bd_currency"));
        } else if (!"org".equals(key) && !"openorg".equals(key)) {
            if ("accountbank".equals(key)) {
                objs = BusinessDataReader.loadFromCache(pkIds.toArray(),
                        EntityMetadataCache.getDataEntityType("bd_accountbanks"));
            } else if ("accountcash".equals(key)) {
                objs = BusinessDataReader.loadFromCache(pkIds.toArray(),
                        EntityMetadataCache.getDataEntityType("cas_accountcash"));
            }
        } else {
            objs = BusinessDataReader.loadFromCache(pkIds.toArray(), EntityMetadataCache.getDataEntityType("bos_org"));
        }

        if (!objs.isEmpty()) {
            DynamicCollectionProperty orgProperty = (DynamicCollectionProperty) model.getProperty(key);

            for (DynamicObject obj : objs.values()) {
                // Each row uses the collection's item type and carries both the loaded object and
                // its primary key, in fbasedataId and fbasedataId_id.
                DynamicObject newObj = new DynamicObject(orgProperty.getDynamicCollectionItemPropertyType());
                newObj.set("fbasedataId", obj);
                newObj.set("fbasedataId_id", obj.getPkValue());
                collection.add(newObj);
            }

            model.setValue(key, collection);
        }
    }

    /**
     * The account string is built from the query parameter of the passed report list. The query is
     * submitted on the "reportlistap" control's list, whose model is tagged with the page id and
     * returned.
     */
    private ReportListModel getExportAllReportModel(ReportView view, ReportList reportList, String pageId) {
        ReportQueryParam queryParam = reportList.getReportModel().getReportQueryParam();
        ReportList list = (ReportList) view.getControl("reportlistap");
        String acctIds = this.buildNodeIdStr(queryParam, view.getEntityId());
        if (StringUtils.isBlank(acctIds)) {
            return new ReportListModel();
        } else {
            this.reportCache.setReportQueryParam(pageId, queryParam);
            ReportListModel reportModel = (ReportListModel) list.getReportModel();
            reportModel.setPageId(pageId);
            list.setAsynQuery(true);
            logger.info("getExportAllReportModel acctIds : {}", acctIds);
            list.submitTask(queryParam, acctIds);
            return reportModel;
        }
    }

    // Each account as currencyId-acctId-orgId-acctName, entries ended by '%'
    public String buildNodeIdStr(ReportQueryParam queryParam, String formId) {
        // The org collection comes from "org", except on cas_bankjournalformrpt when queryorgtype
        // is not "org", where "openorg" is used.
        StringBuilder sb = new StringBuilder();
        FilterInfo filterInfo = queryParam.getFilter();
        DynamicObjectCollection orgColl = null;
        orgColl = filterInfo.getDynamicObjectCollection("org");
        String queryorgtype = filterInfo.getString("queryorgtype");
        if ("cas_bankjournalformrpt".equalsIgnoreCase(formId) && !StringUtils.equals("org", queryorgtype)) {
            orgColl = filterInfo.getDynamicObjectCollection("openorg");
        }

        DynamicObjectCollection currencyColl = filterInfo.getDynamicObjectCollection("currency");
        boolean isContainClosed = filterInfo.getBoolean("iscontainclosed");
        DynamicObjectCollection acctPlainColl = this.getAcctPlainColl(orgColl, isContainClosed,
                formId, queryorgtype, filterInfo);

        // With a currency collection present, only accounts whose currencyid matches one of its
        // ids are appended, so an empty non-null collection appends nothing. A null collection
        // keeps every account. Example: currencyid 1, id 100, orgid 10, acctname "Main" gives
        // "1-100-10-Main%".
        for (int j = 0; j < acctPlainColl.size(); ++j) {
            DynamicObject acct = acctPlainColl.get(j);
            if (currencyColl != null) {
                if (this.isContains(currencyColl, acct.getLong("currencyid"))) {
                    sb.append(acct.getString("currencyid")).append('-').append(acct.getString("id")).append('-')
                            .append(acct.getString("orgid")).append('-').append(acct.getString("acctname")).append('%');
                }
                continue;
            }
            sb.append(acct.getString("currencyid")).append('-').append(acct.getString("id")).append('-')
                    .append(acct.getString("orgid")).append('-').append(acct.getString("acctname")).append('%');
        }

        return sb.toString();
    }

    /**
     * When closed accounts are included, it keeps accounts with no closedate or a closedate on or
     * after the begin date. That date is the beginperiod's begindate when datetype is 1, and the
     * filter's begindate otherwise. When closed accounts are excluded, cash accounts drop
     * closestatus "1" and bank accounts drop acctstatus "closed".
     */
    public DynamicObjectCollection getAcctPlainColl(DynamicObjectCollection orgColl, boolean isContainClosed,
                                                    String formId, String queryOrgType, FilterInfo filterInfo) {
        List<QFilter> filters = new ArrayList();
        if (isContainClosed) {
            Date beginDate = null;
            int type = filterInfo.getInt("datetype");
            DynamicObject beginPeriodDo;
            if (type == 1) {
                beginPeriodDo = filterInfo.getDynamicObject("beginperiod");
                if (beginPeriodDo != null) {
                    beginDate = beginPeriodDo.getDate("begindate");
                }
            } else {
                beginDate = filterInfo.getDate("begindate");
            }

            QFilter qFilter = QFilter.of("(closedate = null or closedate >= ?)", new Object[]{DateUtils.getDataFormat(beginDate, true)});
            filters.add(qFilter);
        }

        String entity = "";
        String selectFields = "";
        // Cash journals query cas_accountcash limited to the org ids. Every other form queries
        // bd_accountbanks.
        if ("cas_cashjournalformrpt".equalsIgnoreCase(formId)) {
            if (!isContainClosed) {
                filters.add(new QFilter("closestatus", "!=", "1"));
            }

            entity = "cas_accountcash";
            selectFields = this.getCashSelectFields();
            filters.add(new QFilter("org", "in", OrgHelper.getIdList(orgColl)));
        } else {
            if (!isContainClosed) {
                filters.add(new QFilter("acctstatus", "!=", "closed"));
            }

            // In "org" mode the org-based account filter is added only when orgColl is non-null,
            // but the non-virtual-account filter is always added. In "openorg" mode accounts are
            // limited by openorg ids. Any other queryOrgType adds no org filter.
            if ("org".equals(queryOrgType)) {
                List<QFilter> listQ = new ArrayList(1);
                if (orgColl != null) {
                    listQ.add(AccountBankHelper.getAccountBankFilterByOrg(OrgHelper.getIdList(orgColl)));
                    filters.addAll(listQ);
                }

                filters.add(VisibleVirtualAcctHelper.notVirtualAcctQf());
            } else if ("openorg".equals(queryOrgType) && orgColl != null) {
                filters.add(new QFilter("openorg", "in", OrgHelper.getIdList(orgColl)));
            }

            entity = "bd_accountbanks";
            selectFields = this.getBankSelectFields();
        }

        return QueryServiceHelper.query(entity, selectFields, filters.toArray(new QFilter[0]));
    }

    /**
     * Aliases acctname, orgid and currencyid are the keys buildNodeIdStr reads; cash accounts take
     * orgid from org.
     */
    public String getCashSelectFields() {
        return "id,name as acctname,number as acctnumber,org.id as orgid,org.name as orgname,currency.fbasedataid.id as currencyid,currency.fbasedataid.name as currencyname";
    }

    /**
     * Bank accounts take orgid and orgname from company rather than org.
     */
    public String getBankSelectFields() {
        return "id,name as acctname,number as acctnumber,company.id as orgid,company.name as orgname,currency.fbasedataid.id as currencyid,currency.fbasedataid.name as currencyname";
    }

    /**
     * Linear scan comparing each element's "id" with the given id; stops at the first match and
     * returns false for an empty collection.
     */
    protected boolean isContains(DynamicObjectCollection coll, long id) {
        boolean flag = false;

        for (int i = 0; i < coll.size(); ++i) {
            DynamicObject object = coll.get(i);
            if (object.getLong("id") == id) {
                flag = true;
                break;
            }
        }

        return flag;
    }
}
