package com.telmerex.util;

import java.lang.reflect.Constructor;

/**
 * Creates instances of classes named at run time.
 */
public final class ReflectionUtil {

    private ReflectionUtil() {
    }

    /**
     * Loads the class and calls the public constructor whose parameters accept the given arguments.
     *
     * @param className the class to load
     * @param type      the type the instance must have
     * @param args      the constructor arguments
     * @return the new instance
     * @throws TelmerexReflectionException when the class cannot be loaded, is not of the type, has no
     *                                     matching constructor or the constructor fails
     */
    public static Object loadClassInstance(String className, Class<?> type, Object[] args) throws TelmerexReflectionException {
        try {
            Class<?> clazz = Class.forName(className);
            if (!type.isAssignableFrom(clazz)) {
                throw new ClassCastException(className + " is not a " + type.getName());
            }
            for (Constructor<?> constructor : clazz.getConstructors()) {
                if (accepts(constructor.getParameterTypes(), args)) {
                    return constructor.newInstance(args);
                }
            }
            throw new NoSuchMethodException("No constructor of " + className + " takes the given arguments");
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new TelmerexReflectionException("Unable to create instance of " + className, e);
        }
    }

    private static boolean accepts(Class<?>[] parameterTypes, Object[] args) {
        if (parameterTypes.length != args.length) {
            return false;
        }
        for (int i = 0; i < args.length; i++) {
            if (args[i] != null && !parameterTypes[i].isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
