/*
 * Java peer of one connected controller: native methods drive it, and callbacks from native code
 * are passed on unchanged to the owning MainActivity.
 */
package com.melsaro.wpad;

import android.util.Log;

public class Device {
	
	private MainActivity owner;
	
	// Methods implemented in native code
	public native void disconnect();
	public native void setLEDs(int leds);
	public native void setRumble(boolean rumble);
	
	// Methods called by native code
	public void onDisconnect() {
		owner.onDisconnect(this);
	}
	
	public void onExtension(int extension) {
		owner.onExtension(this, extension);
	}
	
	public void onButton(int button, int pressed) {
		Log.v("WPAD", "device on button");
		owner.onButton(this, button, pressed);
	}
	
	/**
	 * Must run before any native callback arrives, since each one dereferences owner.
	 */
	public void setOwner(MainActivity o) {
		owner = o;
	}
}
