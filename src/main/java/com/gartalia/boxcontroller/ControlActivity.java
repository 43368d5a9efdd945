/*
 * Runs the phone-side control screen for a connected box. It hosts a history of fragments, sends
 * key presses and shake gestures to the box, and reacts to state the box pushes. Started without a
 * flag, it reads the box from the intent and fires six status requests. Their replies arrive on
 * mHandler and count initCount down to zero, after which any registered init listener is told.
 * Launcher-state, soft-input and gallery callbacks come in through HTTP server listeners that
 * onCreate registers and onDestroy removes. A gallery upload request opens the image picker, and
 * the picked file is sent to the box in two HTTP posts off the main thread.
 */
package com.gartalia.boxcontroller;

import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Video.VideoColumns;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.gartalia.boxcontroller.httpserver.ControlHttpServer;
import com.gartalia.boxcontroller.manager.ControlServiceManager;
import com.gartalia.boxcontroller.manager.EventCode;
import com.gartalia.boxcontroller.model.LResponse;
import com.gartalia.boxcontroller.model.OTAState;
import com.gartalia.boxcontroller.model.TimeAndDate;
import com.gartalia.boxcontroller.util.BoxLog;
import com.gartalia.boxcontroller.util.Util;
import com.gartalia.boxcontroller.view.SoftInputDialog;
import com.gartalia.common.util.LeakHandler;
import com.gartalia.control.sdk.BoxConnectionManager;
import com.gartalia.control.sdk.BoxInfo;
import com.gartalia.control.sdk.ControlClient;
import com.gartalia.control.sdk.RemoteSensorManager;
import com.gartalia.control.sdk.protocol.SoftKeyRequest;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Stack;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ControlActivity extends UmengActivity implements ControlHttpServer.LauncherStateListener,
ControlHttpServer.SoftInputListener,BoxConnectionManager.BoxConnectionChangeListener, ControlHttpServer.GalleryEventListener {
	/**
	 * Request code given to startActivityForResult for the image picker and matched again in
	 * onActivityResult.
	 */
	static final int Photo_Pick = 1;

	String TAG = ControlActivity.class.getSimpleName();

	/**
	 * Launch mode read from the FLAG extra. 0 is the full control screen; FLAG_WIFI or
	 * FLAG_BLUETOOTH show only that fragment, and back then finishes the activity.
	 */
	private int currentFlag = 0;

	ControlServiceManager mCsManager = ControlServiceManager.getInstance();
	ControlHttpServer mHttpManager = ControlHttpServer.getInstance();
	BoxConnectionManager mBConManager = BoxConnectionManager.getInstance();

	/**
	 * Cache of fragment instances reused across switches. Only fragments whose saveWhenSwitch()
	 * returns true are kept; others are built anew on each switch.
	 */
	LinkedHashMap<Class<? extends BaseFrament>, BaseFrament> fragmentMap = new LinkedHashMap<Class<? extends BaseFrament>, BaseFrament>();
	/**
	 * Navigation history. The top is the fragment on screen, and onBackPressed pops it to return
	 * to the one below.
	 */
	Stack<BaseFrament> fragmentStack = new Stack<BaseFrament>();
	BoxInfo mBoxInfo = null;

	SoftInputDialog mSoftInputDialog = null;
	Dialog mRestoreDialog;

	public static String FLAG = "intentFlag";
	public static int FLAG_WIFI = 100;
	public static int FLAG_BLUETOOTH = 101;
	BaseFrament.InitListener mInitListener = null;
	/**
	 * Number of status replies still outstanding. -1 means the requests were never sent (wifi or
	 * bluetooth mode), and 0 means all six have arrived.
	 */
	int initCount = -1;

	ProgressDialog mSceenStateDialog;

	RemoteSensorManager mRemoteSensorManager = RemoteSensorManager.getInstance();
	boolean firstResume = true;

	private SensorManager sensorManager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_fragment_container);

		mHttpManager.resigterLauncherStateListener(this);
		mHttpManager.resigterSoftInputListener(this);
		mHttpManager.resigterGalleryEventListener(this);
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mSoftInputDialog = new SoftInputDialog(this);

		Intent intent = getIntent();
		currentFlag = getIntent().getIntExtra(FLAG, 0);
		if (currentFlag == 0) {
			mBoxInfo = (BoxInfo)intent.getSerializableExtra(BoxInfo.class.getSimpleName());
			// The flag-0 path needs the BoxInfo extra, and its IP is handed to the service manager
			// before any request goes out.
			mCsManager.setIp(mBoxInfo.getIp());

			loadBoxBasicStatus();

			BoxConnectionManager.getInstance().addConnectionListener(this);

			// Called with null as the current fragment because nothing is shown yet, so no hide or
			// fade transition applies.
			switchFragmentImpl(null, ControlFragment.class);
			asyncSystemTime();
		} else if (currentFlag == FLAG_WIFI) {
			switchFragment(WifiFragment.class);
		} else if (currentFlag == FLAG_BLUETOOTH) {
			switchFragment(BluetoothFragment.class);
		}
	}

	public String getBoxName() {
		return mBoxInfo == null ? "" : mBoxInfo.getBoxName();
	}

	/**
	 * Each status reply lands here once and lowers the count. The listener gets every event, plus
	 * onInitFinished when the count reaches exactly 0. With no listener set, replies still count
	 * down, and setInitListener later reports completion itself.
	 */
	void onInitEvent(int event, Object obj) {
		initCount --;
		BoxLog.d(TAG, "onInitEvent event = " + event + " initCount = " + initCount + " obj = " + obj);
		if (mInitListener != null) {
			mInitListener.onInitEventFinished(event, obj);
			if (initCount == 0) {
				mInitListener.onInitFinished();
			}
		}
	}

	void loadBoxBasicStatus() { 
		// Must equal the number of requests below, because each reply decrements once and
		// completion fires only at 0. For example, after five replies initCount is 1 and nothing
		// finishes.
		initCount = 6;
		mCsManager.OTAReqState(mHandler);
		mCsManager.reqLauncherBaseState(mHandler);
		mCsManager.getwifistate(mHandler);
		mCsManager.getVolumes(mHandler);
		mCsManager.getBrightness(mHandler);
		mCsManager.getbtstate(mHandler);
	}

	void showSreenStateDialog(boolean isShow) {
		// The dialog is built once and reused; later calls only show or dismiss it.
		if (mSceenStateDialog == null) {
			mSceenStateDialog = new ProgressDialog(this, R.style.ProgressDialogDark);
			mSceenStateDialog.setMessage(getString(R.string.laucher_screen_off));
			mSceenStateDialog.setCanceledOnTouchOutside(false);
			mSceenStateDialog.setCancelable(false);
			mSceenStateDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// The back key is consumed on both down and up, so this non-cancelable dialog
					// stays open; only the up event runs the activity's own back handling.
					boolean result = false;
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (event.getAction() == KeyEvent.ACTION_UP) {
				    		onBackPressed();
						}

						result = true;
				    }
	
					return result;
				}
			});
		}

		if (isShow) {
			if (!mSceenStateDialog.isShowing()) {
				mSceenStateDialog.show();
			}
		}

		if (!isShow) {
			if (mSceenStateDialog.isShowing()) {
				mSceenStateDialog.dismiss();
			}
		}
	}

	void restoreFractory() {
		mCsManager.restoreToFactoryFully(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// A non-null reply is taken as the box accepting the reset; a null reply leaves
				// the screen unchanged.
				if (msg.obj != null) {
					final ProgressDialog loading = new ProgressDialog(ControlActivity.this, R.style.ProgressDialogDark);
					loading.setMessage(getString(R.string.restore_factory_loading));
					loading.setCancelable(false);
					loading.setCanceledOnTouchOutside(false);
					loading.show();

					// After 6 * 1000 ms the loading dialog closes, stored connections are cleared,
					// and the manual-disconnect path finishes the activity.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							loading.dismiss();
							mBConManager.clear();
							onBoxDisconnected(BoxConnectionManager.DisconnectType.Manual);
						}
					}, 6 * 1000);
				}
			}
		});
	}

	public void switchFragment(Class<? extends BaseFrament> nextFragClass)
	{
		// Switches away from the top of the history, or from nothing when the history is empty.
		switchFragmentImpl(fragmentStack.isEmpty() ? null : fragmentStack.peek(), nextFragClass);
	}

	private void switchFragmentImpl(BaseFrament currentFrag, Class<? extends BaseFrament> nextFragClass)
	{
		// Uses a cached instance if there is one, otherwise the no-argument constructor. If that
		// throws, nextFrag stays null and the whole switch is skipped.
		BaseFrament nextFrag = fragmentMap.get(nextFragClass);
		if (nextFrag == null) {
			try {
				nextFrag = nextFragClass.newInstance();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (nextFrag != null) {
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			if(currentFrag != null){
				transaction.hide(currentFrag);
			}

			// A fragment added earlier and only hidden is shown again rather than added a second
			// time.
			if(!nextFrag.isAdded()){
				transaction.add(R.id.superLayout, nextFrag);
			}else{
				transaction.show(nextFrag);
			}

			if (currentFrag != null) {
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			}
			transaction.addToBackStack(null);
			transaction.commit();

			// Caches a fragment only once, and only if it opts in through saveFragment.
			if (!fragmentMap.containsKey(nextFragClass) && saveFragment(nextFrag)) {
				fragmentMap.put(nextFragClass, nextFrag);
			}
			
			// An instance already in the history is not pushed again. For example, with Control
			// cached, going Control→Wifi→Control leaves [Control, Wifi], so the next back pops
			// Wifi.
			if (!fragmentStack.contains(nextFrag)) {
				fragmentStack.push(nextFrag);
			}
		}
	}

	boolean saveFragment(BaseFrament fragment)
	{
		return fragment.saveWhenSwitch();
	}

	public void onControlBack(View view)
	{
		// The back key is sent to the box as a soft key; it does not navigate this app.
		ControlClient.getInstance().sendRequest(new SoftKeyRequest(KeyEvent.KEYCODE_BACK));
		Util.vibrate();
	}
	
	public void onControlMenu(View view)
	{
		ControlClient.getInstance().sendRequest(new SoftKeyRequest(KeyEvent.KEYCODE_MENU));
		Util.vibrate();
	}

	public void onWifiLayoutClick(View view) {
		switchFragment(WifiFragment.class);
	}

	public void onBlutoothLayoutClick(View view) {
		switchFragment(BluetoothFragment.class);
	}

	public void onBoxUpdateLayoutClick(View view) {
		switchFragment(BoxUpdateFragment.class);
	}

	public void onDefinitionLayoutClick(View view) {
		switchFragment(DefinitionFragment.class);
	}

	public void onRestoreLayoutClick(View view) {
		// The dialog is built lazily once. Both buttons share one listener that dismisses first,
		// and only OK starts the reset.
		if (mRestoreDialog == null) {
			mRestoreDialog = new Dialog(this, R.style.Dialog_Gartalia);
			View contentView = getLayoutInflater().inflate(R.layout.dialog_restore_factory, null);

			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mRestoreDialog.dismiss();
					if (v.getId() == R.id.btnOk) {
						restoreFractory();
					}
				}
			};

			contentView.findViewById(R.id.btnCancel).setOnClickListener(listener);
			contentView.findViewById(R.id.btnOk).setOnClickListener(listener);

			mRestoreDialog.setContentView(contentView);
		}

		if (!mRestoreDialog.isShowing()) {
			mRestoreDialog.show();
		}
	}

	public void onAboutBoxLayoutClick(View view) {
		switchFragment(AboutBoxFragment.class);
	}

	@Override
	public void onBackPressed() {
		// In the single-fragment modes, back finishes the activity whatever the history holds.
		if (currentFlag == FLAG_WIFI || currentFlag == FLAG_BLUETOOTH) {
			finish();
		} else {
			if (fragmentStack.size() > 1) {
				// Pops the current fragment and shows the one below through the normal switch
				// path. For example, [Control, Wifi] hides Wifi, shows Control, and leaves
				// [Control].
				switchFragmentImpl(fragmentStack.pop(), fragmentStack.peek().getClass());
			} else {
				finish();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mHttpManager.unResigterLauncherStateListener(this);
		mHttpManager.unResigterSoftInputListener(this);
		mHttpManager.unResigterGalleryEventListener(this);
		BoxConnectionManager.getInstance().removeConnectionListener(this);
		// Pending posts, such as the restore's delayed close, end with the screen.
		mHandler.removeCallbacksAndMessages(null);
		if (sensorManager != null) {
			sensorManager.unregisterListener(sensorEventListener);
		}
	}

	/**
	 * Replies to the requests from loadBoxBasicStatus arrive here by event code; codes not listed
	 * fall to default and are ignored.
	 */
	Handler mHandler = new LeakHandler(this) {
		@Override
		public void safeHanldeMessage(Message msg) {
			switch (msg.what) {
			case EventCode.getwifistate:
			case EventCode.getbtstate:
			case EventCode.getBrightness:
			case EventCode.getVolumes:
				onInitEvent(msg.what, msg.obj);
				break;
			case EventCode.OTAReqState:
				// The reply is counted before the version check, so the init count moves even when
				// the update screen opens.
				onInitEvent(msg.what, msg.obj);
				if (msg.obj != null) {
					OTAState otaState = (OTAState)msg.obj;
					// A current package version starting with "Sv0.9", or a state equal to
					// OTAState.Update, opens the update screen automatically.
					boolean isSv09 = otaState.CurOtaPackageVersion.startsWith("Sv0.9");
					boolean hasUpdate = OTAState.Update.equals(otaState.state);
					if (isSv09 || hasUpdate) {
						switchFragment(BoxUpdateFragment.class);
					}
				}
				break;
			case EventCode.reqLauncherSate:
				if (msg.obj != null) {
					// The state is applied before the reply is counted, so the screen dialog and
					// sensors are already set when an init listener hears onInitFinished.
					onLauncherBaseStateChanged((LResponse.LResLauncherState)msg.obj);
				}

				onInitEvent(msg.what, msg.obj);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onLauncherBaseStateChanged(LResponse.LResLauncherState state) {
		BoxLog.d(TAG, "onLauncherBaseStateChanged state = " + state);
		// An isScreenOn of 0 shows the blocking screen-off dialog; any other value hides it.
		showSreenStateDialog(state.isScreenOn == 0);

		// The remote gyroscope, remote accelerometer and keep-screen-on follow the panorama flag
		// only while the launcher is the current app; other apps leave them as they were.
		if ("com.gartalia.boxlauncher".equals(state.cuApp)) {
			if (state.panorama == 1) {
				mRemoteSensorManager.enableRemoteGyroscope();
				mRemoteSensorManager.enableRemoteAccelerometer();
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				mRemoteSensorManager.disableRemoteGyroscope();
				mRemoteSensorManager.disableRemoteAccelerometer();
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}			
		}

		// appType 2 opens the game controller with a null control path, unlike onAppLaunched,
		// which passes the path it received.
		if (state.appType == 2) {
			startGameControlActivity(state.cuApp, null);
		}
		// The local accelerometer listener is active only while the pet app is current; any other
		// current app unregisters it.
		if ("com.gartalia.pet".equals(state.cuApp)) {
			if (sensorManager!=null) {
				sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
						SensorManager.SENSOR_DELAY_NORMAL);
			}
		} else {
			if (sensorManager!=null) {
				sensorManager.unregisterListener(sensorEventListener);
			}
		}
	}

	/**
	 * Forwards a key request whenever any axis reads above 19 in absolute value. For example, x =
	 * -20.5 triggers, while (12, 15, 18) does not. Each qualifying reading vibrates and sends one
	 * request, so one long shake can send several.
	 */
	private SensorEventListener sensorEventListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			float[] values = event.values;
			float x = values[0];
			float y = values[1];
			float z = values[2];

			// shake threshold on any axis
			int shakeThreshold = 19;
			if (Math.abs(x) > shakeThreshold || Math.abs(y) > shakeThreshold || Math.abs(z) > shakeThreshold) {
				Util.vibrate();
				ControlClient.getInstance().sendRequest(new SoftKeyRequest(105));
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}
	};

	@Override
	public void onAppLaunched(LResponse.LResAppLaunched state) {
		BoxLog.d(TAG, "onAppLaunched state = " + state);
		if (state.appType == 2) {
			BoxLog.i(TAG, "game activity name: " + state.cuApp + " control version: " + state.controlVersion + " control path: " + state.controlPath);
			startGameControlActivity(state.cuApp, state.controlPath);
		}
		// Only registers here. Unregistering happens in onLauncherBaseStateChanged when another
		// app becomes current, or in onDestroy.
		if ("com.gartalia.pet".equals(state.cuApp)) {
			if (sensorManager!=null) {
				sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
						SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
	}

	/**
	 * controlPath may be null, as when called from onLauncherBaseStateChanged.
	 */
	void startGameControlActivity(String packageName, String controlPath) {
		Intent intent = new Intent(this, GameControlActivity.class);
		intent.putExtra("GamePackageName", packageName);
		intent.putExtra("ControlPath", controlPath);
		startActivity(intent);
	}

	@Override
	public void onShowSoftInput(String packageName, boolean isHideSoft, int inputType) {
		BoxLog.d(TAG, "onShowSoftInput isHideSoft = " + isHideSoft + " inputType = " + inputType);
		showSoftInputDialog(inputType);
	}

	@Override
	public void onHideSoftInput() {
		mSoftInputDialog.dismiss();
	}

	void showSoftInputDialog(int inputType) {
		mSoftInputDialog.show(inputType);
	}

	public void setInitListener(BaseFrament.InitListener listener) {
		mInitListener = listener;
		// Late registration: if every reply has already arrived, onInitEvent will not run again,
		// so completion is reported here at once.
		if (initCount == 0) {
			if (listener != null) {
				listener.onInitFinished();
			}
		}
	}

	public boolean hasInit() {
		return initCount == 0;
	}

	@Override
	public void onBoxConnected(BoxInfo boxInfo, boolean isOldConnected) {

	}

	@Override
	public void onBoxDisconnected(BoxConnectionManager.DisconnectType type) {
		BoxLog.d("TAG", "onBoxDisconnected");
		finish();
	}

	@Override
	public void onBoxConnectFailed() {
		BoxLog.d("TAG", "onBoxDisconnected");
		finish();
	}

	@Override
	public void onGalleryReqUploadImage() {
		// Accepts any image type; the result returns to onActivityResult under Photo_Pick.
		Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent , Photo_Pick);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		switch (requestCode) {
			case Photo_Pick:
				if (resultCode == RESULT_OK) {
					Uri selectedImageUri = imageReturnedIntent.getData();
					// The URI is resolved to a path because the upload sends a File. This can be
					// null for URIs that getRealFilePath cannot resolve.
					final String realPath = getRealFilePath(this, selectedImageUri);
					BoxLog.i(TAG, "uri: " + selectedImageUri + " real path: " + realPath);


					final HttpClient httpClient = new DefaultHttpClient();
					// Both posts go to port 36663 on the connected box's host address.
					final String host = "http:/"+ BoxConnectionManager.getInstance().getConnectedBox().getHostAddress() +
							         ":36663/";
					final String postStringUri = "postString";

					// The first step announces a count of one item for the gallery id. The image
					// itself is sent only if this request answers 200.
					final HttpPost postCount = new HttpPost(host + postStringUri);
					postCount.setHeader("Accept", "application/json");

					MultipartEntityBuilder builder = MultipartEntityBuilder.create();
					builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
					builder.addTextBody("action", "postCount", ContentType.TEXT_PLAIN);
					builder.addTextBody("id", "com.gartalia.gallery", ContentType.TEXT_PLAIN);
					builder.addTextBody("userInfo", "{\"count\" : 1}", ContentType.TEXT_PLAIN);
					HttpEntity entity = builder.build();
					postCount.setEntity(entity);

					// Both network calls run in the background because Android does not allow
					// network access on the main thread; the task returns nothing to the UI.
					AsyncTask<Object, Void, Void> postCountTask = new AsyncTask<Object, Void, Void>() {
						@Override
						protected Void doInBackground(Object... params) {
							try {
								HttpResponse postCountResponse = httpClient.execute(postCount);

								if (postCountResponse != null) {
									String responseBody = EntityUtils.toString(postCountResponse.getEntity(), "UTF-8");
									Log.i("Post", "postCount response status code " + postCountResponse.getStatusLine().getStatusCode() + " body " + responseBody);

									// Any status other than 200 ends the upload after the response
									// is logged.
									if (postCountResponse.getStatusLine().getStatusCode() == 200) {
										File file = new File(realPath);
										final HttpPost postData = new HttpPost(host + "postData");
										postData.setHeader("Accept", "application/json");

										MultipartEntityBuilder builder = MultipartEntityBuilder.create();
										builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
										builder.addTextBody("action", "postData", ContentType.TEXT_PLAIN);
										builder.addTextBody("id", "com.gartalia.gallery", ContentType.TEXT_PLAIN);
										// The file is sent as image/jpeg under a name built from
										// the current time in milliseconds, whatever format the
										// picked file actually has.
										builder.addBinaryBody("userData", file,ContentType.create("image/jpeg"),"upload_" + System.currentTimeMillis() + ".jpg");
										HttpEntity entity = builder.build();
										postData.setEntity(entity);

										HttpResponse postDataResponse = httpClient.execute(postData);
										if (postDataResponse != null) {
											String postDataResponseBody = EntityUtils.toString(postDataResponse.getEntity(), "UTF-8");
											Log.i("Post", "postData response status code " + postDataResponse.getStatusLine().getStatusCode() + " body " + postDataResponseBody);
										}
									}
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
							return null;
						}
					};
					postCountTask.execute(new Object());
				}
				break;
		}
	}

	/**
	 * Maps a URI to a file-system path. A missing or file scheme uses the URI path; a content
	 * scheme reads the data column of the first row; other schemes and failed lookups return null.
	 */
	public static String getRealFilePath( final Context context, final Uri uri ) {
		if ( null == uri ) {
			BoxLog.i("File", "Uri is null");
			return null;
		} else {
			BoxLog.i("File", "Uri is " + uri);
		}
		final String scheme = uri.getScheme();
		String data = null;
		if ( scheme == null )
			data = uri.getPath();
		else if ( ContentResolver.SCHEME_FILE.equals( scheme ) ) {
			data = uri.getPath();
		} else if ( ContentResolver.SCHEME_CONTENT.equals( scheme ) ) {
			// VideoColumns.DATA is the media-store data column shared by MediaStore media tables,
			// so the query also works for image URIs.
			Cursor cursor = context.getContentResolver().query( uri, new String[] { VideoColumns.DATA }, null, null, null );
			if ( null != cursor ) {
				if ( cursor.moveToFirst() ) {
					int index = cursor.getColumnIndex( VideoColumns.DATA );
					if ( index > -1 ) {
						data = cursor.getString( index );
					}
				}
				// The cursor is closed whether or not a row or column was found.
				cursor.close();
			}
		}
		return data;
	}

	private void asyncSystemTime() {
		// Sends the phone's local time and timezone as a query string built by
		// getDateAndTimeString.
		mCsManager.setBoxSystemTime(mHandler, getDateAndTimeString());
	}

	public String getDateAndTimeString() {
		TimeAndDate systemTime = new TimeAndDate();
		systemTime.is24Hour = DateFormat.is24HourFormat(this) ? 1 : 0;

		// Formatting and then splitting on "-" gives five numeric fields. For example, a time of
		// 09:05 yields "09" and "05", which parse to hour 9 and minute 5, so leading zeros are
		// dropped.
		SimpleDateFormat mmdateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm");
	    String[] splitString = mmdateFormat.format(new Date()).split("-");
	    systemTime.year = Integer.parseInt(splitString[0]);
	    systemTime.month = Integer.parseInt(splitString[1]);
	    systemTime.day = Integer.parseInt(splitString[2]);
	    systemTime.hour = Integer.parseInt(splitString[3]);
	    systemTime.minute = Integer.parseInt(splitString[4]);

		// Date format and both auto flags are fixed values; only is24Hour follows the phone's
		// setting.
		systemTime.dateFormat = "dd-MM-yyyy";
		systemTime.autoTime = 1;
		systemTime.autoTimezone = 1;

		// timezone
		TimeZone tz = TimeZone.getDefault();
		systemTime.timezoneID = tz.getID();

		// The result starts with "?" so it can be appended to a request path, for example
		// "...&hour=9&minute=5&timezoneID=<default zone id>&autoTimeZone=1...".
		return "?year=" + systemTime.year + "&month="
				+ systemTime.month + "&day=" + systemTime.day + "&hour="
				+ systemTime.hour + "&minute=" + systemTime.minute
				+ "&timezoneID=" + systemTime.timezoneID + "&autoTimeZone="
				+ systemTime.autoTimezone
				+ "&dateFormate=" + systemTime.dateFormat
				+ "&is24Hour=" + systemTime.is24Hour;
	}
}
