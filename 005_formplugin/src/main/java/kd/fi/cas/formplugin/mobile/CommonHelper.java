/*
 * Static helpers for the mobile payment forms. They build a currency Format from the current
 * user's format settings, optionally overridden by one currency's sign and precision, and compare
 * two currency objects by id. They also turn the option list of a cross-border transaction type
 * into a map from option code to localized text. The methods share no state.
 */
package kd.fi.cas.formplugin.mobile;

import java.text.Format;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;

public class CommonHelper {

    /**
     * 获取金额格式化对象
     */
    public static Format getCurrencyFormat(DynamicObject currencyDynamic) {
        // The user's format object is the base; without a currency it is passed to the factory
        // unchanged.
        FormatObject fobj = InteServiceHelper.getUserFormat(RequestContext.get().getCurrUserId());
        if (currencyDynamic != null) {
            fobj.getCurrencyFormat().setCurrencySymbols(currencyDynamic.getString("sign"));
            fobj.getCurrencyFormat().setMinimumFractionDigits(currencyDynamic.getInt("amtprecision"));
        }
        return FormatFactory.get(FormatTypes.Currency).getFormat(fobj);
    }

    public static boolean isSameCurrency(DynamicObject currency, DynamicObject compareCurrency) {
        // Both arguments must be non-null, or the getLong call throws NullPointerException.
        Long currencyId = currency.getLong("id");
        Long compareCurrencyId = compareCurrency.getLong("id");
        return currencyId.equals(compareCurrencyId);
    }


    /**
     * 从跨境交易字段类型中获取指定的值定义
     */
    public static Map<String, String> getFieldValues(DynamicObject crossTranType, List<String> props) {
        Map<String, String> fieldValues = new HashMap<>(16);
        if (null == crossTranType) {
            return fieldValues;
        }

        // Reloads the type from cache with only the id and entry columns, so the caller may pass a
        // reference that holds just the primary key.
        crossTranType = BusinessDataServiceHelper.loadSingleFromCache(crossTranType.getPkValue(), "bei_crosstrantype", "id, entry, entry.comboxvalue, entry.fieldkey");
        DynamicObjectCollection entrys = crossTranType.getDynamicObjectCollection("entry");
        for (DynamicObject crossField : entrys) {
            String fieldName = crossField.getString("fieldkey");
            if (!props.contains(fieldName)) {
                continue;
            }

            // comboxvalue must be comma-separated "code:text" pairs, each holding a colon. For
            // example "1:Cable,2:Mail" yields {1=Cable, 2=Mail}.
            String limitValue = crossField.getString("comboxvalue");
            String[] comboxValues = limitValue.split(",");

            for (String comboxValue : comboxValues) {
                String[] keyValues = comboxValue.split(":");
                String key = keyValues[0];
                String value = keyValues[1];

                // The text after the colon becomes the default for the resource id built from
                // field key and code.
                String resourceId = "AbstractMobilePlugin_" + fieldName + "_" + key;
                LocaleString localeString = new LocaleString(ResManager.loadKDString(value, resourceId, "fi-cas-formplugin", new Object[0]));
                // The map is keyed by code alone, so when two requested fields share a code the
                // later entry overwrites the earlier one.
                fieldValues.put(key, localeString.toString());
            }
        }

        return fieldValues;
    }
}
