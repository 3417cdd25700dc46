// Stand-in for the host platform: ReflectionUtils, reflection helpers of the ORM.
package kd.bos.orm.util;

import java.lang.reflect.Field;

public class ReflectionUtils {

    public static void makeAccessible(Field field) {
        field.setAccessible(true);
    }
}
