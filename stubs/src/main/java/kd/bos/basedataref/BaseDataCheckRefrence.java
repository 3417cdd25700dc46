// Stand-in for the host platform: BaseDataCheckRefrence, checks whether base data is referenced; the platform's reference register is not here, so nothing counts as referenced.
package kd.bos.basedataref;

import kd.bos.entity.BasedataEntityType;

public class BaseDataCheckRefrence {

    public BaseDataCheckRefrenceResult checkRef(BasedataEntityType entityType, Object pk) {
        return new BaseDataCheckRefrenceResult();
    }
}
