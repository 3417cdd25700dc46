package kd.fi.cas.consts;

import java.math.BigDecimal;

/**
 * 通用常量
 */
public class Constants {
    /** 零金额 */
    public static final BigDecimal ZERO = BigDecimal.ZERO;
}
