// Stand-in for the host platform: IRefrencedataProvider, fills the referenced (base data) objects of loaded data entities.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityType;

public interface IRefrencedataProvider {

    void fillReferenceData(Object[] objs, IDataEntityType dType);
}
