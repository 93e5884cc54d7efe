/*
 * Makes the classes of a plug-in dex or jar loadable through the app's own class loader. A
 * DexClassLoader opens the file, then reflection reads the private pathList.dexElements arrays of
 * both loaders and writes a joined array back into the app loader. Only the app loader is changed;
 * the plug-in loader serves just to build its elements.
 */
package com.tencent.ktsdk.main.plugupdate;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;

import dalvik.system.DexClassLoader;

/**
 * Loads a plug-in jar and joins its dex elements to the app's class loader, so the app finds the
 * plug-in's classes as its own.
 */
public class DexClassHelper {

    public static void injectDexLoader(String dexPath, String libraryPath, Context context) throws Exception {
        ClassLoader appLoader = context.getClassLoader();
        // Optimized dex output goes to the app-private folder that getDir makes for "plugin_dex".
        File optimizedDir = context.getDir("plugin_dex", Context.MODE_PRIVATE);
        DexClassLoader pluginLoader = new DexClassLoader(dexPath, optimizedDir.getAbsolutePath(), libraryPath, appLoader);
        Object appPathList = getField(appLoader, "pathList");
        Object pluginPathList = getField(pluginLoader, "pathList");
        Object appElements = getField(appPathList, "dexElements");
        Object pluginElements = getField(pluginPathList, "dexElements");
        int appCount = Array.getLength(appElements);
        int pluginCount = Array.getLength(pluginElements);
        // The new array has the app array's element type and length appCount + pluginCount, for
        // example 3 + 2 = 5.
        Object joined = Array.newInstance(appElements.getClass().getComponentType(), appCount + pluginCount);
        // Plug-in elements take the first slots (0–1 in that example) and the app's elements
        // follow, so a class that is in both is found in the plug-in first.
        System.arraycopy(pluginElements, 0, joined, 0, pluginCount);
        System.arraycopy(appElements, 0, joined, pluginCount, appCount);
        setField(appPathList, "dexElements", joined);
    }

    private static Field findField(Object owner, String name) throws NoSuchFieldException {
        // Walks up the class chain because pathList and dexElements are declared in a superclass
        // of the loader, not in its own class; setAccessible opens the private field, and
        // NoSuchFieldException follows when no class in the chain has it.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name + " in " + owner.getClass());
    }

    private static Object getField(Object owner, String name) throws Exception {
        return findField(owner, name).get(owner);
    }

    private static void setField(Object owner, String name, Object value) throws Exception {
        findField(owner, name).set(owner, value);
    }
}
