// Stand-in for the host platform: IReportListModel, the rows a report list shows and the query they came from.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IReportListModel {

    int getRowCount();

    DynamicObject getRowData(int row);

    DynamicObjectCollection getRowData(int start, int count);

    ReportQueryParam getReportQueryParam();
}
