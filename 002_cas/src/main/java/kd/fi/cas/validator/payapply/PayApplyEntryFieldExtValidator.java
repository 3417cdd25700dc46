/*
 * Checks records that map an extension field on the application detail, or on the split page, to
 * an extension field on the payment detail, and blocks saving when a mapping is invalid. The
 * direction value decides the source: "1" checks extendname against the bill's application detail
 * entry, "2" checks splitname against the payment detail entry of the split metadata, and
 * tarfieldname is checked in every case. The checks run in order: every name must start with the
 * current ISV id, then each field must exist in the expected entry, then the source and target
 * must share a property type, and last the source name must not already be used.
 */
package kd.fi.cas.validator.payapply;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.isv.ISVService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 付款申请单明细拆分扩展字段校验器
 */
public class PayApplyEntryFieldExtValidator extends AbstractValidator {

    private static final String EXTENDNAME = "extendname";
    private static final String SPLITNAME = "splitname";
    private static final String TARFIELDNAME = "tarfieldname";
    private static final String DIRECTION = "direction";

    @Override
    public void validate() {
        // Both metadata objects are loaded once per call and shared by every record in the loop.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("cas_payapplybill");
        MainEntityType paySplitEntityType = EntityMetadataCache.getDataEntityType("cas_payapplybill_paysplit");
        for (ExtendedDataEntity extendedData : dataEntities) {
            DynamicObject dataEntity = extendedData.getDataEntity();
            String extendName = dataEntity.getString(EXTENDNAME);
            String splitName = dataEntity.getString(SPLITNAME);
            String tarFieldName = dataEntity.getString(TARFIELDNAME);
            String direction = dataEntity.getString(DIRECTION);
            String isv = ISVService.getISVInfo().getId();
            // The prefix test keeps mappings to extension fields only; a value of direction other
            // than "1" or "2" skips both source checks and leaves only the target checks.
            if (direction.equals("1") && !extendName.startsWith(isv)) {
                this.addErrorMessage(extendedData, ResManager.loadKDString("申请明细扩展字段标识非扩展字段，不允许保存。",
                        "PayApplyEntryFieldExtValidator_0", "fi-cas-opplugin"));
            }
            if (direction.equals("2") && !splitName.startsWith(isv)) {
                this.addErrorMessage(extendedData, ResManager.loadKDString("拆分界面扩展字段标识非扩展字段，不允许保存。",
                        "PayApplyEntryFieldExtValidator_5", "fi-cas-opplugin"));
            }
            if (!tarFieldName.startsWith(isv)) {
                this.addErrorMessage(extendedData, ResManager.loadKDString("付款明细扩展字段标识非扩展字段，不允许保存。",
                        "PayApplyEntryFieldExtValidator_1", "fi-cas-opplugin"));
            }
            // The existence checks form one else-if chain, so at most one of these messages is
            // added per record; the type and duplicate checks below run only when all of them
            // pass.
            if (direction.equals("1") && !isExistForExtFieldValid(dataEntityType, extendName, "cas_payapplyentry")) {
                this.addErrorMessage(extendedData, ResManager.loadKDString("申请明细分录不存在申请明细扩展字段，不允许保存。",
                        "PayApplyEntryFieldExtValidator_2", "fi-cas-opplugin"));
            } else if (direction.equals("2") && !isExistForExtFieldValid(paySplitEntityType, splitName, "cas_payinfo")) {
                this.addErrorMessage(extendedData, ResManager.loadKDString("付款明细拆分元数据的付款明细分录不存在拆分界面扩展字段，不允许保存。",
                        "PayApplyEntryFieldExtValidator_6", "fi-cas-opplugin"));
            } else if (!isExistForExtFieldValid(dataEntityType, tarFieldName, "cas_payinfo")) {
                this.addErrorMessage(extendedData, ResManager.loadKDString("付款明细分录不存在付款明细扩展字段，不允许保存。",
                        "PayApplyEntryFieldExtValidator_3", "fi-cas-opplugin"));
            } else {
                // For direction "1" the source and target are both looked up in the bill metadata,
                // so only one type is passed.
                if (direction.equals("1") && !isSameTypeForExtFieldValid(extendName, tarFieldName, dataEntityType)) {
                    this.addErrorMessage(extendedData, ResManager.loadKDString("申请明细扩展字段类型与付款明细扩展字段类型不一致，不允许保存。",
                            "PayApplyEntryFieldExtValidator_4", "fi-cas-opplugin"));
                }
                // Passing the split metadata second makes the helper look up splitname there while
                // tarfieldname is still looked up in the bill metadata.
                if (direction.equals("2") && !isSameTypeForExtFieldValid(splitName, tarFieldName, dataEntityType,
                        paySplitEntityType)) {
                    this.addErrorMessage(extendedData, ResManager.loadKDString("拆分界面扩展字段类型与付款明细扩展字段类型不一致，不允许保存。",
                            "PayApplyEntryFieldExtValidator_7", "fi-cas-opplugin"));
                }
                // The duplicate checks run last, after both fields are known to exist and to match
                // in type.
                if (direction.equals("1") && isExistForDb(direction, extendName, dataEntity)) {
                    this.addErrorMessage(extendedData, ResManager.loadKDString("申请明细扩展字段标识已存在，不允许保存。",
                            "PayApplyEntryFieldExtValidator_8", "fi-cas-opplugin"));
                }
                if (direction.equals("2") && isExistForDb(direction, splitName, dataEntity)) {
                    this.addErrorMessage(extendedData, ResManager.loadKDString("拆分界面扩展字段标识已存在，不允许保存。",
                            "PayApplyEntryFieldExtValidator_9", "fi-cas-opplugin"));
                }
            }

        }
    }

    /**
     * Returns true only when the field is found among all fields of the given metadata and its
     * parent has the name entryName; a missing field, a field without a parent, or a field under a
     * different parent all give false.
     */
    private boolean isExistForExtFieldValid(MainEntityType dataEntityType, String extFieldName, String entryName) {
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        IDataEntityProperty extFieldEntityProperty = allFields.get(extFieldName);
        if (EmptyUtil.isEmpty(extFieldEntityProperty) || EmptyUtil.isEmpty(extFieldEntityProperty.getParent())
                || !entryName.equals(extFieldEntityProperty.getParent().getName()))
            return false;
        return true;
    }

    /**
     * 类型一致性校验
     */
    private boolean isSameTypeForExtFieldValid(String extFieldName, String tarFieldName,
            MainEntityType... dataEntityTypes) {
        // The first metadata is always used for the target field; the source field comes from the
        // second one when two are passed.
        Map<String, IDataEntityProperty> allFields = dataEntityTypes[0].getAllFields();
        IDataEntityProperty extFieldEntityProperty = allFields.get(extFieldName);
        if (dataEntityTypes.length > 1) {
            Map<String, IDataEntityProperty> splitAllFields = dataEntityTypes[1].getAllFields();
            extFieldEntityProperty = splitAllFields.get(extFieldName);
        }
        IDataEntityProperty tarFieldEntityProperty = allFields.get(tarFieldName);
        // Types match when the property classes have the same simple name, so two fields of the
        // same property class pass; this is only reached after the existence checks, so neither
        // lookup is null here.
        if (!extFieldEntityProperty.getClass().getSimpleName()
                .equals(tarFieldEntityProperty.getClass().getSimpleName()))
            return false;
        return true;
    }

    /**
     * 判重
     */
    private boolean isExistForDb(String direction, String extFieldName, DynamicObject dataEntity) {
        // Direction "1" searches the extendname column and any other direction the splitname
        // column.
        String fieldName = "1".equals(direction) ? EXTENDNAME : SPLITNAME;
        QFilter qFilter = new QFilter(fieldName, "=", extFieldName);
        // When the record already has a primary key it is excluded, so re-saving an existing
        // record does not match itself.
        if (EmptyUtil.isNoEmpty(dataEntity.getPkValue())) {
            qFilter.and("id", "!=", dataEntity.getPkValue());
        }
        if (QueryServiceHelper.exists("cas_payapplyentryfieldext", qFilter.toArray())) {
            return true;
        }
        return false;
    }
}
