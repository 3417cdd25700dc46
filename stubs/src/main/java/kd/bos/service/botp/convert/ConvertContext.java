// Stand-in for the host platform: ConvertContext, the context of a conversion (the source bill's entity).
package kd.bos.service.botp.convert;

import kd.bos.entity.BillEntityType;

public class ConvertContext {

    private BillEntityType sourceMainType;

    public BillEntityType getSourceMainType() {
        return sourceMainType;
    }

    public void setSourceMainType(BillEntityType sourceMainType) {
        this.sourceMainType = sourceMainType;
    }
}
