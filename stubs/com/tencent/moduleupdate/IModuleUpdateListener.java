/*
 * Stand-in for the SDK plug-in's module loader callback (the SDK plug-in cannot be had here): the
 * SDK asks the shell through it where its native modules are and to load them.
 */
package com.tencent.moduleupdate;

public interface IModuleUpdateListener {
    boolean LoadSystemLibrary(String moduleName, String fileName);

    boolean LoadUpdateLibrary(String moduleName, String fileName);

    String GetSystemFilePath(String moduleName, String fileName);

    String GetUpdateFilePath(String moduleName, String fileName);

    void checkModuleUpdate(String moduleName, String fileName);
}
