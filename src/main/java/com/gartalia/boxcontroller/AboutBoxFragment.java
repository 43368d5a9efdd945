package com.gartalia.boxcontroller;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gartalia.boxcontroller.manager.EventCode;
import com.gartalia.boxcontroller.model.OTAState;

import java.text.MessageFormat;

/**
 * Shows the box's current package version, taken from the state object of EventCode.OTAReqState.
 */
public class AboutBoxFragment extends BaseFrament {
	private TextView boxVersion;
	
	@Override
	protected void onVisiable() {
		mControlActivity.getActionBar().setTitle(R.string.about_box);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_about, null);
		boxVersion = (TextView) view.findViewById(R.id.boxVersion);
		handleSingleEvent(true);
		return view;
	}
	
	/**
	 * Uses the cached EventCode.OTAReqState object when there is one. Otherwise it asks the service only if
	 * req is true, with the reply going to mHandler. Returns whether the cached value was used.
	 */
	private boolean handleSingleEvent(boolean req){
		Object otastate = mCsManager.getCacheEventObject(EventCode.OTAReqState);
		boolean load = otastate != null;
		if(load){
			handleEvent(EventCode.OTAReqState, otastate);
		} else if(req){
			mCsManager.OTAReqState(mHandler);
		}
		return load;
	}
	
	@Override
	protected void handleMessage(Message msg) {
		// The reply to the request made in handleSingleEvent
		if (msg.obj != null)
			handleEvent(msg.what, msg.obj);
	}

	private void handleEvent(int eventCode, Object obj){
		switch(eventCode){
		case EventCode.OTAReqState:
			OTAState otaState = (OTAState)obj;
			String info = MessageFormat.format(getString(R.string.box_current_version), otaState.CurOtaPackageVersion);
			boxVersion.setText(info);
			break;
		}
	}
	

}
