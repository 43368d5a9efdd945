/*
 * Shows the Wi-Fi networks the box reports and lets the user connect to, configure or forget them.
 * refresh asks mCsManager for the list through mHandler, and the reply comes back in
 * handleMessage, which swaps in the new list and re-sorts it. Row taps open WifiManagerDialog,
 * whose callbacks mark the chosen node as connecting or not configured before the box answers.
 * Connect results from ControlHttpServer then settle each node's state. mWifiList, mOperateNode
 * and mForgetSSID carry state between these paths, and every change ends in reFreshListView so the
 * adapter redraws.
 */
package com.gartalia.boxcontroller;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gartalia.boxcontroller.httpserver.ControlHttpServer;
import com.gartalia.boxcontroller.manager.EventCode;
import com.gartalia.boxcontroller.model.WifiNode;
import com.gartalia.boxcontroller.model.WifiState;
import com.gartalia.boxcontroller.util.BoxLog;
import com.gartalia.boxcontroller.util.Util;
import com.gartalia.boxcontroller.view.WifiManagerDialog;

import java.util.ArrayList;
import java.util.Collections;

public class WifiFragment extends BaseFrament implements ControlHttpServer.WifiConnectListener, WifiManagerDialog.DialogEventListener {

	ListView listView;

	/**
	 * Each getWifiList reply replaces this list. The adapter reads the field on every call, so it
	 * sees the new list without being rebuilt.
	 */
	ArrayList<WifiNode> mWifiList = new ArrayList<WifiNode>();
	WifiAdapter mWifiAdapter = null;
	/**
	 * Set when a list request is sent and cleared only in refreshFinished, so at most one request
	 * is pending at a time.
	 */
	boolean isFreshing = false;
	/**
	 * The node the user last acted on. reFreshListView copies it into later lists so its pending
	 * state survives a reload.
	 */
	WifiNode mOperateNode = null;
	ProgressBar mFreshProgressBar = null;
	WifiManagerDialog mWifiManagerDialog;
	
	/**
	 * Names the network being forgotten, so that its connect failure does not show an error
	 * dialog. It is cleared after any failure and when a saved network is connected.
	 */
	private String mForgetSSID = null;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The registration is posted to the server's main-looper handler, so callbacks start only
		// after that runnable runs.
		mHttpServer.resigterWifiConnectListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		BoxLog.d(TAG, "onCreateView");
		View view = inflater.inflate(R.layout.fragment_wifi, null);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		listView = (ListView) view.findViewById(R.id.listView);

		mWifiAdapter = new WifiAdapter();
		View vhead = mControlActivity.getLayoutInflater().inflate(R.layout.list_tip_head, null);
		TextView tvMsg = (TextView) vhead.findViewById(R.id.tvMsg);
		tvMsg.setText(R.string.near_wifi);
		mFreshProgressBar = (ProgressBar) vhead.findViewById(R.id.progressBarTip);
		mWifiManagerDialog = new WifiManagerDialog(mControlActivity, this);
		// The header takes list position 0 and cannot be selected (false). Adapter items therefore
		// start at position 1.
		listView.addHeaderView(vhead, null, false);
		listView.setAdapter(mWifiAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Subtracts one for the header: a tap at list position 1 reads adapter item 0.
				WifiNode node = mWifiAdapter.getItem(position - 1);
				int operate = node.operate;
				if (operate == WifiNode.OTYPE_CONNECTED) {
					mWifiManagerDialog.showConnectedWifiDialog(node);
				} else if (operate == WifiNode.OTYPE_SAVED) {
					mWifiManagerDialog.showSavedWifiDialog(node);
				} else if (operate == WifiNode.OTYPE_DEFAULT) {
					mWifiManagerDialog.showConfigueWifiDialog(node);
				}
			}
		});
		// The first load passes false, so no "refreshing" toast can appear.
		refresh(false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onAttach.
		mHttpServer.unResigterWifiConnectListener(this);
	}

	@Override
	protected void onVisiable() {
		mControlActivity.getActionBar().setTitle(R.string.Wifi);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		BoxLog.d(TAG, "onCreateOptionsMenu");
		menu.clear();
		inflater.inflate(R.menu.menu_fragment_wifi, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_refresh) {
			refresh(true);
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * When a request is already pending, a new one is never sent. tip only decides whether the
	 * user sees a toast about it.
	 */
	void refresh(boolean tip) {
		if (isFreshing) {
			if (tip)
				Util.showToast(getString(R.string.refreshing), Toast.LENGTH_SHORT);
		} else {
			mFreshProgressBar.setVisibility(View.VISIBLE);
			isFreshing = true;
			mCsManager.getWifiList(mHandler);
		}
	}

	void refreshFinished() {
		isFreshing = false;
		mFreshProgressBar.setVisibility(View.GONE);
	}



	@Override
	protected void handleMessage(Message msg) {
		switch (msg.what) {
		case EventCode.getwifistate:
			// Marks every node whose ssid matches the current access point as connected and copies
			// that access point's networkId. The onWifiConnected path relies on this to fill in
			// the id.
			WifiState.AccessPoint ap = mCsManager.getCurrentConnectAccessPoint();
			if (ap != null) {
				for (WifiNode node : mWifiList) {
					if (ap.ssid.equals(node.ssid)) {
						node.operate = WifiNode.OTYPE_CONNECTED;
						node.networkId = ap.networkId;
						BoxLog.d(TAG, "handleMessage getwifistate node = " + node);
					}
				}
			}
			break;
		case EventCode.getWifiList:
			// A null reply keeps the old list, but the refresh still ends so the header spinner
			// hides.
			if (msg.obj != null) {
				mWifiList = (ArrayList<WifiNode>) msg.obj;
				reFreshListView();
			}
			refreshFinished();
			break;
		default:
			break;
		}
	}

	void reFreshListView() {
		// indexOf matches by WifiNode's equals, so the fetched node equal to mOperateNode is
		// replaced by the locally edited instance and keeps its operate value.
		if (mOperateNode != null) {
			int index = mWifiList.indexOf(mOperateNode);
			if (index > -1) {
				mWifiList.set(index, mOperateNode);
			}
		}
		// Sorting and then reversing leaves the list in descending natural order of WifiNode.
		Collections.sort(mWifiList);
		Collections.reverse(mWifiList);
		mWifiAdapter.notifyDataSetChanged();
	}

	// Resets connected/connecting nodes to saved (has networkId) or not configured
	void onAnotherConnect() {
		for (WifiNode node : mWifiList) {
			if (node.operate == WifiNode.OTYPE_CONNECTED || node.operate == WifiNode.OTYPE_CONNECTING) {
				node.operate = (node.networkId != null ? WifiNode.OTYPE_SAVED : WifiNode.OTYPE_DEFAULT);
			}
		}
	}

	class WifiAdapter extends BaseAdapter {

		/**
		 * Taken from the activity when the adapter is built, so the adapter must be created after
		 * mControlActivity is set.
		 */
		LayoutInflater inflater = mControlActivity.getLayoutInflater();

		@Override
		public int getCount() {
			return mWifiList.size();
		}

		@Override
		public WifiNode getItem(int position) {
			return mWifiList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Recycled rows reuse the ViewHolder kept in the view tag, which avoids a findViewById
			// per bind.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_wifi, null);
				holder = new ViewHolder();
				holder.imageWifi = (ImageView) convertView.findViewById(R.id.imageWifi);
				holder.tvSsid = (TextView) convertView.findViewById(R.id.tvSsid);
				holder.tvState = (TextView) convertView.findViewById(R.id.tvState);
				holder.tvLine = (TextView) convertView.findViewById(R.id.tvLine);
				holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();

			WifiNode node = getItem(position);

			// Encryption 0 picks the open icon and any other value picks the locked icon. The RSSI
			// level then selects a frame within that drawable.
			if (node.encryption == 0) {
				holder.imageWifi.setImageResource(R.drawable.wifi_level_drawable);
			} else {
				holder.imageWifi.setImageResource(R.drawable.wifi_locked_level_drawable);
			}
			holder.imageWifi.setImageLevel(node.getRssiLevel());
			holder.tvSsid.setText(node.ssid);
			String sState = "";
			if (node.operate == WifiNode.OTYPE_CONNECTED) {
				sState = getString(R.string.connected);
			} else if (node.operate == WifiNode.OTYPE_CONNECTING) {
				sState = getString(R.string.connecting);
			} else if (node.operate == WifiNode.OTYPE_SAVED) {
				sState = getString(R.string.saved);
			}
			holder.progressBar.setVisibility(node.operate == WifiNode.OTYPE_CONNECTING ? View.VISIBLE : View.GONE);
			holder.tvState.setText(sState);
			// Not-configured nodes have an empty state, so the label is hidden rather than left
			// blank.
			holder.tvState.setVisibility(TextUtils.isEmpty(sState) ? View.GONE : View.VISIBLE);
			// The last row hides its divider but keeps its space (INVISIBLE, not GONE).
			if (position == getCount() - 1) {
				holder.tvLine.setVisibility(View.INVISIBLE);
			} else {
				holder.tvLine.setVisibility(View.VISIBLE);
			}

			return convertView;
		}

		class ViewHolder {
			public ImageView imageWifi;
			public TextView tvSsid;
			public TextView tvState;
			public TextView tvLine;
			public ProgressBar progressBar;
		}

	}

	@Override
	public void onWifiDisconnected() {

	}

	@Override
	public void onWifiConnected(String ssid) {
		// A copy, since reFreshListView sorts mWifiList inside the loop.
		for (WifiNode node : new ArrayList<WifiNode>(mWifiList)) {
			// A node left connecting or connected is back to saved or new, until it matches ssid.
			if (node.operate == WifiNode.OTYPE_CONNECTING || node.operate == WifiNode.OTYPE_CONNECTED) {
				node.operate = (node.networkId != null ? WifiNode.OTYPE_SAVED : WifiNode.OTYPE_DEFAULT);
			}
			// Re-sorts right away, then asks for the Wi-Fi state. The getwifistate reply copies
			// the networkId onto the connected node.
			if (ssid.equals(node.ssid)) {
				node.operate = WifiNode.OTYPE_CONNECTED;
				reFreshListView();
				mCsManager.getwifistate(mHandler);
			}
		}
	}

	@Override
	public void onWifiConnectedFail(int reason, String ssid) {
		// The dialog is shown unless the failure belongs to the network being forgotten. For
		// example, forgetting "Home" and then receiving a failure for "Home" leaves that node not
		// configured and shows no dialog.
		boolean isShowFailTip = true;
		for (WifiNode node : new ArrayList<WifiNode>(mWifiList)) {
			if (ssid.equals(node.ssid)) {
				node.operate = (node.networkId != null ? WifiNode.OTYPE_SAVED : WifiNode.OTYPE_DEFAULT);
				if(ssid.equals(mForgetSSID)) {
					isShowFailTip = false;
					node.operate = WifiNode.OTYPE_DEFAULT;
				}
				reFreshListView();
			}
		}
		if(isShowFailTip) mWifiManagerDialog.showConnectErrorDialog(reason, ssid);
		// Cleared after every failure, so only one failure is ever suppressed per forget.
		mForgetSSID = null;
	}

	@Override
	public void onClickForgetNetwork(WifiNode node) {
		mForgetSSID = node.ssid;
		// Kept so a list reload before the box confirms still shows this node as not configured.
		mOperateNode = node;
		mCsManager.forgetnetwork(mHandler, node.networkId);
		mOperateNode.operate = WifiNode.OTYPE_DEFAULT;
		reFreshListView();
		// Tells every registered Wi-Fi listener about the disconnect, this fragment included,
		// through the server's handler.
		ControlHttpServer.getInstance().notifyWifiDisConnected();
		mCsManager.removeCache(EventCode.getwifistate);
	}

	@Override
	public void onClickConnectNetwork(WifiNode node) {
		// Cleared so a failure of this connect shows its error dialog.
		mForgetSSID = null;
		// Resets the old connected or connecting node first, so only the chosen node appears as
		// connecting.
		onAnotherConnect();
		mOperateNode = node;
		mCsManager.connectnetwork(mHandler, node.networkId);
		mOperateNode.operate = WifiNode.OTYPE_CONNECTING;
		// Brings the list back to its first row after the re-sort.
		listView.smoothScrollToPosition(0);
		reFreshListView();
	}

	@Override
	public void onClickConfigueWifi(WifiNode node, String password) {
		onAnotherConnect();
		mOperateNode = node;
		mCsManager.configwifi(node.ssid, password, node.encryption, node.bssid, mHandler);
		mOperateNode.operate = WifiNode.OTYPE_CONNECTING;
		listView.smoothScrollToPosition(0);
		reFreshListView();
	}

}
