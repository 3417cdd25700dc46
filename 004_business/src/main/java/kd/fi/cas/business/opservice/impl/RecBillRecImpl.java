/*
 * Receipt bill receive operation that takes its selector fields from FilledRegisterHelper and
 * overrides prepare with an empty body.
 */
package kd.fi.cas.business.opservice.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.business.helper.FilledRegisterHelper;
import kd.fi.cas.business.opservice.AbstractOpService;
import kd.fi.cas.params.ParamMap;

/**
 * 收款单收款操作实现类
 *
 */
public class RecBillRecImpl extends AbstractOpService {
    @Override
    public List<String> getSelector() {
        return FilledRegisterHelper.recBillRecOnPreparePropertys();
    }

    /**
     * Empty override: the inherited prepare is not called.
     */
    @Override
    public void prepare(DynamicObject[] dataEntities, ParamMap paramMap) {
    }
}
