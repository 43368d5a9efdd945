/*
 * Shows the box's over-the-air update status and lets the user start the update. State replies
 * reach handleMessage under EventCode.OTAReqState, and onGetOtaState redraws the icon, texts and
 * button from otaState.state. Once a state with a pending update arrives, a timer asks for the
 * state every 3 seconds while the fragment is visible. The button asks the box to start
 * downloading, a Loaded state sends the install request, and a successful install reply is
 * followed a second later by a manual disconnect. Showing the fragment reuses a cached state or
 * asks for one, and a Wi-Fi connection asks again after 1.5 seconds.
 */
package com.gartalia.boxcontroller;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.TextPaint;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.gartalia.boxcontroller.httpserver.ControlHttpServer;
import com.gartalia.boxcontroller.manager.EventCode;
import com.gartalia.boxcontroller.model.OTABase;
import com.gartalia.boxcontroller.model.OTAState;
import com.gartalia.boxcontroller.util.BoxLog;
import com.gartalia.control.sdk.BoxConnectionManager;

import java.text.MessageFormat;
import java.util.Timer;
import java.util.TimerTask;

public class BoxUpdateFragment extends BaseFrament implements ControlHttpServer.WifiConnectListener {
    ImageView ivIcon;
    TextView tvInfo1, tvInfo2, tvUpdateInfo;
    Button btnUpdate;
    Timer mTimer;
    OTAState otaState;
    /**
     * Written on the UI thread in onHiddenChanged and read on the timer thread by MyTimerTask.
     */
    boolean isHidden = false;
    /**
     * Goes true when startTimer schedules mTimer and false when stopTimer cancels it, so repeated
     * state replies never stack a second timer.
     */
    boolean timerStart = false;

    /**
     * Runs on the Timer's own thread, so it only sends the request and leaves all view work to
     * handleMessage.
     */
    class MyTimerTask extends TimerTask {

        @Override
        public void run() {
            // A tick that fires just after the fragment is hidden sends no request, even if the
            // cancel has not yet taken effect.
            if (!isHidden) {
                mCsManager.OTAReqState(mHandler);
            }
        }
    }

    @Override
    protected boolean saveWhenSwitch() {
        return true;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        isHidden = hidden;
        // Hiding stops polling at once; showing again may restart it through onGetOtaState when
        // the state still has a pending update.
        if (hidden) {
            stopTimer();
        } else {
            // Reuses the last cached OTA state if there is one, so the screen fills without
            // waiting for the box. Otherwise it asks for the state.
            Object object = mCsManager.getCacheEventObject(EventCode.OTAReqState);
            if (object == null) {
                mCsManager.OTAReqState(mHandler);
            } else {
                otaState = (OTAState) object;
                onGetOtaState();
            }
            mControlActivity.getActionBar().setTitle(R.string.BoxUpdate);
        }
    }

    @Override
    protected void onVisiable() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_box_update, null);
        ivIcon = (ImageView) view.findViewById(R.id.ivIcon);
        tvInfo1 = (TextView) view.findViewById(R.id.tvInfo1);
        tvInfo2 = (TextView) view.findViewById(R.id.tvInfo2);
        tvUpdateInfo = (TextView) view.findViewById(R.id.tvUpdateInfo);
        tvUpdateInfo.setMovementMethod(ScrollingMovementMethod.getInstance());
        tvUpdateInfo.setText("");
        btnUpdate = (Button) view.findViewById(R.id.btnUpdate);
        // Stays hidden until a state with a pending update is drawn, so no download can be
        // requested before the box has reported one.
        btnUpdate.setVisibility(View.INVISIBLE);
        btnUpdate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mCsManager.OTAReqStartLoad(mHandler);
            }
        });
        // Paired with the unregister call in onDestroy.
        ControlHttpServer.getInstance().resigterWifiConnectListener(this);
        return view;
    }

    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what) {
            case EventCode.OTAReqState:
                // A reply with no object keeps the previous otaState; if there was none,
                // onGetOtaState draws the error text.
                if (msg.obj != null) {
                    otaState = (OTAState) msg.obj;
                }
                onGetOtaState();
                break;
            case EventCode.OTAReqStartLoad:
                if (msg.obj != null) {
                    OTABase result = (OTABase) msg.obj;
                    // Only a failure is shown, as a short toast with the box's error text.
                    // Progress after a success comes from the polled state.
                    if (!result.success()) {
                        Toast.makeText(mControlActivity, result.error, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case EventCode.OTAReqInstallPkg:
                if (msg.obj != null) {
                    OTABase result = (OTABase) msg.obj;
                    if (result.success()) {
                        // After a successful install reply, waits one second and then treats the box
                        // as manually disconnected.
                        mHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                mControlActivity
                                        .onBoxDisconnected(BoxConnectionManager.DisconnectType.Manual);
                            }
                        }, 1000);
                    }
                }
                break;

        }
    }

    void onGetOtaState() {
        if (otaState != null && otaState.success()) {
            tvInfo2.setVisibility(View.VISIBLE);
            // A box with no network turns tvInfo2 into an underlined link that opens WifiFragment,
            // with no update button.
            if (OTAState.Disconnect.equals(otaState.state)) {
                tvInfo1.setText(MessageFormat.format(getString(R.string.box_version),
                        otaState.CurOtaPackageVersion));
                tvInfo2.setText(Html.fromHtml(getString(R.string.box_update_disconnect1) + "<u>"
                        + getString(R.string.box_update_disconnect2) + "</u>"));
                tvInfo2.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mControlActivity.switchFragment(WifiFragment.class);
                    }
                });
                btnUpdate.setVisibility(View.INVISIBLE);
                ivIcon.setImageResource(R.drawable.box_update_normal);
            } else {
                // Resets the color and turns off clicks so the Wi-Fi link set in the Disconnect
                // case stops firing once the box reports another state.
                tvInfo2.setTextColor(getResources().getColor(R.color.action_text_normal));
                tvInfo2.setClickable(false);
                if (OTAState.NoUpdate.equals(otaState.state)) {
                    tvInfo1.setText(MessageFormat.format(getString(R.string.box_version),
                            otaState.CurOtaPackageVersion));
                    tvInfo2.setText(R.string.box_newest_version_tip);
                    btnUpdate.setVisibility(View.INVISIBLE);
                    ivIcon.setImageResource(R.drawable.box_update_finish);
                } else {
                    // Update and Stopped both leave the button clickable. Only the label differs:
                    // update now for Update, continue download for Stopped.
                    if (OTAState.Update.equals(otaState.state) || OTAState.Stopped.equals(otaState.state)) {
                        btnUpdate.setText(OTAState.Update.equals(otaState.state) ? getString(R.string.ota_update_now)
                                : getString(R.string.ota_continue_download));
                        btnUpdate.setClickable(true);
                    } else if (OTAState.Loading.equals(otaState.state)) {
                        btnUpdate.setClickable(false);
                        // The percent is appended right after the label with no separator, e.g.
                        // label plus 42.
                        btnUpdate.setText(getString(R.string.ota_downloading) + otaState.percent);
                    } else if (OTAState.Loaded.equals(otaState.state)) {
                        btnUpdate.setClickable(false);
                        btnUpdate.setText(getString(R.string.ota_intalling));
                        // The reply to this request is handled under EventCode.OTAReqInstallPkg in
                        // handleMessage.
                        mCsManager.OTAReqInstallPkg(mHandler);
                    } else if (OTAState.checking_pgk.equals(otaState.state)) {
                        btnUpdate.setClickable(false);
                        btnUpdate.setText(getString(R.string.ota_checking));
                    }
                    // Every state with a pending update shows the version details and keeps polling
                    ivIcon.setImageResource(R.drawable.box_update_normal);
                    tvInfo1.setText(MessageFormat.format(getString(R.string.box_current_version),
                            otaState.CurOtaPackageVersion));
                    // The single-float setTextSize takes scaled pixels, so these sizes follow the
                    // user's font scale.
                    tvInfo1.setTextSize(14f);
                    tvInfo1.setTextColor(getResources().getColor(R.color.blue_6082b7));
                    tvInfo2.setText(MessageFormat.format(getString(R.string.box_new_version),
                            otaState.OtaPackageVersion));
                    tvInfo2.setTextSize(17f);
                    TextPaint tp = tvInfo2.getPaint();
                    // Fake bold is set on the view's shared paint and is not cleared by any other
                    // branch.
                    tp.setFakeBoldText(true);
                    tvUpdateInfo.setText(MessageFormat.format(getString(R.string.update_test),
                            otaState.Description));
                    btnUpdate.setVisibility(View.VISIBLE);
                    // Only this branch starts polling. The Disconnect and NoUpdate branches leave
                    // a running timer going until the fragment is hidden or destroyed.
                    startTimer();
                }
            }
        } else {
            // A missing or failed state hides tvInfo2 and the button until a state succeeds.
            tvInfo1.setText(getString(R.string.ota_get_error));
            tvInfo2.setVisibility(View.INVISIBLE);
            btnUpdate.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Idempotent: while timerStart is true it does nothing, so each polled reply can call it
     * safely.
     */
    void startTimer() {
        if (!timerStart) {
            if (mTimer != null) {
                stopTimer();
            }
            // A new Timer is needed each time because a cancelled Timer cannot be scheduled again.
            mTimer = new Timer("OTA Timer");
            // Polls the box state every 3000 ms, starting at once. Each reply comes back as
            // EventCode.OTAReqState and redraws the screen through onGetOtaState.
            mTimer.schedule(new MyTimerTask(), 0, 3000);
            timerStart = true;
        }
    }

    void stopTimer() {
        if (mTimer != null) {
            // Timer.cancel discards all pending ticks. A run already in progress may still finish
            // and send one more request.
            mTimer.cancel();
            mTimer = null;
            // Clearing the flag together with the reference lets the next startTimer build a fresh
            // timer.
            timerStart = false;
        }
    }

    /**
     * Switches emphasis between the two lines: with an update tvInfo1 is blue and small and
     * tvInfo2 big, without one tvInfo1 is big in the normal color and tvInfo2 small.
     */
    void setTextInfo(boolean hasUpdate) {
        Resources resource = getResources();
        if (hasUpdate) {
            tvInfo1.setTextColor(resource.getColor(R.color.blue_6082b7));
            tvInfo1.setTextSize(resource.getDimension(R.dimen.text_small_size_14dp));
            tvInfo2.setTextSize(resource.getDimension(R.dimen.text_big_size_17dp));
        } else {
            tvInfo1.setTextColor(getResources().getColor(R.color.action_text_normal));
            tvInfo1.setTextSize(resource.getDimension(R.dimen.text_big_size_17dp));
            tvInfo2.setTextSize(resource.getDimension(R.dimen.text_small_size_14dp));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Polling and the Wi-Fi listener end with the screen.
        stopTimer();
        ControlHttpServer.getInstance().unResigterWifiConnectListener(this);
    }

    @Override
    public void onWifiConnected(String ssid) {
        BoxLog.d("BoxUpdateFragment", "onWifiConnected");
        // Waits 1.5 seconds after the Wi-Fi connection before asking for the state.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                mCsManager.OTAReqState(mHandler);
            }
        }, 1500);
    }

    /**
     * No action: the screen keeps its last drawn state until the next reply.
     */
    @Override
    public void onWifiConnectedFail(int reason, String ssid) {
    }

    @Override
    public void onWifiDisconnected() {
    }
}
