/*
 * Stand-in for the SDK plug-in's interface of the same name (the SDK plug-in cannot be had here).
 */
package com.tencent.ktsdk.main.sdk_interface;

public interface ProjectionInterface {
}
