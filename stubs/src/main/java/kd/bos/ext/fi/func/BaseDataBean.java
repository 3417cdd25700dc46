// Stand-in for the host platform: BaseDataBean, a matched base data row (entity and id).
package kd.bos.ext.fi.func;

public class BaseDataBean {

    /** A matched base data row: its entity and id. */
    private final String entity;
    private final Long pkId;

    public BaseDataBean(String entity, Long pkId) {
        this.entity = entity;
        this.pkId = pkId;
    }

    public String getEntity() {
        return entity;
    }

    public Long getPkId() {
        return pkId;
    }
}
