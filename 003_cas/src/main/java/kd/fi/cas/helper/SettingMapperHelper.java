/*
 * Reads, writes and deletes "cas_settingmapper" records. Each record is identified by a type and a
 * key and holds a string value. getValue and saveOrUpdate use the first record matching both
 * fields. queryAll lists every record of a type except those whose key starts with "BC-".
 */
package kd.fi.cas.helper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 系统参数mapper表工具类
 */
public class SettingMapperHelper {

    public static String getValue(String type, String key) {
        QFilter[] filters = new QFilter[]{
                new QFilter("type", QCP.equals, type),
                new QFilter("key", QCP.equals, key)
        };
        DynamicObject[] settings = BusinessDataServiceHelper.load("cas_settingmapper", "value", filters);
        // Returns null when no record matches. If several match, the first one load returns is
        // used.
        return settings.length > 0 ? settings[0].getString("value") : null;
    }

    public static DynamicObject saveOrUpdate(String type, String key, String value) {
        QFilter[] filters = new QFilter[]{
                new QFilter("type", QCP.equals, type),
                new QFilter("key", QCP.equals, key)
        };

        DynamicObject[] settings = BusinessDataServiceHelper.load("cas_settingmapper", "value", filters);

        // An existing record gets the new value. Otherwise a new record is created with type, key
        // and value, and that saved object is returned.
        if (settings.length > 0) {
            settings[0].set("value", value);
            SaveServiceHelper.save(new DynamicObject[]{settings[0]});
            return settings[0];
        } else {
            DynamicObject setting = BusinessDataServiceHelper.newDynamicObject("cas_settingmapper");
            setting.set("type", type);
            setting.set("key", key);
            setting.set("value", value);
            SaveServiceHelper.save(new DynamicObject[]{setting});
            return setting;
        }
    }

    public static void delete(String type, String key) {
        QFilter[] filters = new QFilter[]{
                new QFilter("type", QCP.equals, type),
                new QFilter("key", QCP.equals, key)
        };
        // Deletes every record matching the type and key; nothing happens when none match.
        DeleteServiceHelper.delete("cas_settingmapper", filters);
    }

    public static DynamicObject[] queryAll(String type) {
        QFilter[] filters = new QFilter[]{
                new QFilter("type", QCP.equals, type)
        };
        // A record with a null key would throw NullPointerException in startsWith.
        return Arrays.stream(BusinessDataServiceHelper.load("cas_settingmapper", "type,key,value", filters))
                .filter(settingObj -> !settingObj.getString("key").startsWith("BC-"))
                .toArray(DynamicObject[]::new);
    }
}
