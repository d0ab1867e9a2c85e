package top.mirefen.hibernate6.util;

import java.lang.reflect.Field;
import java.util.Map;

public class BeanUtils {
    public static void copy(Object source, Map tag) {
        Object value = null;
        // Only the runtime class's own fields, static ones included; inherited fields are skipped.
        for (Field field : source.getClass().getDeclaredFields()) {
            try {
                field.setAccessible(true);
                value = field.get(source);
                // An existing key with the same name is overwritten.
                tag.put(field.getName(), value);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
