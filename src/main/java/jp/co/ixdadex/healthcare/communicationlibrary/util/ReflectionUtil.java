/*
 * Calls methods by name through reflection. It searches a class's declared methods and then each
 * superclass in turn, so private and inherited methods are found. Accessibility is switched on for
 * the call and then set back to its prior value.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ReflectionUtil {

    /**
     * The method must be static and take no parameters, since it is invoked with a null receiver
     * and no arguments. The loop ends only on a match, or with an exception once the superclass
     * chain runs out.
     */
    public static Object invokeStatic(Class<?> clazz, String methodName) throws IllegalAccessException, InvocationTargetException {
        Method method = null;
        Class<?> searchClass = clazz;

        while(true) {
            try {
                method = searchClass.getDeclaredMethod(methodName);
            } catch (NoSuchMethodException e) {
                searchClass = searchClass.getSuperclass();
                continue;
            }

            boolean accessible = method.isAccessible();
            method.setAccessible(true);
            Object ret = method.invoke(null);
            method.setAccessible(accessible);
            return ret;
        }
    }

    /**
     * paramTypes must match the declared parameter types exactly, because getDeclaredMethod does
     * no widening or boxing. The search starts at the runtime class of obj.
     */
    public static Object invokeMethod(Object obj, String methodName, Class<?>[] paramTypes, Object[] args) throws IllegalAccessException, InvocationTargetException {
        Method method = null;
        Class<?> clazz = obj.getClass();

        while(true) {
            try {
                method = clazz.getDeclaredMethod(methodName, paramTypes);
            } catch (NoSuchMethodException e) {
                clazz = clazz.getSuperclass();
                continue;
            }

            boolean accessible = method.isAccessible();
            method.setAccessible(true);
            Object ret = method.invoke(obj, args);
            method.setAccessible(accessible);
            return ret;
        }
    }

}
