// Stand-in for the host platform: IListModel, the model of a list: its entity and the provider of its rows.
package kd.bos.entity.datamodel;

import kd.bos.entity.MainEntityType;
import kd.bos.mvc.list.ListDataProvider;

public interface IListModel {
    MainEntityType getDataEntityType();

    ListDataProvider getProvider();

    void setProvider(ListDataProvider provider);

    /** The number of rows the list holds. */
    int getDataCount();
}
