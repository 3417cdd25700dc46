// Stand-in for the host platform: IQingDataProvider, a form that gives the analysis engine its fields and rows.
package kd.bos.entity.qing;

public interface IQingDataProvider {
    QingMeta getMeta(String qingPageId);

    QingData getData(String qingPageId, int startRow, int limit);
}
