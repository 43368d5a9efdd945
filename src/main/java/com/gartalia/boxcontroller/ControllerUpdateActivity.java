/*
 * Shows the app's current version and a "new" icon when a newer version is known. The known
 * version comes from shared preferences on start and from the Update listener after the user taps
 * the check button. Each check result is stored, so the icon can appear on a later start without
 * checking again.
 */
package com.gartalia.boxcontroller;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.gartalia.boxcontroller.util.Util;
import com.gartalia.common.util.SharePrefence;
import com.gartalia.common.util.modifiable.ClientInfo;
import com.gartalia.common.util.modifiable.SharePrefrenceKey;
import com.gartalia.libsdk.update.Update;

public class ControllerUpdateActivity extends Activity implements Update.UpdateListener {

	SharePrefence mSp = SharePrefence.getDefault();
	
	private TextView tvVersion;
	private ImageView ivIconNew;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_controller_update);
		
		tvVersion = (TextView) findViewById(R.id.tvVersion);
		ivIconNew = (ImageView) findViewById(R.id.ivIconNew);
		String version = Util.getFullVername();
		tvVersion.setText(String.format(getString(R.string.current_version), version));
		
		// Defaults to the current version, so with nothing stored both strings match and the icon
		// stays hidden.
		String lastVersion = mSp.getString(SharePrefrenceKey.LastCheckedControlVersion, version);
		checkNewVersion(version, lastVersion);
		findViewById(R.id.check_update_btn).setOnClickListener(listener);
		getActionBar().setTitle(R.string.about_controller);
	}

	 @Override  
	    public boolean onOptionsItemSelected(MenuItem item) { 
	    	switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;

			default:
				break;
			}
	        return super.onOptionsItemSelected(item);  
	    } 
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private  View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			checkUpdateAction();
		}
	};
	private void checkUpdateAction() {
		// Without a network only a toast is shown and no Update object is created.
		if (Util.isNetworkAvailable()) {
			Update mUpdate = new Update(this, this);
			mUpdate.checkUpdate(ClientInfo.ClientId, true);
		} else {
			Util.showToast(getString(R.string.has_no_using_network), Toast.LENGTH_SHORT);
		}
	}
	/**
	 * Compares dot-separated numeric segments from the left, and the first unequal pair decides.
	 * Example: "1.2.3" against "1.3.0" is equal at 1, then 2 < 3, so the icon shows. "1.10"
	 * against "1.9" stops at 10 > 9 and hides it, because segments compare as numbers, not text.
	 * Versions with different segment counts, such as "1.2" and "1.2.1", always hide it. A segment
	 * that does not parse throws, which is caught, and the icon stays hidden.
	 */
	private void checkNewVersion(String curVer, String newVer) {
		boolean hasNewVersion = false;
		try {
			String[] v1 = curVer.split("\\.");
			String[] v2 = newVer.split("\\.");
			if (v1.length == v2.length) {
				// the first differing segment decides
				for (int i = 0; i < v1.length; i++) {
					int cur = Integer.valueOf(v1[i]);
					int latest = Integer.valueOf(v2[i]);
					if (cur < latest) {
						hasNewVersion = true;
						break;
					} else if (cur > latest) {
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        ivIconNew.setVisibility(hasNewVersion ? View.VISIBLE : View.GONE);
	}
	@Override
	public void onCheckedUpdate(String newVersion) {
		checkNewVersion(Util.getFullVername(), newVersion);
		// Stored after the comparison so the next onCreate can show the icon without a new check.
		mSp.putString(SharePrefrenceKey.LastCheckedControlVersion, newVersion);
	}

}
