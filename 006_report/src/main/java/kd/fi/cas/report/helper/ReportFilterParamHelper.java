/*
 * Turns the report's filter parameters into organization ids and ORM filters. getFilterOrgIds
 * reads the filter_company value, initOrgFilter wraps those ids in an org.id in-condition, and
 * initCasReportFilter adds an upper bound on bookdate taken from filter_date.
 */
package kd.fi.cas.report.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 资金日报表和汇总表过滤条件参数公共帮助类
 */
public class ReportFilterParamHelper {

    @SdkDeprecated
    public static QFilter initOrgFilter(Map<String, Object> paramMap) {

        List<Long> comIist = getFilterOrgIds(paramMap);
        QFilter ofilter = null;
        // With no ids the method returns null rather than an in-condition over an empty list.
        if (comIist.size() > 0) {
            ofilter = new QFilter("org.id", "in", comIist);
        }
        return ofilter;
    }

    @SdkDeprecated
    public static QFilter[] initCasReportFilter(Map<String, Object> paramMap) {

        QFilter filter = initOrgFilter(paramMap);
        Date bookdate = (Date) paramMap.get("filter_date");

        // The bookdate bound is only added when an org condition exists; with no org ids the
        // returned array holds a single null element.
        if (filter != null) {
            filter = filter.and("bookdate", "<=", bookdate);
        }
        return new QFilter[]{filter};
    }

    //多组织共享，把要查询的组织id取出
    public static List<Long> getFilterOrgIds(Map<String, Object> paramMap) {
        //返回的组织id
        List<Long> returns = new ArrayList<>(16);
        Object companys = paramMap.get("filter_company");

        // Null or an empty string gives an empty list. A DynamicObjectCollection adds each row's
        // id. Any other value is cast to a List of ids and copied in as it stands.
        if (companys != null && !"".equals(companys)) {
            if (companys instanceof DynamicObjectCollection) {
                //不多组织时
                if (companys != null) {
                    DynamicObjectCollection companyCols = (DynamicObjectCollection) companys;
                    for (DynamicObject company : companyCols) {
                        returns.add(company.getLong("id"));
                    }
                }
            } else {
                //多组织时
                List<Long> orgIds = (List<Long>) paramMap.get("filter_company");
                returns.addAll(orgIds);
            }
        }
        return returns;
    }
}
