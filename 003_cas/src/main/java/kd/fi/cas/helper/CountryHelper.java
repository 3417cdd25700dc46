/*
 * Reports whether a country record counts as China: true when its number is "001", or its name
 * equals "China" or the localized string loaded under CountryHelper_0; a null country gives false.
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

public class CountryHelper {
    /**
     * 当编码为 001或 名称为 China、中国时返回true
     *
     * @param country
     * @return
     */
    @SdkDeprecated
    public static boolean isChina(DynamicObject country) {

        if (country == null) {
            return false;
        }

        // The name checks are exact, case-sensitive string matches.
        if (("001".equals(country.getString("number")))
                || ("China".equals(country.getString("name")))
                || ResManager.loadKDString("中国",
                "CountryHelper_0", "fi-cas-common", new Object[0]).equals(country.getString("name"))) {
            return true;
        }

        return false;
    }
}
