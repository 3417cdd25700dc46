/*
 * Edits one bank's weekly working-time plan, passed in as JSON under the "data" custom parameter,
 * as one grid row per weekday, and hands the edited plan back to the caller as JSON. afterBindData
 * loads the rows and caches the raw JSON in the page cache. propertyChanged applies row edits.
 * afterDoOperation runs on "confirm" and needs that cached JSON: it merges the grid back into the
 * plan and adds a short text summary. BankWorkCalHelper converts between the plan object and the
 * grid rows in both directions.
 */
package kd.fi.cas.formplugin.basedata;

import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.cas.enums.BankWorkDateType;
import kd.fi.cas.enums.WeekDayEnum;
import kd.fi.cas.helper.BankWorkCalHelper;
import kd.fi.cas.pojo.basedata.BankWorkTime;
import kd.fi.cas.pojo.basedata.BankWorkTimeEntry;
import kd.fi.cas.util.EmptyUtil;

public class BankWorkTimeEdit extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
        Object data = map.get("data");
        // Without the "data" parameter the grid keeps its bound rows and nothing is cached, so a
        // later "confirm" has no cached JSON to read back.
        if (data != null) {
            BankWorkTime bankWorkTime = SerializationUtils.fromJsonString(data.toString(), BankWorkTime.class);
            DynamicObject obj = this.getModel().getDataEntity(true);
            DynamicObjectCollection entry = obj.getDynamicObjectCollection("entryentity");
            entry.clear();
            List<BankWorkTimeEntry> weekList = bankWorkTime.getBankWorkTimeEntries();
            // Rows are created in seq order with only the weekday set, so the row order follows
            // seq whatever order the list arrives in; the helper then fills the other columns of
            // these rows.
            weekList.stream().sorted(Comparator.comparing(BankWorkTimeEntry::getSeq)).forEach(k -> {
                DynamicObject row = entry.addNew();
                row.set("wse_workday", k.getWorkday());
            });
            BankWorkCalHelper.bankWorkTimeToEntry(entry, bankWorkTime);
            // Rest-day rows show no hours, so any start or end time the helper copied into them is
            // cleared.
            entry.forEach(k -> {
                if (StringUtils.equals(BankWorkDateType.REST_DAY.getValue(), k.getString("wse_datetype"))) {
                    k.set("starttime", null);
                    k.set("endtime", null);
                }
            });
            this.getView().updateView("entryentity");
            // The original JSON is kept so that "confirm" can rebuild the plan object and
            // overwrite only what the grid edits.
            this.getView().getPageCache().put("data", data.toString());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String propName = args.getProperty().getName();
        ChangeData[] valueSet = args.getChangeSet();
        Object newValue = valueSet[0].getNewValue();
        Object oldValue = valueSet[0].getOldValue();
        IDataModel model = getModel();
        // This compares references, not values, so it returns only when both values are the same
        // object or both are null.
        if (newValue == oldValue)
            return;
        switch (propName) {
            case "wse_datetype":
                // Setting a row to rest day also clears that row's remark; other date types leave
                // the remark as it is.
                if (newValue != null && StringUtils.equals(BankWorkDateType.REST_DAY.getValue(), newValue.toString())) {
                    int index = model.getEntryCurrentRowIndex("entryentity");
                    DynamicObject currentRow = model.getEntryRowEntity("entryentity", index);
                    currentRow.set("wse_remark", null);
                    getView().updateView("entryentity");
                }
                break;
            case "starttime":
            case "endtime":
                int index = valueSet[0].getRowIndex();
                DynamicObject currentRow = model.getEntryRowEntity("entryentity", index);
                String isChange = getPageCache().get(propName);
                // Only the first edit of each time field on row 0, when row 0 is a working day,
                // fills in the other rows: every row that is not a rest day gets the same value.
                // The page-cache flag is set per field name, so editing "starttime" once stops
                // later start-time copying but still allows one end-time copy. Edits to other rows
                // never spread.
                if (index == 0 && StringUtils.equals(currentRow.getString("wse_datetype"), BankWorkDateType.WORKING_DAY.getValue()) && EmptyUtil.isEmpty(isChange)) {
                    DynamicObjectCollection entries = model.getEntryEntity("entryentity");
                    for (DynamicObject entry : entries) {
                        if (StringUtils.equals(entry.getString("wse_datetype"), BankWorkDateType.REST_DAY.getValue()))
                            continue;
                        entry.set(propName, newValue);
                    }
                    getPageCache().put(propName, "true");
                    this.getView().updateView("entryentity");

                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        IDataModel model = getModel();
        switch (opKey) {
            case "confirm":
                // Rebuilds the plan from the JSON cached in afterBindData, so fields the grid does
                // not show keep their original values.
                BankWorkTime bankWorkTime = SerializationUtils.fromJsonString(this.getView().getPageCache().get("data"), BankWorkTime.class);
                BankWorkCalHelper.entryToBankWorkTime(bankWorkTime, model.getEntryEntity("entryentity"));
                StringBuilder b = new StringBuilder();
                for (BankWorkTimeEntry k : bankWorkTime.getBankWorkTimeEntries()) {
                    //日期
                    if (b.length() <= 25)
                        b.append(WeekDayEnum.getName(k.getWorkday()));
                    //日期类型
                    if (b.length() <= 25)
                        b.append(" ").append(BankWorkDateType.getName(k.getDateType()));
                    //时间，是否为工作日
                    boolean workDay = StringUtils.equals(k.getDateType(), BankWorkDateType.WORKING_DAY.getValue());
                    // Hours are added only for working days that have both a start and an end
                    // time.
                    if (b.length() <= 25 && workDay && EmptyUtil.isNoEmpty(k.getStartTime()) && EmptyUtil.isNoEmpty(k.getEndTime()))
                        b.append(" ").append(BankWorkCalHelper.getTimeString(k.getStartTime())).append("-").append(BankWorkCalHelper.getTimeString(k.getEndTime()));
                    //备注
                    if (b.length() <= 25 && EmptyUtil.isNoEmpty(k.getRemark()))
                        b.append(" ").append(k.getRemark());
                    if (b.length() > 25) {
                        b.append("...");
                        break;
                    } else {
                        b.append(" ");
                    }
                }
                bankWorkTime.setBankWorkTimeContent(b.toString());
                // The caller receives the whole updated plan as JSON, with the summary in its
                // content field.
                this.getView().returnDataToParent(SerializationUtils.toJsonString(bankWorkTime));
                break;
            default:
                break;
        }
    }
}
