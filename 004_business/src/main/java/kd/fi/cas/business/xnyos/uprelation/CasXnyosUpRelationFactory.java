/*
 * Maps a form id, case-insensitively under the default locale, to its upgrade implementation for
 * four bill forms. Any other id gives null.
 */
package kd.fi.cas.business.xnyos.uprelation;

import java.util.Locale;

/**
 * 流新易数据升级工厂
 */
public class CasXnyosUpRelationFactory {

    public static ICasXnyosUpRelation createCasXnyosUpRelation(String formId) {
        switch (formId.toLowerCase(Locale.getDefault())) {
            case "cas_recbill":
                return new RecbillXnyosUpRelation();
            case "cas_paybill":
                return new PaybillXnyosUpRelation();
            case "cas_cashmgtinit":
                return new CashMgtiniXnyosUpRelation();
            case "cas_recchgbill":
                return new RecchgbillXnyosUpRelation();
            default:
                return null;
        }
    }

}
