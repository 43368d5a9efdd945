/*
 * Lists the boxes found on the network, lets the user connect to one, and then opens
 * ControlActivity for it. onCreate registers the activity as a listener with DeviceManager and
 * BoxConnectionManager. Search results arrive through onBoxesUpdated and onSearchFinished, which
 * fill foundBoxes, the list the adapter reads. A tap on a box either opens control at once when it
 * is already the connected box or asks the connection manager to connect, with a delayed progress
 * dialog that onBoxConnected and onBoxConnectFailed then cancel or dismiss. When no box is found
 * the list fades out and an empty view fades in, and a disconnect starts a new search after a
 * delay.
 */
package com.gartalia.boxcontroller;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter;
import com.gartalia.boxcontroller.httpserver.ControlHttpServer;
import com.gartalia.boxcontroller.manager.ControlServiceManager;
import com.gartalia.boxcontroller.util.BoxLog;
import com.gartalia.boxcontroller.util.Util;
import com.gartalia.boxcontroller.view.PullToRefreshListView;
import com.gartalia.common.util.LeakHandler;
import com.gartalia.common.util.SharePrefence;
import com.gartalia.common.util.modifiable.ClientInfo;
import com.gartalia.common.util.modifiable.SharePrefrenceKey;
import com.gartalia.control.sdk.BoxConnectionManager;
import com.gartalia.control.sdk.BoxInfo;
import com.gartalia.control.sdk.DeviceManager;
import com.gartalia.libsdk.update.Update;

import java.util.ArrayList;
import java.util.List;

public class DeviceSearchActivity extends UmengActivity implements DeviceManager.DevicesUpdateListener, BoxConnectionManager.BoxConnectionChangeListener
{
	String TAG = DeviceSearchActivity.class.getSimpleName();

    private ProgressDialog mConnectingDialog;
	PullToRefreshListView mListView;
	AlphaInAnimationAdapter mAdapter = null;
    /**
     * Backing list for DeviceInfoAdapter; each update replaces it and each search empties it
     * first, so the list only shows the latest result.
     */
    ArrayList<BoxInfo> foundBoxes = new ArrayList<BoxInfo>();
    BoxConnectionManager mBcMager = BoxConnectionManager.getInstance();
    Handler mHandler = new LeakHandler(this);
    View rl_empty;
    static final boolean PreinstallationFlag = false;

    /**
     * Preference file and key holding the permission answer; onCreate reads a missing key as true,
     * so the dialog only appears when the key holds false.
     */
    static String SharedSettings = "Settings";
    static String UserPermission = "UserPermission";
    private CheckBox reminderCheckbox;

    /**
     * Guards startControlActivity so one connect launches ControlActivity once, even if both a tap
     * and onBoxConnected call it; onResume clears it when this screen is shown again.
     */
    private boolean isStarted;

    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_search);
		getActionBar().setTitle(R.string.box_controller);
        getActionBar().setDisplayHomeAsUpEnabled(false);
        DeviceManager.getInstance().setDeviceUpdateListener(this);
        ControlHttpServer.getInstance().start();
        mBcMager.addConnectionListener(this);

        rl_empty = findViewById(R.id.rl_empty);

        mListView = (PullToRefreshListView) findViewById(R.id.deviceList);

        // Remove the overscroll.
        mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        mListView.setonRefreshListener(new PullToRefreshListView.OnRefreshListener()
        {

            @Override
            public void onRefresh()
            {
                search();
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Skip the two rows above the device entries.
                int index = position - 2;
                // Taps on those rows give a negative index and are ignored; for example, position
                // 3 maps to foundBoxes entry 1.
                if(index >= 0){
                    final BoxInfo box = (BoxInfo) mAdapter.getItem(index);
                    BoxInfo connectBox = mBcMager.getConnectedBox();
                    // Tapping the box that is already connected opens control at once. Any other
                    // box starts a connect, and the progress dialog only appears if no result
                    // comes within 800 ms, because onBoxConnected and onBoxConnectFailed remove
                    // the pending runnable.
                    if(box.equals(connectBox)){
                        startControlActivity(box);
                    }else{
                        mBcMager.connect(box);
                        mHandler.postDelayed(connectingDialogRunnable, 800);
                    }
                }
            }
        });

        DeviceInfoAdapter adapter = new DeviceInfoAdapter();

        // The wrapper is bound to the list before it becomes the list's adapter; the rest of the
        // activity notifies and reads items through mAdapter, not through the inner adapter.
        mAdapter = new AlphaInAnimationAdapter(adapter);
        mAdapter.setAbsListView(mListView);
        mListView.setAdapter(mAdapter);

        SharedPreferences settings = getSharedPreferences(SharedSettings, 0);
        // With the default of true a fresh start skips the dialog and searches at once; otherwise
        // the dialog opens 500 ms after creation, and postAction waits for the accept button.
        boolean isAlreadyPermitted = settings.getBoolean(UserPermission, true);
        if (isAlreadyPermitted) postAction();
        else {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    showPermissionDialog();
                }
            }, 500);
        }
	}

    /**
     * Starts the first search and, if the network is up, an update check. The checked version is
     * stored under SharePrefrenceKey.LastCheckedControlVersion.
     */
    void postAction() {
        reSearch();
        if (Util.isNetworkAvailable()) {
            Update mUpdate = new Update(this, new Update.UpdateListener() {
                @Override
                public void onCheckedUpdate(String versionCode) {
                    SharePrefence.getDefault().putString(SharePrefrenceKey.LastCheckedControlVersion, versionCode);
                }
            });
            mUpdate.checkUpdate(ClientInfo.ClientId, false);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        isStarted = false;
    }

    @Override
	protected void onStart()
	{
		super.onStart();
	}

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The managers outlive this screen: they let it go with it.
        DeviceManager.getInstance().setDeviceUpdateListener(null);
        mBcMager.removeConnectionListener(this);
    }

    /**
     * Runs after a disconnect: waits 1.5 s, brings the list back if the empty view is up, then
     * searches again.
     */
    private void reSearchDelay()
    {
        mHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if(rl_empty.isShown()) switchVisibility(false);
                reSearch();
            }
        }, 1500);
    }

    private void reSearch()
    {
        BoxLog.d(TAG, "reSearch");
        mListView.setTipProgress(true);
        search();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_activity_device_search, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
        int id = item.getItemId();
		if (id == R.id.action)
		{
			startActivity(new Intent(DeviceSearchActivity.this, MoreActivity.class));
		} else
		{
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}


	/**
	 * Clears the old results so stale boxes vanish at once, and blocks pull-to-refresh until
	 * onSearchFinished enables it again, so the user cannot start a second search while one is
	 * running.
	 */
	void search()
	{
        foundBoxes.clear();
        mAdapter.notifyDataSetChanged(true);
        DeviceManager.getInstance().startSearching(true);
        mListView.setRefreshable(false);
	}

    @Override
    public void onBoxesUpdated(List<BoxInfo> boxes)
    {
        // The update replaces the whole list rather than merging into it.
        foundBoxes.clear();
        foundBoxes.addAll(boxes);
        mAdapter.notifyDataSetChanged(true);
    }

    @Override
    public void onSearchFinished()
    {
        BoxLog.d(TAG, "onSearchFinished");
        // The refresh reset is wrapped so that an exception there still lets the empty check below
        // run.
        try{
            mListView.setRefreshable(true);
            mListView.onRefreshComplete();
        }catch(Exception e){
            e.printStackTrace();
        }
        // Only an empty result fades in the empty view; onEmptyClick or a later disconnect brings
        // the list back.
        if(foundBoxes.isEmpty()) switchVisibility(true);
    }

    @Override
    public void onBoxConnected(final BoxInfo boxInfo, boolean isOldConnected)
    {
        BoxLog.i(TAG, "onBoxConnected Box " + boxInfo.getBoxName() + " host at " + boxInfo.getHostAddress() + " connected!");
        // Rebinds the rows so the check icon and state label move to the newly connected box.
        mAdapter.notifyDataSetChanged(false);
        // When the callback sets isOldConnected, the cache held by ControlServiceManager is
        // cleared before control opens.
        if(isOldConnected) ControlServiceManager.getInstance().clearCache();
        // Either the delayed dialog has already appeared and is dismissed, or it has not appeared
        // yet and its pending runnable is cancelled.
        if(mConnectingDialog != null && mConnectingDialog.isShowing()) showConnectingDialog(false, "");
        else mHandler.removeCallbacks(connectingDialogRunnable);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                startControlActivity(boxInfo);
            }
        }, 200);
    }

    /**
     * Passes the box to ControlActivity as an extra keyed by the simple name of the BoxInfo class.
     */
    void startControlActivity(BoxInfo boxInfo)
    {
        if(!isStarted) {
            Intent controlActivity = new Intent(DeviceSearchActivity.this, ControlActivity.class);
            controlActivity.putExtra(BoxInfo.class.getSimpleName(), boxInfo);
            startActivity(controlActivity);
            isStarted = true;
        }
    }

    @Override
    public void onBoxDisconnected(BoxConnectionManager.DisconnectType type)
    {
        BoxLog.d(TAG, "onBoxDisconnected type = " + type);
        reSearchDelay();
    }

    @Override
    public void onBoxConnectFailed()
    {
        // Same dialog cleanup as on connect: dismiss it if it is showing, otherwise cancel the
        // pending show, then report the failure.
        if(mConnectingDialog != null && mConnectingDialog.isShowing()) showConnectingDialog(false, "");
        else mHandler.removeCallbacks(connectingDialogRunnable);
        Util.showToast(getResources().getString(R.string.connect_box_failed), Toast.LENGTH_SHORT);
    }

    /**
     * Kept in one field so the same object can be posted on a tap and later removed;
     * removeCallbacks only matches this exact instance.
     */
    private Runnable connectingDialogRunnable = new Runnable() {
        @Override
        public void run() {
            showConnectingDialog(true, getString(R.string.connecting_box));
        }
    };

    public void onClickHelp(View view){
        startActivity(new Intent(this, HelpActivity.class));
    }

    /**
     * Hides the empty view and starts a new search.
     */
    public void onEmptyClick(View v){
        switchVisibility(false);
        search();
    }

    /**
     * switch show empty view or device searching list
     * @param empty true to show the empty view
     */
    void switchVisibility(boolean empty)
    {
        // Example with empty true: rl_empty fades from 0 to 1 while the list fades from 1 to 0;
        // with false the two ranges swap.
        float lstart;
        float lend;
        lstart = empty ? 0 : 1;
        lend = empty ? 1 : 0;
        ObjectAnimator aim1 = ObjectAnimator.ofFloat(rl_empty, "alpha", new float[]{lstart, lend});
        ObjectAnimator aim2 = ObjectAnimator.ofFloat(mListView, "alpha", new float[]{lend, lstart});
        AnimatorSet anim = new AnimatorSet();
        anim.playTogether(aim1, aim2);
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }
            @Override
            public void onAnimationRepeat(Animator animation) {
            }
            // Visibility only changes when the fade ends, so the hidden view stops taking touches;
            // showing the list again also turns its progress tip back on.
            @Override
            public void onAnimationEnd(Animator animation) {
                if(empty){
                    rl_empty.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.INVISIBLE);
                }else{
                    rl_empty.setVisibility(View.INVISIBLE);
                    mListView.setVisibility(View.VISIBLE);
                    mListView.setTipProgress(true);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        anim.start();
    }

    /**
     * Time of the last back press that showed the exit toast; because it starts at 0, the first
     * press always shows the toast.
     */
    private long exitTime = 0;

    @Override
    public void onBackPressed()
    {
        // A second press within 2000 ms of the toast exits. For example, presses at 10000 and
        // 11500 ms exit, while presses at 10000 and 12500 ms show the toast again.
        if ((System.currentTimeMillis() - exitTime) > 2000)
        {
            Util.showToast(getString(R.string.exit_configue), Toast.LENGTH_SHORT);
            exitTime = System.currentTimeMillis();
        }
        else
        {
            super.onBackPressed();
        }
    }

	/**
	 * Reads foundBoxes directly, so callers change that list and then notify mAdapter; each item
	 * id is just its position.
	 */
	class DeviceInfoAdapter extends BaseAdapter
	{
        LayoutInflater inflater = getLayoutInflater();

        @Override
		public int getCount()
		{
			return foundBoxes.size();
		}

		@Override
		public BoxInfo getItem(int position)
		{
			return foundBoxes.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
            ViewHolder holder;
            // Builds a row and its holder only when there is no recycled view; a recycled row
            // reuses the holder stored in its tag.
            if(convertView == null){
                convertView = inflater.inflate(R.layout.item_device_info, null);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
                holder.tvState = (TextView) convertView.findViewById(R.id.tvState);
                holder.tvLine = convertView.findViewById(R.id.tvLine);
                holder.tvLineLast = convertView.findViewById(R.id.tvLineLast);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }
            final BoxInfo box = getItem(position);
            BoxInfo connectedBox = mBcMager.getConnectedBox();
            // The connected state is checked on every bind, so notifying after a connect is enough
            // to update the icon and label.
            boolean isConnected = box.equals(connectedBox);
            holder.tvName.setText(box.getBoxName());
            holder.icon.setImageResource(isConnected ? R.drawable.ic_box_check : R.drawable.ic_box);
            holder.tvState.setVisibility(isConnected ? View.VISIBLE : View.GONE);
            // The last row swaps the normal divider for the last-row line; both branches set both
            // views because recycled rows keep their old settings.
            if(position == getCount()-1){
                holder.tvLine.setVisibility(View.INVISIBLE);
                holder.tvLineLast.setVisibility(View.VISIBLE);
            }else{
                holder.tvLine.setVisibility(View.VISIBLE);
                holder.tvLineLast.setVisibility(View.INVISIBLE);
            }
			return convertView;
		}

        class ViewHolder{
            public ImageView icon;
            public TextView tvName;
            public TextView tvState;
            public View tvLine;
            public View tvLineLast;
        }

	}

    /**
     * The message is set only when the dialog is first built, and later calls reuse that text.
     * Callers that hide the dialog check mConnectingDialog for null first.
     */
    private void showConnectingDialog(boolean isShow, String Message){
        if(!isShow && mConnectingDialog.isShowing()){
            mConnectingDialog.dismiss();
            return;
        }
        if(mConnectingDialog == null){
            mConnectingDialog = new ProgressDialog(DeviceSearchActivity.this, R.style.ProgressDialogDark);
            mConnectingDialog.setMessage(Message);
            mConnectingDialog.setCanceledOnTouchOutside(false);
            mConnectingDialog.setCancelable(false);
        }
        // Back is consumed and passed to onBackPressed when the key is released, so back does not
        // close the dialog, but two quick presses still leave the activity.
        mConnectingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                boolean handled = true;
                if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                    if (event.getAction() == KeyEvent.ACTION_UP)
                    {
                        onBackPressed();
                    }
                }
                else
                {
                    handled = false;
                }
                return handled;
            }
        });
        if(isShow && !mConnectingDialog.isShowing()) mConnectingDialog.show();
    }

    /**
     * The dialog cannot be cancelled, so the user must choose. Accepting stores the answer only if
     * the reminder box is ticked and then runs postAction; denying ends the process.
     */
    private void showPermissionDialog() {
        BoxLog.i(TAG, "show permission dialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.permission_reminder);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.permission_accept, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                if(reminderCheckbox != null && reminderCheckbox.isChecked()){
                SharedPreferences settings = getSharedPreferences(SharedSettings, 0);
                settings.edit().putBoolean(UserPermission, true).commit();
                }
                postAction();
            }
        });
        builder.setNegativeButton(R.string.permission_deny, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
            }
        });
        AlertDialog dialog = builder.create();
        View permissionView = getLayoutInflater().inflate(R.layout.dialog_permission, null);
        dialog.setView(permissionView);
        // The checkbox is looked up after the view is set and before show, so it is in place when
        // the accept click reads it.
        reminderCheckbox = (CheckBox) permissionView.findViewById(R.id.reminderCheckbox);
        dialog.show();
    }
}
