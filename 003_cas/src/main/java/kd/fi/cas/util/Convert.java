/*
 * Parses an amount string to BigDecimal, treating empty strings and the two dash placeholders as
 * zero and returning null when the stripped text is not a number.
 */
package kd.fi.cas.util;

import java.math.BigDecimal;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class Convert {
    private static final Log logger = LogFactory.getLog(Convert.class);
    public static final String CCB_NULL_AMT_PLACEHOLDER = "--";
    public static final String NFH_NULL_AMT_PLACEHOLDER = "-";

    public static BigDecimal toBigDecimal(String decimalString){
        if (StringUtils.isEmpty(decimalString)){
            return BigDecimal.valueOf(0.0);
        }
        if (decimalString.trim().equals(CCB_NULL_AMT_PLACEHOLDER)){
            return BigDecimal.valueOf(0.0);
        }
        if (decimalString.trim().equals(NFH_NULL_AMT_PLACEHOLDER)){
            return BigDecimal.valueOf(0.0);
        }
        //去除数字、小数点和负号以外的字符
        decimalString = decimalString.replaceAll("[^0-9.-]", "");
        BigDecimal result = null;
        try{
            result =  new BigDecimal(decimalString);
        }catch (Exception e){
            logger.error(String.format("%s is not a number",decimalString));
        }
        return result;
    }
}
