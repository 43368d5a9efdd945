/*
 * A Button that mirrors the Bluetooth scan state: setScaning(true) shows the scanning text and
 * makes it unclickable, so taps are ignored mid-scan, while false restores the start-scan text and
 * clickability.
 */
package com.gartalia.boxcontroller.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.gartalia.boxcontroller.R;

public class BluetoothScanButton extends Button {

	public BluetoothScanButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BluetoothScanButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BluetoothScanButton(Context context) {
		super(context);
	}
	
	public void setScaning(boolean isScaning){
		if(isScaning){
			setText(R.string.bluetooth_scaning_device);
			setClickable(false);
		}else{
			setText(R.string.bluetooth_start_scan);
			setClickable(true);
		}
	}
}
