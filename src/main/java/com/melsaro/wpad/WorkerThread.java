/*
 * Runs a controller scan off the calling thread. It initializes native support, scans with time 1,
 * and posts status lines to the handler before and after.
 */
package com.melsaro.wpad;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class WorkerThread extends Thread {
	private Handler handler;
	private OnEnumDevicesListener listener;
	
	public WorkerThread(Handler handler, OnEnumDevicesListener listener) {
		this.handler = handler;
		this.listener = listener;
	}
	
	@Override
	public void run() {
		DeviceManager.initialize();
		
		push("Searching for devices...");  
        DeviceManager.enumDevices(listener, 1);
        push("Stopped searching for devices.");
	}
	
	/**
	 * Sends no colour, so the handler logs the line in the default colour.
	 */
	public void push(String message) {
		Message msg = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putString("message", message);
		msg.setData(b);
		handler.sendMessage(msg);
	}
}
