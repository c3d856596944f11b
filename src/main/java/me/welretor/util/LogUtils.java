package me.welretor.util;

public class LogUtils {

    /**
     * The log tag of a class: its simple name.
     */
    public static String getTag(Class<?> cls) {
        return cls.getSimpleName();
    }
}
