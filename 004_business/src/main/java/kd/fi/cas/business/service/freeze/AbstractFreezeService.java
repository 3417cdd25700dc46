package kd.fi.cas.business.service.freeze;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.business.service.bean.freeze.FreezeInfo;
import kd.fi.cas.business.service.bean.freeze.FreezeResult;

/**
 * Freezes and unfreezes (defers) the bills pushed from source bills, row by row. It keeps, by
 * source bill row, what a freeze works with: the rows in scope, their bills and bill numbers, the
 * amount still free to freeze, the amount of this operation and the errors found.
 */
public abstract class AbstractFreezeService {

    /** The source bill rows this operation covers. */
    protected final Set<Long> sourceBillEntryIds = new HashSet<>(16);
    /** Source bill row id to its source bill id. */
    protected final Map<Long, Long> sourceBillInfoMap = new HashMap<>(16);
    /** Source bill id to its bill number. */
    protected final Map<Long, String> sourceBillNoMap = new HashMap<>(16);
    /** Source bill row id to the errors found for it. */
    protected final Map<Long, List<String>> sourceBillErrInfoMap = new HashMap<>(16);
    /** Source bill row id to the amount still free to freeze. */
    protected final Map<Long, BigDecimal> freezeLeftAmtMap = new HashMap<>(16);
    /** Source bill row id to the amount this operation froze or unfroze. */
    protected final Map<Long, BigDecimal> sourceBillOpAmtMap = new HashMap<>(16);

    /**
     * The maps above belong to this instance and this class never clears them. One instance should
     * therefore serve a single operation.
     */
    public abstract FreezeInfo getFreezeInfo();

    /**
     * Checks whether the target bills may be frozen; the errors are kept by source bill row.
     */
    public abstract FreezeResult freezeValidate(DynamicObject[] targetBills);

    /**
     * Freezes row by row, matching target rows to source rows through the field named by
     * getSourceBillIdFieldName.
     */
    public abstract void freeze(DynamicObject[] targetBills);

    /**
     * Reverses a freeze on the same target bills, keyed the same way.
     */
    public abstract void unfreeze(DynamicObject[] targetBills);

    /** The entity of the target bills. */
    abstract String getEntityName();

    /** The row field of the target bills that holds the source bill row id. */
    abstract String getSourceBillIdFieldName();

    /** The field of the target bills that holds the source bill type. */
    abstract String getSourceBillTypeFieldName();
}
