// Stand-in for the host platform: IDataEntityType (the type of a data entity: its name and properties).
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {

    String getName();

    kd.bos.dataentity.entity.LocaleString getDisplayName();

    DataEntityPropertyCollection getProperties();

    IDataEntityType getParent();
}
