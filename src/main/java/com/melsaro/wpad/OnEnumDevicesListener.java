/*
 * Called for each found device id; MainActivity returns true when it connects it.
 */
package com.melsaro.wpad;

public interface OnEnumDevicesListener {
	public boolean onEnumDevice(String id);
}
