// Stand-in for the host platform: AmountColumnDesc, an amount column of a list; formats an amount with two decimals.
package kd.bos.entity.list.column;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

public class AmountColumnDesc extends AbstractColumnDesc {

    public AmountColumnDesc(String fieldKey) {
        super(fieldKey);
    }

    /** The amount as the cell shows it, e.g. 1234.5 as "1,234.50". */
    public Object formatCell(DynamicObject row, BigDecimal amount) {
        return amount == null ? "" : String.format("%,.2f", amount.setScale(2, RoundingMode.HALF_UP));
    }
}
