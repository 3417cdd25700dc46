// Stand-in for the host platform: CtBFTrackerDbService, the link tables of cross-tenant conversion.
package kd.bos.service.ctbotp.helper;

public class CtBFTrackerDbService {

    /** The link table of an entity; the stand-in keeps one per entity name. */
    public kd.bos.entity.botp.runtime.TableDefine loadTableDefine(String entityKey) {
        kd.bos.entity.botp.runtime.TableDefine tableDefine = new kd.bos.entity.botp.runtime.TableDefine();
        tableDefine.setEntityNumber(entityKey);
        tableDefine.setEntityKey(entityKey);
        tableDefine.setTableId((long) entityKey.hashCode());
        return tableDefine;
    }
}
