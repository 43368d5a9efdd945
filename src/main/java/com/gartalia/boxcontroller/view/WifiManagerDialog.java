/*
 * Builds and shows the Wi-Fi dialogs for one activity: a connected network, a saved network, a
 * network that needs a password, and a connection error. Each show method first dismisses the
 * dialog shown last, inflates its own layout, and fills the SSID and a signal-level text. Its
 * buttons dismiss the dialog before calling the DialogEventListener given at construction. Every
 * dialog passes through showDialog, which records it in mCurrentShowDialog so the next show call
 * can close it. The password dialog also raises the soft keyboard when shown and hides it when
 * closed.
 */
package com.gartalia.boxcontroller.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gartalia.boxcontroller.R;
import com.gartalia.boxcontroller.model.WifiNode;
import com.gartalia.boxcontroller.model.WifiState;

public class WifiManagerDialog {

    /**
     * The last dialog passed to showDialog. It is not cleared on dismiss, so it can point at a
     * dialog that is already closed.
     */
    private Dialog mCurrentShowDialog;
    private Activity mActivity;
    private DialogEventListener mDialogEventListener;

    public WifiManagerDialog(Activity activity,
        DialogEventListener listener) {
        mActivity = activity;
        mDialogEventListener = listener;
        // Taken once here and used only by the password dialog to show and hide the keyboard.
        imInputMethodManager = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Shows a network that is connected now; OK asks the listener to forget it.
     */
    public void showConnectedWifiDialog(final WifiNode node) {
        dissmissCurrentDialog();
        final Dialog dialog = new Dialog(mActivity, R.style.Dialog_Gartalia);
        final View contentView = mActivity.getLayoutInflater().inflate(R.layout.dialog_wifi_connected, null);
        TextView tvSSid = (TextView) contentView.findViewById(R.id.tvSSid);
        tvSSid.setText(node.ssid);
        TextView tvRssi = (TextView)contentView.findViewById(R.id.tvRssi);
        tvRssi.setText(getRssiLevelStr(node.getRssiLevel()));
        Button btnCancel = (Button) contentView.findViewById(R.id.btnCancel);
        Button btnOk = (Button) contentView.findViewById(R.id.btnOk);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                mDialogEventListener.onClickForgetNetwork(node);
            }
        });
        dialog.setContentView(contentView);
        showDialog(dialog);
    }

    /**
     * For a saved network, OK asks the listener to connect and Ignore asks it to forget; Cancel
     * reports nothing.
     */
    public void showSavedWifiDialog(final WifiNode node) {
        dissmissCurrentDialog();
        final Dialog dialog = new Dialog(mActivity, R.style.Dialog_Gartalia);
        final View contentView = mActivity.getLayoutInflater().inflate(R.layout.dialog_wifi_saved, null);
        TextView tvSSid = (TextView) contentView.findViewById(R.id.tvSSid);
        tvSSid.setText(node.ssid);
        TextView tvRssi = (TextView)contentView.findViewById(R.id.tvRssi);
        tvRssi.setText(getRssiLevelStr(node.getRssiLevel()));
        Button btnCancel = (Button) contentView.findViewById(R.id.btnCancel);
        Button btnOk = (Button) contentView.findViewById(R.id.btnOk);
        Button btnIgnore = (Button) contentView.findViewById(R.id.btnIgnore);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                mDialogEventListener.onClickConnectNetwork(node);
            }
        });
        btnIgnore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                mDialogEventListener.onClickForgetNetwork(node);
            }
        });
        dialog.setContentView(contentView);
        showDialog(dialog);
    }

    InputMethodManager imInputMethodManager;
    /**
     * Asks for a password for a network that is not saved; the listener gets the node and the
     * trimmed password.
     */
    public void showConfigueWifiDialog(final WifiNode node) {
        dissmissCurrentDialog();
        final Dialog dialog = new Dialog(mActivity, R.style.Dialog_Gartalia);
        final View contentView = mActivity.getLayoutInflater().inflate(R.layout.dialog_wifi_unconnected, null);
        TextView tvSSid = (TextView) contentView.findViewById(R.id.tvSSid);
        tvSSid.setText(node.ssid);
        TextView tvRssi = (TextView)contentView.findViewById(R.id.tvRssi);
        tvRssi.setText(getRssiLevelStr(node.getRssiLevel()));
        final EditText etvPassword = (EditText) contentView.findViewById(R.id.etvPassword);
        Button btnCancel = (Button) contentView.findViewById(R.id.btnCancel);
        Button btnOk = (Button) contentView.findViewById(R.id.btnOk);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Hides the keyboard raised by the show listener, using the password field's
                // window token.
                imInputMethodManager.hideSoftInputFromWindow(etvPassword.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = etvPassword.getText().toString().trim();
                // Trimmed input under 6 characters keeps the dialog open with a toast and reports
                // nothing. For example, "  abc12 " trims to 5 characters and is refused, while
                // "abc123" passes.
                if (password.length() < 6) {
                    Toast.makeText(mActivity, mActivity.getString(R.string.wifi_input_lenth_tip), Toast.LENGTH_SHORT)
                        .show();
                    return;
                }
                dialog.dismiss();
                imInputMethodManager.hideSoftInputFromWindow(etvPassword.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                mDialogEventListener.onClickConfigueWifi(node, password);
            }
        });
        dialog.setContentView(contentView);
        // The keyboard is requested in onShow, once the dialog window exists, not before show is
        // called.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                imInputMethodManager.showSoftInput(etvPassword, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        showDialog(dialog);
    }

    /**
     * Shows why a connection failed; both buttons only dismiss.
     */
    public void showConnectErrorDialog(int reason, String ssid) {
        dissmissCurrentDialog();
        final Dialog dialog = new Dialog(mActivity, R.style.Dialog_Gartalia);
        final View contentView = mActivity.getLayoutInflater().inflate(R.layout.dialog_wifi_error, null);
        TextView tvReson = (TextView) contentView.findViewById(R.id.tvReson);
        // A wrong password shows its own text, and any other reason shows the generic error.
        tvReson.setText(reason == WifiState.REASON_WIFI_CONNECT_FAIL_AUTH ? R.string.wifi_password_error : R.string.wifi_other_error);
        Button btnCancel = (Button) contentView.findViewById(R.id.btnCancel);
        Button btnOk = (Button) contentView.findViewById(R.id.btnOk);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(contentView);
        showDialog(dialog);
    }

    /**
     * Records the dialog before showing it so the next dissmissCurrentDialog closes it; touches
     * outside the dialog do not close it.
     */
    private void showDialog(Dialog dialog) {
        mCurrentShowDialog = dialog;
        mCurrentShowDialog.setCanceledOnTouchOutside(false);
        mCurrentShowDialog.show();
    }

    /**
     * Called at the start of every show method, so this object has at most one of its dialogs open
     * at a time.
     */
    private void dissmissCurrentDialog() {
        if (mCurrentShowDialog != null) {
            mCurrentShowDialog.dismiss();
        }
    }

    /**
     * Maps level 0 to wifi_level_4, 1 to wifi_level_3, 2 to wifi_level_2 and 3 to wifi_level_1.
     * Any other value, such as -1 or 4, also gives wifi_level_4.
     */
    private String getRssiLevelStr(int level){
        String levelStr;
        switch (level) {
            case 0:
                levelStr = mActivity.getString(R.string.wifi_level_4);
                break;
            case 1:
                levelStr = mActivity.getString(R.string.wifi_level_3);
                break;
            case 2:
                levelStr = mActivity.getString(R.string.wifi_level_2);
                break;
            case 3:
                levelStr = mActivity.getString(R.string.wifi_level_1);
                break;
            default:
                levelStr = mActivity.getString(R.string.wifi_level_4);
        }
        return levelStr;
    }

    /**
     * Receives the user's choice after the dialog is dismissed; the methods are called from button
     * click handlers.
     */
    public interface DialogEventListener {
        void onClickConnectNetwork(WifiNode node);
        void onClickConfigueWifi(WifiNode node, String password);
        void onClickForgetNetwork(WifiNode node);
    }
}
