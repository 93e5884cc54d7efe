/*
 * Stand-in for the SDK plug-in's screen projection (the SDK plug-in cannot be had here); nothing
 * in the project calls a member of it.
 */
package com.tencent.ktsdk.projection.activity;

import com.tencent.ktsdk.main.sdk_interface.ProjectionInterface;

public class ProjectionInstance implements ProjectionInterface {
}
