/*
 * Builds a fixed-size settings dialog over a GameControlActivity with Wi-Fi and Bluetooth status
 * icons and volume and brightness seek bars. Seek bar moves made by the user go straight to the
 * shared ControlServiceManager. Tapping either icon tells the listener, dismisses the dialog and
 * opens ControlActivity with a flag choosing the Wi-Fi or Bluetooth page. Every dismissal ends in
 * the listener's dismiss callback, so the listener must be non-null.
 */
package com.gartalia.boxcontroller.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.gartalia.boxcontroller.ControlActivity;
import com.gartalia.boxcontroller.GameControlActivity;
import com.gartalia.boxcontroller.R;
import com.gartalia.boxcontroller.manager.ControlServiceManager;
import com.gartalia.boxcontroller.model.BTState;
import com.gartalia.boxcontroller.model.WifiState;
import com.gartalia.boxcontroller.util.BoxLog;
import com.gartalia.boxcontroller.util.Util;

public class GameControlSettingDialog implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	
	public static final String TAG =GameControlSettingDialog.class.getSimpleName();
	private GameControlActivity mActivity;
	private GameControlDialogEventListener mListener;
	private Dialog mDialog;
	private View rootView;
	private ImageView wifi_state,bt_state;
	private SeekBar vol_sb,light_sb;
	private BTState btState;
	private WifiState wifiState;
	private int volumes;
	private int brightness;
	/**
	 * Shared singleton that receives the volume and brightness values; the first argument is
	 * always passed as null here.
	 */
	protected ControlServiceManager mCsManager = ControlServiceManager.getInstance();
	

	/**
	 * vol and light are the starting seek bar positions; wifiState must be non-null because
	 * initData reads its connectState, while btState may be null.
	 */
	public GameControlSettingDialog(GameControlActivity context, GameControlDialogEventListener listener, WifiState wifiState, BTState btState, int vol, int light) {
		super();
		mActivity = context;
		mListener = listener;
		this.wifiState=wifiState;
		this.btState=btState;
		this.volumes=vol;
		this.brightness=light;
		init();
	}
	
	private void init() {
		// The content view must be set before initRootView looks up children, and initData needs
		// those views, so the steps run in this order. The window is 357 by 222 dp, converted
		// through Util.dip2px.
		mDialog = new Dialog(mActivity, R.style.GameDialog);
		rootView = mActivity.getLayoutInflater().inflate(R.layout.dialog_game_control_setting, null);
		mDialog.setContentView(rootView);
		mDialog.getWindow().setLayout(Util.dip2px(mActivity, 357), Util.dip2px(mActivity, 222));		
		initRootView();
		initData();
	}

	private void initRootView() {
		wifi_state=(ImageView) rootView.findViewById(R.id.gm_wifi_state);
		bt_state = (ImageView) rootView.findViewById(R.id.gm_bt_state);
		vol_sb=(SeekBar) rootView.findViewById(R.id.gm_dialog_vol_sb);
		light_sb=(SeekBar) rootView.findViewById(R.id.gm_dialog_light_sb);
		
		wifi_state.setOnClickListener(this);
		bt_state.setOnClickListener(this);
		vol_sb.setOnSeekBarChangeListener(this);
		light_sb.setOnSeekBarChangeListener(this);
		mDialog.setOnDismissListener(mDismssListener);
	}
	
	private void initData() {
		// connectState 2 selects the gm_ic_wifi01 icon; any other value shows the plain gm_ic_wifi
		// icon.
		switch (this.wifiState.connectState) {
		case 2:
			wifi_state.setImageResource(R.drawable.gm_ic_wifi01);
			break;
		default:
			wifi_state.setImageResource(R.drawable.gm_ic_wifi);
			break;
		}
		// A null btState or one with Bluetooth off shows gm_ic_bt; only an on state shows
		// gm_ic_bt_down.
		bt_state.setImageResource(this.btState!=null&&this.btState.isBtOn()?R.drawable.gm_ic_bt_down:R.drawable.gm_ic_bt);
		
		// The listeners are already attached, but onProgressChanged drops changes not made by the
		// user, so these starting positions are not sent to the service.
		light_sb.setProgress(brightness);
		vol_sb.setProgress(volumes);
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if(!fromUser){
			return;
		}
		switch (seekBar.getId()) {
		case R.id.gm_dialog_vol_sb:
			mCsManager.setVolumes(null, progress);
			BoxLog.i(TAG, "settingvolume");
			break;
		case R.id.gm_dialog_light_sb:
			mCsManager.setBrightness(null,progress);
			BoxLog.i(TAG, "settinglight");
			break;
		}
		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}

	public interface GameControlDialogEventListener {
		void show();
		void dismiss();
		void volPlus();
		void volMinus();
		void onStartActivity();
	}

	public void show() {
		mDialog.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.gm_wifi_state:{
			enterConfigActivity(ControlActivity.FLAG_WIFI);
		}
        break;
		case R.id.gm_bt_state:{
			enterConfigActivity(ControlActivity.FLAG_BLUETOOTH);
		}
        break;

		default:
			break;
		}
	}
	/**
	 * The listener hears onStartActivity before the dialog is dismissed, and ControlActivity
	 * receives the flag under the ControlActivity.FLAG extra.
	 */
	private void enterConfigActivity(int flag) {
		if(mListener!=null){
			mListener.onStartActivity();
		}
		mDialog.dismiss();
		Intent i=new Intent(mActivity, ControlActivity.class);
		i.putExtra(ControlActivity.FLAG, flag);
		mActivity.startActivity(i);
	}
	
	private DialogInterface.OnDismissListener mDismssListener = new DialogInterface.OnDismissListener() {

		@Override
		public void onDismiss(DialogInterface dialog) {
			mListener.dismiss();
		}
	};
}
