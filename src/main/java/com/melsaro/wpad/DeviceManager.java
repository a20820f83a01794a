/*
 * Static native entry points for setting up, scanning for, connecting and releasing controllers;
 * MainActivity loads their library.
 */
package com.melsaro.wpad;

public class DeviceManager {

	// Methods implemented in native code
	public static native void initialize();
	public static native void shutdown();
	public static native void enumDevices(OnEnumDevicesListener l, int time);
	public static native Device connectDevice(String id);
	public static native void disconnectDevice(Device d);	
}
