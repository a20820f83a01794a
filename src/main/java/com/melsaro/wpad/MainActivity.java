/*
 * Holds up to four connected controllers in fixed slots, each with a colour and a bit field of LED
 * and rumble state, and logs their events to a LogView. Connect starts a WorkerThread whose native
 * scan calls onEnumDevice for each controller found. Device callbacks then report disconnects,
 * extensions and buttons here. Log lines go through push and the handler, and the LED and rumble
 * buttons act on the target slot picked in a dialog.
 */
package com.melsaro.wpad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

public class MainActivity extends Activity implements OnEnumDevicesListener,
	View.OnClickListener, android.content.DialogInterface.OnClickListener{

	/**
	 * The slot index is a controller's identity: it picks its colour from colors, its starting LED
	 * and its entry in leds; null marks a free slot.
	 */
	private Device[] devices;
	private AlertDialog alert;
	private WorkerThread thread;
	private LogView log;
	private int joystickX;
	/**
	 * Per-slot bits: 4 to 7 for the four LEDs, bit 0 for rumble.
	 */
	private int[] leds;
	/**
	 * Slot the LED and rumble buttons act on; -1 when none is chosen, which makes those buttons do
	 * nothing.
	 */
	private int target;
	/**
	 * Slot colours, in the same order as the dialog items Cyan, Green, Yellow, Orange.
	 */
	private static int[] colors = {Color.CYAN, Color.GREEN, Color.YELLOW, 0xFFFF8C00};
	    
	/**
	 * Bound to the thread that constructs the activity, so messages sent from other threads are
	 * logged there.
	 */
	final Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			String message = msg.getData().getString("message");
			// -2 is the fallback when the message carries no colour, as with WorkerThread's push,
			// and selects the LogView default colour.
			int color = msg.getData().getInt("color", -2);
			
			if (color != -2) {
				log.push(message, color);
			} else {
				log.push(message);
			}
			
			log.invalidate();
		}
	};
	
	/**
	 * Can be called from the scan thread, since the line is handed to the handler rather than
	 * written to the LogView directly.
	 */
	public void push(String message, int color) {
		Message msg = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putString("message", message);
		b.putInt("color", color);
		msg.setData(b);
		handler.sendMessage(msg);
	}
	
	public void push(String message) {
		Resources r = getResources();
		push(message, r.getColor(android.R.color.primary_text_dark));
	}
	
	/**
	 * Returns the lowest free slot index, or -1 when all four are taken.
	 */
	public int getEmptyDeviceSlot() {
		for (int i = 0; i != devices.length; i++) {
			if (devices[i] == null) {
				return i;
			} 
		}
		return -1;
	}
  
    @Override
    public void onCreate(Bundle savedInstanceState) {  	
        super.onCreate(savedInstanceState);
        BluetoothAdapter.initInstance(this);
        devices = new Device[4];
        leds = new int[4];
        target = -1;
        thread = null;
        
        for (int i = 0; i != devices.length; i++) {
        	devices[i] = null;
        	leds[i] = 0;
        }
        
        setContentView(R.layout.main);
        getLayoutInflater().inflate(R.layout.command_bar, 
        		findViewById(R.id.LinearLayout));
        
        findViewById(R.id.Connect).setOnClickListener(this);
        findViewById(R.id.Exit).setOnClickListener(this);
        findViewById(R.id.Donate).setOnClickListener(this);
        findViewById(R.id.LED1).setOnClickListener(this);
        findViewById(R.id.LED2).setOnClickListener(this);
        findViewById(R.id.LED3).setOnClickListener(this);
        findViewById(R.id.LED4).setOnClickListener(this);
    
        findViewById(R.id.Rumble).setOnClickListener(this);
        findViewById(R.id.Target).setOnClickListener(this);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        CharSequence[] items = {"Cyan", "Green", "Yellow", "Orange"};
        builder.setItems(items, this);
        builder.setTitle("Select a controller...");
        alert = builder.create();
        
        log = findViewById(R.id.LogView);    
        log.push("Wii Controller Demo v3.0");
        log.push("Copyright \u00A9 Alex Moreno 2010");
        log.push("");
        log.push("To connect:");
        log.push("1. Ensure that Bluetooth is enabled.");
        log.push("2. Press the [1] and [2] buttons");
        log.push("3. Press [connect]");
        log.push("");
        log.invalidate();
        
        // Dialog 1 is shown only while the stored value is below 4; it is then set to 4, so later
        // launches skip it.
        SharedPreferences p = getSharedPreferences ("preferences", MODE_PRIVATE);
        int firstRun = p.getInt("first2", 0);
        if (firstRun < 4) {
        	showDialog(1);
        	p.edit().putInt("first2", 4).commit();
        }
    }
    
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onEnumDevice(String id) {
		// Connects the controller into the lowest free slot and lights the LED for that slot: slot
		// 0 gets 1<<4 = 16, slot 2 gets 1<<6 = 64. Once all slots are full, it logs in the error
		// style (-7) and returns false.
		int slot = getEmptyDeviceSlot();
		
		if (slot < 0) {
			push("Ignoring extra devices! (Max is "+devices.length+")", -7);
		} else {
			devices[slot] = DeviceManager.connectDevice(id);
			devices[slot].setOwner(this);
			devices[slot].setLEDs(1<<(slot+4)); // LEDS are in MSB
			// Keeps the local LED record equal to what was sent, so later toggles start from the
			// lit slot LED.
			leds[slot] = 1<<(slot+4);
			push("Successfully connected to controller.", colors[slot]);
			return true;
		}		
		
		return false;
	}


	@Override
	public void onClick(View v) {
      switch (v.getId()) {
      case R.id.Exit:
    	  log.push("Shutting down...");
    	  log.invalidate();
    	  DeviceManager.shutdown();
    	  finish();	  
      	return;
      	
      case R.id.Connect:
      	// Only one scan thread runs at a time; a finished thread is replaced by a new one.
      	if (thread != null && thread.isAlive()) {
      		push("Error: Scanning already in progress!", -7);
      		return;
      	}
         
      	thread = new WorkerThread(handler, this);
      	thread.start();
      	return;
         
      case R.id.LED1:
    	  if (target == -1)
    		  return;
    	  
    	  // Each LED button flips its own bit and sends the whole field, so the other LEDs keep
    	  // their state; e.g. 16 becomes 16 | 64 = 80 when LED3 is pressed.
    	  if ((leds[target] & (1<< 4)) > 0)
    		  leds[target] &= ~(1<<4);
    	  else
    		  leds[target] |= (1<<4);
    	  
    	  devices[target].setLEDs(leds[target]);
    	  return;
      case R.id.LED2:
    	  if (target == -1)
    		  return;
    	  
    	  if ((leds[target] & (1<< 5)) > 0)
    		  leds[target] &= ~(1<<5);
    	  else
    		  leds[target] |= (1<<5);
    	  
    	  devices[target].setLEDs(leds[target]);
    	  return;
      case R.id.LED3:
    	  if (target == -1)
    		  return;
    	  
    	  if ((leds[target] & (1<< 6)) > 0)
    		  leds[target] &= ~(1<<6);
    	  else
    		  leds[target] |= (1<<6);
    	  
    	  devices[target].setLEDs(leds[target]);
    	  return;
      case R.id.LED4:
    	  if (target == -1)
    		  return;
    	  
    	  if ((leds[target] & (1<< 7)) > 0)
    		  leds[target] &= ~(1<<7);
    	  else
    		  leds[target] |= (1<<7);
    	  
    	  devices[target].setLEDs(leds[target]);
    	  return;
      case R.id.Rumble:
    	  if (target == -1)
    		  return;
    	  
    	  // Rumble shares the leds field at bit 0; only that bit is sent, as a boolean.
    	  if ((leds[target] & 1) > 0)
    		  leds[target] &= ~1;
    	  else
    		  leds[target] |= 1;
    	  
    	  devices[target].setRumble((leds[target] & 1) == 1);  	  
    	  return;
      case R.id.Target:
    	  // Picking an item calls the DialogInterface onClick below, with the item index as the
    	  // slot.
    	  alert.show();
      	return;
      case R.id.Donate:
    	  Intent intent = new Intent(Intent.ACTION_VIEW, 
    			  Uri.parse("market://details?id=com.melsaro.wpad2"));
    	  startActivity(intent);  
      	return;
      }      
	}
	
	/**
	 * Matches by reference; returns -1 when the device is in no slot.
	 */
	public int getIndexOfDevice(Device device) {
		for (int i = 0; i != devices.length; i++) {
			if (devices[i] == device)
				return i;
		}
		
		return -1;
	}
	
	public void onDisconnect(Device d) {
		int i = getIndexOfDevice(d);
		
		if (i != -1) {
			push("Device disconnected.", colors[i]);
			// Freeing the slot lets a later scan reuse it and its color. A freed target is no
			// longer chosen.
			devices[i] = null;	
			if (target == i)
				target = -1;
		}
	}
	
	public void onExtension(Device d, int extension) {
		int i = getIndexOfDevice(d);
		
		if (i >= 0) {
			String message = null;
			int color = colors[i];
			
			// Codes 0 and 1 both read as Nunchuck; any other code logs that the extension was
			// removed.
			switch (extension) {
			case 1:
			case 0:
				message = "Nunchuck";
				break;
			case 2:
				message = "Classic controller";
				break;
			case 3:
				message = "Guitar";
				break;
			case 4:
				message = "Drums";
				break;
			}
			
			if (message == null) {
				push("Extension disconnected.", color);
			} else {
				push(message+" extension connected", color);
			}
		}
	}
	
	public void onButton(Device d, int button, int pressed) {
		String name;
		String state;
		
		// Only 1 counts as pressed; any other value reads as released.
		if (pressed == 1) {
			state = "pressed";
		} else {
			state = "released";
		}
		
		switch (button) {
		case 8:
			name = "a";
			break;
		case 4:
			name = "b";
			break;
		case 128:
			name = "home";
			break;
		case 4096:
			name = "plus";
			break;
		case 16:
			name = "minus";
			break;
		case 2:
			name = "one";
			break;
		case 1:
			name = "two";
			break;
		case 2048:
			name = "up";
			break;
		case 1024:
			name = "down";
			break;
		case 256:
			name = "left";
			break;
		case 512:
			name = "right";
			break;
		case 16384:
			name = "c";
			break;
		case 8192:
			name = "z";
			break;
		case 20480: // nunchuck joystick x axis
			// Axis events reuse pressed for the position: the x value is stored and logged
			// together with the next y event.
			joystickX = pressed;
			return;
		case 20481: // nunchuck joystick y axis
			push("Nunchuck joystick x: "+joystickX+" y: "+pressed, colors[getIndexOfDevice(d)]);
			return;
		default:
			name = "unknown";
		}
		
		push("Button "+name+" "+state, colors[getIndexOfDevice(d)]);
	}
	
	static {
      // Runs once when the class initializes, before any activity instance exists.
      System.loadLibrary("wpad-jni");
	} 
	
	@Override
	protected Dialog onCreateDialog(int id) {
		return new AlertDialog.Builder(this)
		.setTitle("Important!")
		.setMessage("The Wii Controller IME is now available!\n" +
				"It allows you to control emulators and games using your wii controller.\n" +
				"Would you like to view it on the market now?")
		.setIcon(android.R.drawable.ic_dialog_info)
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				startActivity(new Intent(Intent.ACTION_VIEW, 
		  			  Uri.parse("market://search?q=pub:\"Alex Moreno\"")));
			}
			
		})
		.setNegativeButton("No", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				return;
			}
			
		}).create();
	}


	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which is the item index and equals the slot, because the items follow the colors order;
		// choosing an empty slot keeps the old target.
		if (devices[which] == null) {
			Toast.makeText(this, "Error! This device isn't connected!", Toast.LENGTH_SHORT).show();
		} else {
			target = which;
		}
	}
}
