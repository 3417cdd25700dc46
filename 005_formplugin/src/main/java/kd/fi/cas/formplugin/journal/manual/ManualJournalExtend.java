package kd.fi.cas.formplugin.journal.manual;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 手工日记账扩展插件：保存前补充日记账信息
 */
public interface ManualJournalExtend {

    /**
     * Called for each journal built from row index of the manual entry, before it is saved.
     *
     * @param saveInfo the journal to be saved
     * @param baseInfo the manual journal form's data entity
     * @param index    the row of the manual entry the journal comes from
     */
    void extendSaveInfo(DynamicObject saveInfo, DynamicObject baseInfo, int index);
}
