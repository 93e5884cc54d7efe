/*
 * Stand-in for the SDK plug-in's rotating-window feature (the SDK plug-in cannot be had here);
 * nothing in the project calls a member of it.
 */
package com.tencent.ktsdk.rotate.player;

import com.tencent.ktsdk.main.sdk_interface.RotateInterface;

public class RotateInstance implements RotateInterface {
}
