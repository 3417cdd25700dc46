/*
 * Blocks changes to the bill number of stored bills that are no longer in the save status. Only
 * entities loaded from the database are checked. Their stored id, billstatus and billno are
 * fetched in one query and compared with the incoming billno.
 */
package kd.fi.cas.validator;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.util.EmptyUtil;

public class BillNoSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        Map<Long, ExtendedDataEntity> dataMap = new HashMap<>(this.dataEntities.length);
        String entity = "";
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            if (info.getDataEntityState().getFromDatabase()) {
                dataMap.put((Long) info.getPkValue(), dataEntity);
                // The entity name comes from the last stored bill, and the single query uses it
                // for every id in the map.
                entity = info.getDynamicObjectType().getName();
            }
        }
        // With only new bills there is nothing to compare, so no query runs.
        if (dataMap.isEmpty()) {
            return;
        }

        DynamicObjectCollection dynCol = QueryServiceHelper.query(entity, "id,billstatus,billno",
                new QFilter[] {new QFilter("id", "in", dataMap.keySet())});
        for (DynamicObject billDO : dynCol) {
            ExtendedDataEntity dataEntity = dataMap.get(billDO.getLong("id"));
            if (EmptyUtil.isNoEmpty(dataEntity)) {
                DynamicObject info = dataEntity.getDataEntity();
                // The error needs both conditions: the stored status is not SAVE and billno
                // changed. A renumbered bill still in save status passes.
                if (!BillStatusEnum.SAVE.getValue().equals(billDO.getString("billstatus")) && !billDO.getString("billno").equals(info.getString("billno"))) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("单据编号只能在暂存状态下修改。",
                            "BillNoSaveValidator_1", "fi-cas-opplugin"));
                }
            }
        }

    }

}
