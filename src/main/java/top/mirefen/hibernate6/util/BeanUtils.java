/*
 * Copies each field declared on an object's runtime class into a map, keyed by field name, using
 * reflection.
 */
package top.mirefen.hibernate6.util;

import java.lang.reflect.Field;
import java.util.Map;

public class BeanUtils {
    public static void copy(Object source, Map target) {
        // Superclass fields are skipped, while static fields are included.
        for (Field field : source.getClass().getDeclaredFields()) {
            try {
                field.setAccessible(true);
                target.put(field.getName(), field.get(source));
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
