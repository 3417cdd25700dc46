/*
 * Shows the automatic write-off results for one operation, whose number arrives as the custom
 * parameter "thisOpnumber" and scopes every query, load and delete. Creating the page hands that
 * number to LoadWriteOffResultDataHelper.loadCalResultData, and the list is filtered to it with a
 * fixed entry order. After binding and after a successful "confirmwriteoff", changeTitle recounts
 * the results into the header labels and the enable state of btnok. Confirming passes the selected
 * primary keys to the operation, and closing the page deletes that number's result records on a
 * background thread.
 */
package kd.fi.cas.formplugin.smartwriteoff;

import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.cas.business.opservice.helper.LoadWriteOffResultDataHelper;
import kd.fi.cas.enums.ResultSaveAutoMatchStatus;
import kd.fi.cas.helper.CasHelper;

import org.apache.commons.lang.StringUtils;

/**
 * @Description : 自动核销结果信息页面 <br/>
 */
public class AutoWriteOffResultPlugin extends AbstractListPlugin implements HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Three keys are registered here, but click below acts only on btncancel.
        this.addClickListeners("btnok", "btncancel", "close");
        this.addItemClickListeners(new String[]{"advcontoolbarap"});
        BillList list = this.getControl("billlistap");
        list.addHyperClickListener(this);
    }


    @Override
    public void initialize() {
        super.initialize();
        BillList list = this.getControl("billlistap");
        // Sorting by header fields and then entry seq keeps each result's entries together and in
        // their saved order.
        list.setOrderBy("id,number,rulename,entryentity.seq asc");
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String thisOpnumber = (String) formShowParameter.getCustomParam("thisOpnumber");
        QFilter numberFilter = new QFilter("number", "=", thisOpnumber);
        list.setFilter(numberFilter);
        // The sort is set again on every filter event, so later filtering does not drop the entry
        // order.
        list.addSetFilterListener((setFilterEvent) -> {
            setFilterEvent.setOrderBy("id,number,rulename,entryentity.seq asc");
        });
        list.addPackageDataListener((packageDataEvent) -> {
            String colKey = packageDataEvent.getColKey();
            if ("record".equals(colKey)) {
                DynamicObject rowData = packageDataEvent.getRowData();
                // The record field holds an entity number; the cell shows that entity's localized
                // display name from the metadata cache instead of the raw key.
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(rowData.getString("entryentity.record"));
                String localeValue = dataEntityType.getDisplayName().getLocaleValue();
                packageDataEvent.setFormatValue(localeValue);

            }
        });
    }

    /**
     * 根据参数filter加载本次操作的匹配结果数据
     */

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String thisOpnumber = (String) formShowParameter.getCustomParam("thisOpnumber");
        LoadWriteOffResultDataHelper.loadCalResultData(thisOpnumber);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        changeTitle();
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        if ("num".equals(fieldName)) {
            BillList list = this.getControl("billlistap");
            Object focusRowPkId = list.getFocusRowPkId();
            // The whole result header is loaded for the focused row so its entries can be scanned
            // for the clicked entry.
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(focusRowPkId, "cas_autowriteoffresult");
            DynamicObjectCollection col = obj.getDynamicObjectCollection("entryentity");
            ListSelectedRow selectedRow = list.getCurrentSelectedRowInfo();
            for (DynamicObject entry : col) {
                // Only the entry whose id equals the selected row's entry key opens a bill: record
                // is the form id and billid the bill's primary key, shown in a new main tab.
                if (entry.get("id").equals(selectedRow.getEntryPrimaryKeyValue())) {
                    DynamicObject bizDO = entry;
                    String billId = bizDO.getString("billid");
                    String billFlag = bizDO.getString("record");
                    final BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setFormId(billFlag);
                    showParameter.setPkId(billId);
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(showParameter);

                }
            }
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        // This runs for every operation, before the operate key is checked.
        op.getOption().setVariableValue("batchop_batchsize", String.valueOf(0));
        String operateKey = op.getOperateKey();
        switch (operateKey) {
            case "confirmwriteoff": {
                BillList list = this.getControl("billlistap");
                ListSelectedRowCollection rows = list.getSelectedRows();
                // The keys travel as one comma-joined string variable for the operation to read.
                op.getOption().setVariableValue("selectedRowsData", StringUtils.join(rows.getPrimaryKeyValues(), ","));
            }

            break;
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        BillList list = this.getControl("billlistap");
        String key = evt.getOperateKey();
        // A failed operation returns early and leaves the selection, list and labels as they were.
        if (!evt.getOperationResult().isSuccess()) {
            return;
        }
        if ("confirmwriteoff".equals(key)) {
            String resMsg = ResManager.loadKDString("核销成功。", "AutoWriteOffResultPlugin_0", "fi-cas-formplugin", new Object[0]);
            // The selection is cleared before the list reloads, and the labels are recomputed
            // afterwards because match counts may have changed.
            list.clearSelection();
            list.refresh();
            //更改表头
            changeTitle();
            this.getView().showSuccessNotification(resMsg);
        }


    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Cancel hands the parent an empty map before closing.
        Map<String, Object> returnData = new HashMap();
        switch (key) {
            case "btncancel": {
                this.getView().returnDataToParent(returnData);
                this.getView().close();
            }
            break;
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String thisOpnumber= (String) formShowParameter.getCustomParam("thisOpnumber");
        // Deletion runs only when the number is non-empty.
        if (!CasHelper.isEmpty(thisOpnumber)) {
            this.asynDelThisOpData(thisOpnumber);
        }

    }


    private void asynDelThisOpData(Object thisOpnumber) {
        // The delete runs on a thread pool carrying the request context, so closing does not wait
        // on it; it removes every cas_autowriteoffresult record with this number.
        ThreadPools.executeOnceIncludeRequestContext("delThisOpNumber", () -> {
            QFilter thisOpnumberFilter = new QFilter("number", "=", thisOpnumber);
            DeleteServiceHelper.delete("cas_autowriteoffresult", new QFilter[]{thisOpnumberFilter});
        });

    }

    /**
     * 标签控件进行更改表头
     */
    private void changeTitle() {
        // labelap, labelap1 and labelap3 receive the prefix text, the transaction-detail count
        // text and the matched count.
        Label titleLabel = this.getControl("labelap");
        Label countLabel = this.getControl("labelap1");
        Label matchedLabel = this.getControl("labelap3");
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String thisOpnumber = (String) formShowParameter.getCustomParam("thisOpnumber");
        QFilter numberFilter = new QFilter("number", "=", thisOpnumber);
        // Every result header for this operation number is loaded together with its entries.
        DynamicObject[] objs = BusinessDataServiceHelper.load("cas_autowriteoffresult", "id,name,smartmatch,matchstatus,entryentity,entryentity.billid,entryentity.record,entryentity.billentryid",
                new QFilter[]{numberFilter});
        // With no records found, the labels and the btnok state stay as they were.
        if (!CasHelper.isEmpty(objs) && objs.length > 0) {
            // size counts distinct billid values among all entries whose record is
            // bei_transdetail_cas, across all headers; headers with entries A,B and B,C give 3.
            long size = Arrays.stream(objs).map((item) -> {
                return item.getDynamicObjectCollection("entryentity");
            }).flatMap(Collection::stream).filter((item) -> {
                return "bei_transdetail_cas".equals(item.getString("record"));
            }).map((item) -> {
                return item.getString("billid");
            }).distinct().count();
//从所有待匹配结果数据区分可以核销的数据与不可核销的数量
            int count_matched = 0;
            int count_nomatch = 0;
            for (DynamicObject obj : objs) {
                //判断是否可核销
                String matchStatus = obj.getString("matchstatus");
                // The same count is taken per header, so a bill appearing in two headers is
                // counted in each: with A,B and B,C both matched, count_matched is 4 while size is
                // 3.
                long entryDetailSize = obj.getDynamicObjectCollection("entryentity").stream().filter((item) -> {
                    return "bei_transdetail_cas".equals(item.getString("record"));
                }).map((item) -> {
                    return item.getString("billid");
                }).distinct().count();
                // Headers whose status is neither matched nor unmatched add to neither counter.
                if (ResultSaveAutoMatchStatus.AlMATCH.getValue().equals(matchStatus)) {
                    count_matched+=entryDetailSize;
                } else if (ResultSaveAutoMatchStatus.UNMATCH.getValue().equals(matchStatus)) {
                    count_nomatch+=entryDetailSize;
                }

            }
            // selectedSize is read from the custom parameters as a string and inserted as given.
            String selectedSize = (String) formShowParameter.getCustomParam("selectedSize");
            StringBuilder titleBuilder = new StringBuilder();
            titleBuilder.append(String.format(ResManager.loadKDString("所选的%s条记录中", "AutoMatchResultPlugin_2", "fi-cas-formplugin", new Object[0]), selectedSize)).append("，");

            String countText = String.format(ResManager.loadKDString("%s条交易明细记录可进行", "AutoMatchResultPlugin_3", "fi-cas-formplugin", new Object[0]), size);
            // Only the matched count is shown; the unmatched count affects nothing but btnok.
            String matchedText=count_matched+"";
            titleLabel.setText(titleBuilder.toString());
            countLabel.setText(countText);
            matchedLabel.setText(matchedText);
            // btnok is enabled only when at least one unmatched transaction detail exists, and
            // disabled otherwise.
            this.getView().setEnable(count_nomatch > 0, new String[]{"btnok"});
        }
    }
}
