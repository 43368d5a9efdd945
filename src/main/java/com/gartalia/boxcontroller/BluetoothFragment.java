/*
 * Bluetooth screen for the box. The action bar toggle switches Bluetooth on or off through
 * ControlServiceManager. A scan round asks for the bonded devices and the scan results and merges
 * both into two lists: devices that are available and devices whose profile is connected. Tapping
 * an available device sends choosebt, then waits for onDeviceConnected from the ControlHttpServer
 * listener or for a 30 s timeout. Service replies come back through mHandler into handleMessage,
 * which stores them and rebuilds both adapters in onScanComplete. The state shared across these
 * steps is the device lists, the step counter and mConnectingDevice/mConnectedDevice.
 */
package com.gartalia.boxcontroller;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.gartalia.boxcontroller.httpserver.ControlHttpServer;
import com.gartalia.boxcontroller.manager.EventCode;
import com.gartalia.boxcontroller.model.BTDevice;
import com.gartalia.boxcontroller.model.BTState;
import com.gartalia.boxcontroller.util.BoxLog;
import com.gartalia.boxcontroller.view.BluetoothScanButton;

import java.util.ArrayList;

/**
 * Registers itself as the HTTP server's Bluetooth connect listener in onAttach and unregisters in
 * onDestroy.
 */
public class BluetoothFragment extends BaseFrament implements ControlHttpServer.BluetoothConnectListener {
	ToggleButton togglBtn;
	TextView tvEmpty;
	View rlNotEmpty;
	View rlConnectedDevice;
	BluetoothScanButton btnScan;
	ProgressBar pbScan;
	ListView availListView;
	ListView bondListView;
	/**
	 * mBtDeviceList backs availListView and mBondBtDeviceList backs bondListView. mScanedDevices
	 * and mBondedDevices hold the last replies for EventCode.scanBTAndGetScanData and
	 * EventCode.getbtbondeddevices.
	 */
	ArrayList<BTDevice> mBtDeviceList = new ArrayList<BTDevice>();
	ArrayList<BTDevice> mScanedDevices = new ArrayList<BTDevice>();
	ArrayList<BTDevice> mBondedDevices = new ArrayList<BTDevice>();
	ArrayList<BTDevice> mBondBtDeviceList = new ArrayList<BTDevice>();
	private BondBtAdapter mBondAdapter;
	BtAdapter mAdapter = null;
	/**
	 * Last known Bluetooth state. onGetBtState sets it before calling togglBtn.setChecked, so the
	 * listener's onSwitchBtState sees no change and sends no open or close request.
	 */
	boolean isBtOn = false;
	/**
	 * Replies still pending in the current scan round. It is set to 2, and each scan or bonded-devices
	 * reply lowers it. A new round and hiding the spinner both wait until it is 0 or less.
	 */
	int step;
	ProgressDialog mProgressDialog;
	/**
	 * Only the first menu creation fetches the Bluetooth state; later menu rebuilds restore the
	 * toggle from isBtOn.
	 */
	boolean hasCreatedOptionMenu = false;
	
	/**
	 * mConnectingDevice is non-null while a choosebt request is outstanding and blocks more taps.
	 * mConnectedDevice is set when a bond is cancelled from the connected list.
	 */
	BTDevice mConnectedDevice, mConnectingDevice;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mHttpServer.resigterBluetoothConnectListener(this);
	}

	/**
	 * Posted 30 s after a connect tap and removed by onDeviceConnected. When it runs, it clears
	 * the pending device and rebuilds the lists so the row loses its connecting marker.
	 */
	Runnable mTimeoutRunnable = new Runnable(){
		@Override
		public void run() {
			Toast.makeText(mControlActivity, getString(R.string.bluetooth_cannot_connect_tip), Toast.LENGTH_SHORT).show();
			mConnectingDevice = null;
			btnScan.setEnabled(true);
			onScanComplete();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_bluetooth,null);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		tvEmpty = (TextView) view.findViewById(R.id.tvEmpty);
		rlNotEmpty = view.findViewById(R.id.rlNotEmpty);
		rlConnectedDevice = view.findViewById(R.id.rlConnectedDevice);
		((TextView)view.findViewById(R.id.tvMsg)).setText(R.string.connected_bluetooth_devices);
		pbScan = (ProgressBar) view.findViewById(R.id.pbScan);
		availListView = (ListView) view.findViewById(R.id.availListView);
		bondListView = (ListView) view.findViewById(R.id.bondListView);
		btnScan = (BluetoothScanButton) view.findViewById(R.id.btnScan);
		btnScan.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Starts a round at once. If a round is still waiting for replies (step > 0), only
				// the spinner is shown.
				onScan(0);
			}
		});
		mAdapter = new BtAdapter();
		availListView.setAdapter(mAdapter);
		availListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// Only one connect attempt at a time; taps made while one is pending are ignored.
				if (mConnectingDevice == null) {
					mConnectingDevice = mAdapter.getItem(position);
					// Connecting makes BtAdapter show the progress row for this device.
					mConnectingDevice.operate = BTDevice.OTYPE_CONNECTING;
					mAdapter.notifyDataSetChanged();
					mBondAdapter.notifyDataSetChanged();
					mCsManager.choosebt(mHandler, mConnectingDevice.mac);
					mHandler.postDelayed(mTimeoutRunnable, 30*1000);
				}
			}
		});
		mBondAdapter = new BondBtAdapter();
		bondListView.setAdapter(mBondAdapter);
		// Covers the 3 s close delay in onSwitchBtState. It cannot be cancelled and is dismissed
		// only by that delayed runnable.
		mProgressDialog = new ProgressDialog(mControlActivity, R.style.ProgressDialogDark);
		mProgressDialog.setMessage(getString(R.string.bluetooth_closing));
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setCancelable(false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears any items already in the menu before this fragment's menu is inflated.
		menu.clear();
		inflater.inflate(R.menu.menu_fragment_bluetooth, menu);
		togglBtn = (ToggleButton)menu.findItem(R.id.action_toggle).getActionView().findViewById(R.id.togglBtn);
		super.onCreateOptionsMenu(menu, inflater);
		// Set while the new button has no listener yet, so restoring its state sends no request.
		togglBtn.setChecked(isBtOn);
		togglBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onSwitchBtState(isChecked);
			}
		});
		if(!hasCreatedOptionMenu){
			hasCreatedOptionMenu = true;
			// Uses the cached Bluetooth state if present; otherwise the reply arrives in
			// handleMessage.
			Object object = mCsManager.getCacheEventObject(EventCode.getbtstate);
			BoxLog.d(TAG, "onCreateOptionsMenu bs = " + object+" togglBtn = " + togglBtn);
			if (object != null){
				BTState bs = (BTState)object;
				onGetBtState(bs.isBtOn(), bs.isProfileConnecting);
			} else {
				mCsManager.getbtstate(mHandler);
			}
		}
	}

	/**
	 * Applies a reported state. On starts a scan round; off empties both lists and hides the
	 * connected section. It then cross-fades the empty text and the list area.
	 */
	void onGetBtState(boolean isOn, boolean hasConnectedDevice) {
		isBtOn = isOn;
		togglBtn.setChecked(isOn);
		if(isOn){
			onScan(0);
		} else {
			mBtDeviceList.clear();
			mAdapter.notifyDataSetChanged();
			mBondAdapter.notifyDataSetChanged();
			mConnectedDevice = null;
			mBondBtDeviceList.clear();
			rlConnectedDevice.setVisibility(View.GONE);
		}
		Animation animShow = new AlphaAnimation(0.0f, 1.0f), animHide = new AlphaAnimation(1.0f, 0.0f);
		tvEmpty.startAnimation(isOn ? animHide : animShow);
		tvEmpty.setVisibility(isOn ? View.GONE : View.VISIBLE);
		rlNotEmpty.startAnimation(isOn ? animShow : animHide);
		rlNotEmpty.setVisibility(isOn ? View.VISIBLE : View.GONE);
	}

	void onSwitchBtState(final boolean isOn) {
		// Ignores toggles that match the known state, such as the programmatic setChecked in
		// onGetBtState.
		if (isOn != isBtOn) {
			isBtOn = isOn;
			if (isOn) {
				// The scan is delayed 3 s after openbt, as onOpenAndStartScan does.
				onOpenAndStartScan();
				tvEmpty.setVisibility(isOn ? View.GONE : View.VISIBLE);
				rlNotEmpty.setVisibility(isOn ? View.VISIBLE : View.GONE);
			} else {
				mCsManager.closebt(mHandler);
				mProgressDialog.show();
				// The lists are cleared on a fixed 3 s timer after closebt is sent, not when its
				// reply arrives.
				mHandler.postDelayed(new Runnable(){
					@Override
					public void run() {
						mBtDeviceList.clear();
						mBondBtDeviceList.clear();
						mAdapter.notifyDataSetChanged();
						mBondAdapter.notifyDataSetChanged();
						mConnectedDevice = null;
						mConnectingDevice = null;
						rlConnectedDevice.setVisibility(View.GONE);
						tvEmpty.setVisibility(isOn ? View.GONE : View.VISIBLE);
						rlNotEmpty.setVisibility(isOn ? View.VISIBLE : View.GONE);
						mProgressDialog.dismiss();
					}
				}, 3000);
			}
		}
	}

	/**
	 * Rebuilds both lists from the last replies. Example: scanned {A,B}, bonded {B,C}, with C
	 * profile-connected. removeAll drops B from the scanned list (by BTDevice.equals), giving
	 * A,B,C. C is collected, moved to mBondBtDeviceList and removed, so the available list is A,B
	 * and the connected list is C.
	 */
	void onScanComplete() {
		mBtDeviceList.clear();
		mBondBtDeviceList.clear();
		// Changes the stored scan reply in place, so later calls see it without the bonded
		// devices.
		mScanedDevices.removeAll(mBondedDevices);
		mBtDeviceList.addAll(mScanedDevices);
		mBtDeviceList.addAll(mBondedDevices);
		ArrayList<BTDevice> deviceList = new ArrayList<BTDevice>();
		for (BTDevice device : mBtDeviceList) {
			// Profile-connected devices are collected for the connected list. A device equal to
			// mConnectedDevice that is not connecting keeps its operate value. The pending device
			// keeps the connecting marker, and every other device is reset to default.
			if (device.isProfileConnecting || (mConnectedDevice != null && device.equals(mConnectedDevice))) {
				if (device.isProfileConnecting) {
					deviceList.add(device);
				}
			} else if(device.equals(mConnectingDevice)){
				device.operate = mConnectingDevice.operate;
			} else {
				device.operate = BTDevice.OTYPE_DEFAULT;
			}
		}
		onCheckConnectedDevice(deviceList);
		if (deviceList.size() > 0) {
			mBtDeviceList.removeAll(deviceList);
		}
		mAdapter.notifyDataSetChanged();
		mBondAdapter.notifyDataSetChanged();
		// The spinner stops only after both replies of the round; the first reply already shows a
		// partial list.
		if (step <= 0) {
			btnScan.setScaning(false);
			pbScan.setVisibility(View.GONE);
		}
	}

	void onOpenAndStartScan() {
		mCsManager.openbt(mHandler);
		onScan(3000);
	}

	void onScan(int delay) {
		btnScan.setScaning(true);
		pbScan.setVisibility(View.VISIBLE);
		// A new round starts only when no replies are pending, so repeated taps do not stack
		// requests.
		if (step <= 0) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// two replies pending: bonded devices and scan results
					step = 2;
					mBtDeviceList.clear();
					mBondBtDeviceList.clear();
					mAdapter.notifyDataSetChanged();
					mBondAdapter.notifyDataSetChanged();
					mCsManager.getbtbondeddevices(mHandler);
					mCsManager.scanBTAndGetScanData(mHandler);
					// Requests the Bluetooth state without mHandler, so no getbtstate message from
					// this call goes through this fragment's handler.
					mCsManager.getbtstate(null);
				}
			}, delay);
		}
	}

	/**
	 * Appends to mBondBtDeviceList (onScanComplete clears it first) and shows the connected
	 * section only when that list is non-empty.
	 */
	void onCheckConnectedDevice(ArrayList<BTDevice> connectedBtDevices) {
		if (connectedBtDevices != null) {
			for (BTDevice device : connectedBtDevices) {
				if (device.isProfileConnecting) {
					mBondBtDeviceList.add(device);
				}
			}
		}
		if (mBondBtDeviceList.size() > 0) {
			rlConnectedDevice.setVisibility(View.VISIBLE);
		} else {
			rlConnectedDevice.setVisibility(View.GONE);
		}
	}

	@Override
	protected void handleMessage(Message msg) {
		switch (msg.what) {
		case EventCode.scanBTAndGetScanData:
			// Each scan or bonded reply counts down the round. A null reply is treated as an empty
			// list.
			step--;
			if(msg.obj != null){
				// Takes the reply list itself; onScanComplete then changes it in place.
				mScanedDevices = (ArrayList<BTDevice>)msg.obj;
			}else {
				mScanedDevices.clear();
			}
			onScanComplete();
			break;
		case EventCode.getbtbondeddevices:
			step--;
			if(msg.obj != null){
				mBondedDevices = (ArrayList<BTDevice>)msg.obj;
			} else {
				mBondedDevices.clear();
			}
			onScanComplete();
			break;
		case EventCode.getbtstate:
			BTState bs = (BTState)msg.obj;
			onGetBtState(bs.isBtOn(), bs.isProfileConnecting);
			break;
		// The click handler has already removed the device locally, so this only updates whether
		// the connected section is shown.
		case EventCode.removeBond:
			onCheckConnectedDevice(new ArrayList<BTDevice>());
			break;
		}
	}

	@Override
	public void onDeviceConnected(String name, String mac, boolean isProfileConnecting) {
		BoxLog.i(TAG, "onDeviceConnected name = "+name+" mac = "+mac+" isProfileConnecting = "+isProfileConnecting);
		// Cancels the 30 s timeout. The bonded list is fetched again only when the profile
		// connected; otherwise the lists are redrawn, so the row leaves its connecting state.
		mHandler.removeCallbacks(mTimeoutRunnable);
		mConnectingDevice = null;
		btnScan.setEnabled(true);
		if (isProfileConnecting) {
			// The bonded list reply goes through handleMessage, which runs onScanComplete and
			// moves the device into the connected list.
			mCsManager.getbtbondeddevices(mHandler);
		} else {
			onScanComplete();
		}
	}
	
	/**
	 * Reads mBtDeviceList directly, so every change to that list must be followed by
	 * notifyDataSetChanged.
	 */
	class BtAdapter extends BaseAdapter{
		LayoutInflater inflater;

		public BtAdapter() {
			inflater = mControlActivity.getLayoutInflater();
		}
		
		@Override
		public int getCount() {
			return mBtDeviceList.size();
		}

		@Override
		public BTDevice getItem(int position) {
			return mBtDeviceList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if(convertView == null){
				convertView = inflater.inflate(R.layout.item_bluetooth, null);
				holder = new ViewHolder();
				holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
				holder.tvState = (TextView) convertView.findViewById(R.id.tvState);
				holder.tvLine = (TextView) convertView.findViewById(R.id.tvLine);
				holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			BTDevice device = getItem(position);
			// Falls back to the MAC address when the device has no name.
			holder.tvName.setText(TextUtils.isEmpty(device.name) ? device.mac : device.name);
			if (device.operate == BTDevice.OTYPE_CONNECTING) {
				holder.tvState.setVisibility(View.VISIBLE);
				holder.progressBar.setVisibility(View.VISIBLE);
			} else {
				holder.tvState.setVisibility(View.GONE);
				holder.progressBar.setVisibility(View.GONE);
			}
			// The last row hides its divider line.
			if (position == getCount() - 1) {
				holder.tvLine.setVisibility(View.INVISIBLE);
			} else {
				holder.tvLine.setVisibility(View.VISIBLE);
			}
			return convertView;
		}

		class ViewHolder{
			public TextView tvName;
			public TextView tvState;
			public TextView tvLine;
			public ProgressBar progressBar;
		}
	}

	/**
	 * Shows mBondBtDeviceList, the profile-connected devices, each with a cancel action.
	 */
	class BondBtAdapter extends BaseAdapter{
		LayoutInflater inflater;

		public BondBtAdapter() {
			inflater = mControlActivity.getLayoutInflater();
		}

		@Override
		public int getCount() {
			return mBondBtDeviceList==null ? 0 : mBondBtDeviceList.size();
		}

		@Override
		public BTDevice getItem(int position) {
			return mBondBtDeviceList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if(convertView == null){
				convertView = inflater.inflate(R.layout.item_bond_bluetooth, null);
				holder = new ViewHolder();
				holder.tvConnectedName =(TextView) convertView.findViewById(R.id.tvConnectedName);
				holder.tvLine =(TextView) convertView.findViewById(R.id.tvLine);
				holder.tvCancelConnect =(TextView) convertView.findViewById(R.id.tvCancelConnect);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			BTDevice device = getItem(position);
			holder.tvConnectedName.setText(TextUtils.isEmpty(device.name) ? device.mac : device.name);
			// Set again on every bind because recycled rows move to other positions.
			holder.tvCancelConnect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mConnectedDevice = getItem(position);
					mCsManager.removeBond(mHandler, mConnectedDevice.mac);
					// The row is removed at once. The bonded list is fetched again after 5 s so
					// the lists match the box.
					mBondBtDeviceList.remove(mConnectedDevice);
					mBondAdapter.notifyDataSetChanged();
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mCsManager.getbtbondeddevices(mHandler);
						}
					}, 5000);
				}
			});
			return convertView;
		}

		class ViewHolder{
			public TextView tvConnectedName;
			public TextView tvLine;
			public TextView tvCancelConnect;
		}
	}

	@Override
	protected void onVisiable() {
		mControlActivity.getActionBar().setTitle(R.string.Bluetooth);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters the listener added in onAttach.
		mHttpServer.unResigterBluetoothConnectListener(this);
	}
	
}
