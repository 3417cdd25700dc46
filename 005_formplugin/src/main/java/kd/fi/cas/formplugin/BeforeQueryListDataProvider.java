/*
 * Base class for list data providers that run their own query before the standard paging. On each
 * getData call, beforeGetData checks a per-page entry in the app cache. When that entry is missing
 * or starts with "onlyonepage_", it runs before, then the subclass's doProcess, then after. The
 * default before() finds the filter on the date property, stores it in dateFilter and the
 * begin/end dates, and removes it from the list filters so the base query is not limited by it.
 * Helpers turn a list filter into id lists from the org, currency, bank account and period tables.
 * They can also take out the filters on subclass-named dynamic fields and put them back later.
 */
package kd.fi.cas.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.list.query.PageRowCacheUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.QFilterHelper;
import kd.fi.cas.helper.TmcAppCache;
import kd.fi.cas.util.DateUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * <p>一个通用的查询基类，其他查询继承它
 * <p>1.提取一些通用方法</p>
 */

public abstract class BeforeQueryListDataProvider extends ListDataProvider {

    private static final Log logger = LogFactory.getLog(BeforeQueryListDataProvider.class);
    /**
     * Shared cache, looked up by the page id from PageRowCacheUtils to decide whether the query
     * preparation runs again.
     */
    protected IAppCache iAppCache = TmcAppCache.get("cas", "listquery", "query");
    protected String pageId;
    /**
     * 日期过滤器，因为涉及到要先处理日期，才能分别涉及2个日期过滤器。
     */
    protected QFilter dateFilter = null;

    /**
     * Set only from a ">=" date filter; the end date is set from any other comparison.
     */
    protected Date dateFilterBegin;

    protected Date dateFilterEnd;

    private List<QFilter> filterList;

    /**
     * Stays empty unless a subclass calls setClazzName, so the BankVCCheckList branch runs only
     * for that subclass.
     */
    private String clazzName = "";

    /**
     * Holds the filters removed by deleteQFilters until backFilters adds them back.
     */
    private List<QFilter> deletedFilters = new ArrayList<>(8);

    public List<QFilter> getFilterList(){
        // Lazily takes the provider's current filters on first call and keeps that list
        // afterwards, unless setFilterList replaces it.
        if(filterList == null){
            filterList = getQFilters();
        }
        return filterList;
    }

    public void setFilterList(List<QFilter> filterList){
        this.filterList=filterList;
    }



    @Override
    @SdkDeprecated
    public DynamicObjectCollection getData(int start, int limit) {
        beforeGetData();
        return super.getData(start, limit);
    }

    protected void beforeGetData(){
        pageId = PageRowCacheUtils.getPageId();
        String cacheId = iAppCache.get(pageId,String.class);
        // Runs preparation when there is no cached entry for this page, or when the entry is
        // marked "onlyonepage_".
        if(!StringUtils.isNotEmpty(cacheId) || cacheId.startsWith("onlyonepage_")){
            this.prepareShowData();
        }
        if("BankVCCheckList".equals(clazzName)){
            QFilterHelper.removeFilter(getQFilters(), Collections.singleton(getDatePropertyName()));
        }
    }

    /**
     * 准备显示数据
     */
    private void prepareShowData(){
        this.before();
        this.doProcess();
        this.after();
    }

    /**
     * 查数据之前，重写此方法，parseDateBeginAndEnd
     */
    protected void before(){

        List<QFilter> filter = this.getFilterList();
        int dateIndex = -1;
        String dateProp = getDatePropertyName();
        //查找日期过滤器
        if(filter != null && !filter.isEmpty()){
            // A filter's own condition is examined only when it has nests: its parent is put at
            // the front of the nested filters. A filter with no nests adds nothing to
            // singleFilterList.
            for (int i=0;i<filter.size();i++) {
                QFilter qFilter = filter.get(i);
                if(qFilter != null){

                    List<QFilter.QFilterNest> qFilterNestList =qFilter.getNests(true);
                    List<QFilter> singleFilterList = new LinkedList<>();
                    for(QFilter.QFilterNest qFilterNest: qFilterNestList){
                        singleFilterList.add(qFilterNest.getFilter());
                    }
                    if(!qFilterNestList.isEmpty()) {
                        singleFilterList.add(0, qFilterNestList.get(0).getParent());
                    }
                    for (QFilter singleFilter : singleFilterList) {
                        String property = singleFilter.getProperty();
                        // Each match is parsed in turn, so a ">=" filter and a "<" filter on the
                        // same date both end up in dateFilterBegin and dateFilterEnd. dateFilter
                        // keeps the last match.
                        if (dateProp.equals(property)) {
                            this.dateFilter = singleFilter.copy();
                            parseDateBeginAndEnd();
                            dateIndex = i;
                        }
                    }
                }
            }
        }
        //查找到了，就要删除。否则，会多查出很多数据。
        if(dateIndex >= 0) {
            // Removed from both lists, because getFilterList may be a separate list that was set,
            // not the one from getQFilters.
            QFilterHelper.removeFilter(filter, Collections.singleton(dateProp));
            QFilterHelper.removeFilter(this.getQFilters(), Collections.singleton(dateProp));
        }
    }

    /**
     * 查数据，重写此方法
     * 如果只是只需要修改QueryParam,直接带查询条件查就可以了
     * 如果要复杂过滤，先查出符合条件ids，再根据ds.select(ids),或ds.selectPagination()
     */
    public abstract void doProcess();

    /**
     * 查数据之后，重写此方法
     */
    protected void after(){

    }
    protected  String getDatePropertyName(){
        return "bizdate";
    }

    @SdkDeprecated
    protected List<Long> getOrgIds(QFilter filter){
        List<Long> orgIds = new ArrayList<Long>(10);
        if(filter != null) {
            processFilterProp(filter);
            DynamicObjectCollection rows = QueryServiceHelper.query("bos_org", "id", new QFilter[]{filter});
            if(rows.size() > 0){
                orgIds.addAll(OrgHelper.getIdList(rows));
            }
        }
        return orgIds;
    }

    protected List<Long> getCurrencyIds(QFilter filter){
        List<Long> currencyIds = new ArrayList<Long>(10);
        if(filter != null) {
            processFilterProp(filter);
            DynamicObjectCollection rows = QueryServiceHelper.query("bd_currency", "id", new QFilter[]{filter});
            if(rows.size() > 0){
                currencyIds.addAll(OrgHelper.getIdList(rows));
            }
        }
        return currencyIds;
    }

    protected List<Long> getAcctIds(QFilter filter){
        List<Long> acctIds = new ArrayList<Long>(10);
        if(filter != null) {
            processFilterProp(filter);
            DynamicObjectCollection rows = QueryServiceHelper.query("bd_accountbanks", "id", new QFilter[]{filter});
            if(rows.size() > 0){
                acctIds.addAll(OrgHelper.getIdList(rows));
            }
        }
        return acctIds;
    }

    protected List<Long> getPeriodIds(QFilter filter){
        List<Long> periodIds = new ArrayList<Long>(10);
        if(filter != null) {
            processFilterProp(filter);
            DynamicObjectCollection rows = QueryServiceHelper.query("bd_period", "id", new QFilter[]{filter});
            if(rows.size() > 0){
                periodIds.addAll(OrgHelper.getIdList(rows));
            }
        }
        return periodIds;
    }

    /**
     * Maps a list field path to a field of the referenced table. "org.name" becomes "name" and
     * "a.b.c" becomes "b.c", while a plain "org" becomes "id". Nested filters are rewritten the
     * same way, recursively.
     */
    private void processFilterProp(QFilter filter){
        String property = filter.getProperty();
        String[] parts = property.split("\\.");
        if(parts.length == 1){
            filter.setProperty("id");
        }else{
            int dotIndex = property.indexOf(".");
            String subProperty = property.substring(dotIndex + 1);
            filter.setProperty(subProperty);
        }

        List<QFilter.QFilterNest> filterNest = filter.getNests(true);
        Iterator<QFilter.QFilterNest> iterator = filterNest.iterator();
        while(iterator.hasNext()) {
            QFilter filterInner  = iterator.next().getFilter();
            processFilterProp(filterInner);
        }

    }

    /**
     * 获取查询的起始日期和结束日期
     */
    private void parseDateBeginAndEnd() {
        // A missing or "EMPTY" date value is allowed, except on the "cas_bankvccheck" entity,
        // where a date filter is required.
        if(dateFilter == null || null == dateFilter.getValue() || "EMPTY".equalsIgnoreCase(dateFilter.getValue().toString())){
            if(null != this.getEntityType() && "cas_bankvccheck".equalsIgnoreCase(this.getEntityType().getName())) {
                throw new KDBizException(ResManager.loadKDString("请选择过滤日期！","BeforeQueryListDataProvider_0", "fi-cas-formplugin", new Object[0]));
            }
        }else{
            if (">=".equals(dateFilter.getCP())) {
                dateFilterBegin = (Date)dateFilter.getValue();
            } else{
                // The end is moved back one second, so a bound at midnight becomes 23:59:59 of the
                // day before and the range stops within the previous day.
                dateFilterEnd = DateUtils.getNextSeconds((Date)dateFilter.getValue(), -1);
            }
        }
    }
    protected void setClazzName(String clazzName){
        this.clazzName = clazzName;
    }

    protected String[] getDynamicFields(){
        return new String[]{};
    }

    /**
     * True when any top-level filter's property exactly equals one of the subclass's dynamic
     * fields. Nested filters are not checked.
     */
    protected boolean isDynamicFilter(){
        // 如果没有dynamicFields 过滤字段，或者没有设置QFilter返回false
        List<QFilter> qFilters = this.getQFilters();
        if(qFilters.size() == 0){
            return  false;
        }
        String[] fields = this.getDynamicFields();
        if(fields.length == 0){
            return false;
        }
        for (String field : fields) {
            List<QFilter> filters = qFilters.stream().filter(o -> o.getProperty().equals(field)).collect(Collectors.toList());
            if(filters.size() > 0){
                return true;
            }
        }
        return false;
    }

    protected void deleteQFilters(){
        List<QFilter> qFilters = this.getQFilters();
        if(qFilters.size() == 0){
            return;
        }
        String[] fields = this.getDynamicFields();
        if(fields.length == 0){
            return;
        }
        for (String field : fields) {
            // Matching filters are first saved into deletedFilters, then removed from the live
            // filter list, so backFilters can restore them after the custom query.
            List<QFilter> filters = qFilters.stream().filter(o -> o.getProperty().equals(field)).collect(Collectors.toList());
            if(filters.size() > 0){
                deletedFilters.addAll(filters);
                qFilters.removeIf(o -> o.getProperty().equals(field));
            }
        }
        logger.info("Before query deleteQFilters:{}", this.getQFilters());
    }

    protected void backFilters(){
        if(deletedFilters.size() == 0){
            return;
        }
        // Appends every saved filter to the end of the current filter list; deletedFilters itself
        // is left as it is.
        this.getQFilters().addAll(deletedFilters);
        logger.info("Before query backFilters:{}", this.getQFilters());
    }

}
