package com.priteno.cameraremotes2;

import java.lang.reflect.Field;

/** Reads a private field, for state that the host can't see otherwise. */
public class Reflection {
    public static Object field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }
}
