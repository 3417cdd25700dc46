/*
 * Lists vouchers whose cash or bank account lines are not fully recorded in bank journals and
 * rebuilds that list on demand. setFilter stores the booked-date bounds and org ids of the current
 * list filter in the page cache. The check button then reads those values: it deletes the list's
 * existing records and calls dealVoucer for each org, which reloads matching vouchers and saves a
 * record for each voucher that lacks enough journals. If setFilter has not stored bounds, check
 * covers all dates and every org that has matching vouchers. Clicking a bill number opens the
 * source voucher instead of the list record.
 */
package kd.fi.cas.formplugin.journal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.SimpleBeanFactory;
import kd.fi.cas.helper.VoucherBookHelper;
import kd.fi.cas.util.DateUtils;

public class VoucherNotBookListPlugin extends AbstractListPlugin {
    /**
     * Helper used to test for the main book type and to resolve an entry's cash or bank account.
     */
    private VoucherBookHelper voucherBookHelper = SimpleBeanFactory.getBean(VoucherBookHelper.class);
    private static final Log logger = LogFactory.getLog(VoucherNotBookListPlugin.class);

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        // The default open is cancelled; the gl_voucher bill named by the record's voucherid opens
        // read-only in a new tab.
        if ("billno".equals(fieldName)) {
            args.setCancel(true);
            BillList list = (BillList) this.getControl("billlistap");
            Object focusRowPkId = list.getFocusRowPkId();
            DynamicObject voucher = BusinessDataServiceHelper.loadSingle(focusRowPkId, "cas_glvouchernotbook", "id,voucherid");
            String id = voucher.getString("voucherid");
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setFormId("gl_voucher");
            showParameter.setPkId(id);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        Iterator<QFilter> iterator = qFilters.iterator();
        // Old values are removed first, so a filter without dates or orgs also clears the scope
        // used by the next check.
        getPageCache().remove("firstDate");
        getPageCache().remove("lastDate");
        getPageCache().remove("org");
        while(iterator.hasNext()){
            QFilter filter = iterator.next();
            // The filter's own value is the lower bound and its first nested filter holds the
            // upper bound. Both are stored as yyyyMMddHHmmss strings, which check applies as >=
            // and < respectively.
            if("bookeddate".equals(filter.getProperty())){
                Object firstFilter = filter.getValue();
                getPageCache().put("firstDate",DateUtils.formatString((Date) firstFilter,"yyyyMMddHHmmss"));
                List<QFilter.QFilterNest> nests =  filter.getNests(true);
                // Without a nested filter only the lower bound is stored.
                if(nests.size()==0){
                    continue;
                }
                Object lastFilter = nests.get(0).getFilter().getValue();
                getPageCache().put("lastDate",DateUtils.formatString((Date) lastFilter,"yyyyMMddHHmmss"));
            }
            if(filter.getProperty().startsWith("org")){
                Object org = filter.getValue();
                // A collection of ids is joined with commas, so [100, 200] becomes "100,200",
                // which check splits and parses back into Long values.
                if (org instanceof Collection) {
                    StringBuilder ids = new StringBuilder();
                    for (Object id : (Collection<?>) org) {
                        if (ids.length() > 0) {
                            ids.append(",");
                        }
                        ids.append(id);
                    }
                    getPageCache().put("org", ids.toString());
                } else {
                    getPageCache().put("org",String.valueOf(org));
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("check".equals(itemKey)) {
            try {
                this.check();
                // The list is refreshed so the rebuilt records show. A failure is logged and
                // rethrown, so neither the refresh nor the notice happens.
                this.getView().invokeOperation("refresh");
                this.getView().showSuccessNotification(ResManager.loadKDString("检查完成", "VoucherNotBookListPlugin_0", "fi-cas-formplugin", new Object[0]));
            } catch (Exception e) {
                logger.error(e);
                throw e;
            }
        }

    }

    public void check(){
        String firstDate = getPageCache().get("firstDate");
        String lastDate = getPageCache().get("lastDate");
        // Only vouchers whose ischeck value is "b" or "c" are considered, here and in dealVoucer.
        QFilter filter = new QFilter("ischeck","in",new String[]{"b","c"});
        if(CasHelper.isNotEmpty(firstDate)){
            filter.and(new QFilter("bookeddate",">=",DateUtils.stringToDate(firstDate,"yyyyMMddHHmmss")));
        }
        if(CasHelper.isNotEmpty(lastDate)){
            filter.and(new QFilter("bookeddate","<",DateUtils.stringToDate(lastDate,"yyyyMMddHHmmss")));
        }
        ListShowParameter showParam = (ListShowParameter)this.getView().getFormShowParameter();
        String billFormId = showParam.getBillFormId();
        String orgId = getPageCache().get("org");
        List<Long> orgIds = new ArrayList<>(10);
        if(CasHelper.isNotEmpty(orgId)){
            for (String id : orgId.split(",")) {
                orgIds.add(Long.parseLong(id.trim()));
            }
        }
        // Every record of this list's bill form with a non-null org is deleted before the rebuild,
        // whatever the date or org scope is.
        DeleteServiceHelper.delete(billFormId,new QFilter[] {QFilter.isNotNull("org")});
        // When the filter names organizations, only those organizations are rebuilt.
        if(!orgIds.isEmpty()){
            for (Long id : orgIds) {
                dealVoucer(id,billFormId);
            }
            return;
        }
        // Without an org filter, the distinct orgs of matching vouchers come from a groupBy on org
        // and each is rebuilt once.
        DataSet voucherDataSet = QueryServiceHelper.queryDataSet("voucherNotBook", "gl_voucher", "org", new QFilter[]{filter}, null).groupBy(new String[]{"org"}).finish();
        Iterator<Row> iterators = voucherDataSet.iterator();
        Set<Long> orgs = new HashSet(10);
        while(iterators.hasNext()){
            Row row = iterators.next();
            orgs.add(row.getLong("org"));
        }
        for (Long org : orgs) {
            dealVoucer(org,billFormId);
        }


    }

    /**
     * Creates and saves not-booked records for one org's matching vouchers, using the date bounds
     * in the page cache.
     */
    public void dealVoucer(Long orgId,String billFormId){
        List<DynamicObject> voucherNotBookList = new ArrayList(16);
        String firstDate = getPageCache().get("firstDate");
        String lastDate = getPageCache().get("lastDate");
        QFilter filter = new QFilter("org","=",orgId).and(new QFilter("ischeck","in",new String[]{"b","c"}));
        if(CasHelper.isNotEmpty(firstDate)){
            filter.and(new QFilter("bookeddate",">=",DateUtils.stringToDate(firstDate,"yyyyMMddHHmmss")));
        }
        if(CasHelper.isNotEmpty(lastDate)){
            filter.and(new QFilter("bookeddate","<",DateUtils.stringToDate(lastDate,"yyyyMMddHHmmss")));
        }
        DynamicObject[] vouchers = BusinessDataServiceHelper.load("gl_voucher", "id,org,ischeck,bookeddate,vouchertype,billno,sourcetype,booktype,createtime,entries.account,entries.assgrp", new QFilter[]{filter});
        for (DynamicObject voucher : vouchers) {
            DynamicObject bookType = voucher.getDynamicObject("booktype");
            // Vouchers that are not in the main book type are skipped entirely.
            if (voucherBookHelper.isMainBookType(bookType)) {
                DynamicObjectCollection entry = voucher.getDynamicObjectCollection("entries");
                int books = 0;

                // Counts entries whose resolved account is a bank account or a cash account; for
                // example, 3 entries with 2 such accounts give books = 2.
                for (DynamicObject row : entry) {
                    DynamicObject account = voucherBookHelper.getCasAccount(row);
                    if (account == null) {
                        continue;
                    }
                    String accountType = account.getDataEntityType().getName();
                    if (!"bd_accountbanks".equals(accountType) && !"cas_accountcash".equals(accountType)) {
                        continue;
                    }
                    ++books;
                }
                if (books > 0){
                    // Journals whose source is "4" and whose source bill is this voucher are
                    // counted against books. None gives isall "0", at least as many as books skips
                    // the voucher, and fewer gives isall "1"; for example, books 2 and 1 journal
                    // give isall "1".
                    DynamicObject[] bankjournals = BusinessDataServiceHelper.load("cas_bankjournal", "id,source,sourcebillid", new QFilter[]{new QFilter("source", "=", "4"), new QFilter("sourcebillid", "=", voucher.getPkValue())});
                    DynamicObject notBook = BusinessDataServiceHelper.newDynamicObject(billFormId);
                    if(CasHelper.isEmpty(bankjournals)){
                        notBook.set("isall","0");
                    }else if(bankjournals.length >= books){
                        continue;
                    } else{
                        notBook.set("isall","1");
                    }
                    notBook.set("voucherid", voucher.get("id"));
                    notBook.set("billno", voucher.get("billno"));
                    notBook.set("ischeck", voucher.get("ischeck"));
                    notBook.set("bookeddate", voucher.get("bookeddate"));
                    DynamicObject org = voucher.getDynamicObject("org");
                    if (org != null) {
                        notBook.set("org", org.getPkValue());
                    }
                    notBook.set("sourcetype", voucher.get("sourcetype"));
                    DynamicObject voucherType = voucher.getDynamicObject("vouchertype");
                    notBook.set("vouchertype", voucherType.getPkValue());
                    voucherNotBookList.add(notBook);
                }
                // Saves in batches of 1000. The list grows by at most one record per voucher and
                // the size is checked after each voucher, so the equality test always catches the
                // batch.
                if (voucherNotBookList.size() == 1000) {
                    SaveServiceHelper.save(voucherNotBookList.toArray(new DynamicObject[0]));
                    voucherNotBookList.clear();
                }

            }
        }
        // Saves the last partial batch.
        if (voucherNotBookList.size() > 0) {
            SaveServiceHelper.save(voucherNotBookList.toArray(new DynamicObject[0]));
        }
    }
}
