/*
 * Keeps one shared Context and uses it to switch Bluetooth on or off and to read its state. It
 * looks up the Bluetooth system service and calls its enable, disable or isEnabled method by name
 * through reflection. initInstance must run before either static method, or getInstance returns
 * null.
 */
package com.melsaro.wpad;

import android.content.Context;

import java.lang.reflect.Method;

public class BluetoothAdapter {
	
	private static BluetoothAdapter mInstance = null;
	private Context mContext;
	
	private BluetoothAdapter(Context c) {
		mContext = c;
	}
	
	public static void initInstance(Context c) {
		if (mInstance == null) {
			mInstance = new BluetoothAdapter(c);
		}		
	}
	
	public static BluetoothAdapter getInstance() {
		return mInstance;
	}
	
	public static boolean setEnabled(boolean state) throws Exception {		
		String cmd = state ? "enable" : "disable";
		Object o = getInstance().mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		Class<?> c = o.getClass();
		Method m = c.getMethod(cmd);
		return (Boolean) m.invoke(o);
	}
	
	public static boolean isEnabled() throws Exception {
		Object o = getInstance().mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		Class<?> c = o.getClass();
		Method m = c.getMethod("isEnabled");
		return (Boolean) m.invoke(o);
	}
}
