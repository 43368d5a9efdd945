/*
 * Base class for the app's fragments, which may only be attached to ControlActivity. Each instance
 * takes the ControlServiceManager and ControlHttpServer singletons and builds a Handler that
 * passes replies to the overridable handleMessage, but only while the fragment is still reachable
 * and added. The lifecycle callbacks log through BoxLog. onStart and onHiddenChanged call
 * onVisiable whenever the fragment is shown, and subclasses use it to set the action bar title.
 * Options menus are switched on in onCreate, and the home item acts as Back.
 */
package com.gartalia.boxcontroller;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;

import com.gartalia.boxcontroller.httpserver.ControlHttpServer;
import com.gartalia.boxcontroller.manager.ControlServiceManager;
import com.gartalia.boxcontroller.util.BoxLog;

import java.lang.ref.WeakReference;

public abstract class BaseFrament extends Fragment {
	/**
	 * The default is replaced in the constructor by the runtime subclass's simple name, so the log
	 * lines name the concrete fragment.
	 */
	protected String TAG = BaseFrament.class.getSimpleName();
	protected ControlActivity mControlActivity;
	protected ControlServiceManager mCsManager;
	protected ControlHttpServer mHttpServer;
	protected Handler mHandler;
	
	
	public BaseFrament(){
		TAG = this.getClass().getSimpleName();
		mCsManager = ControlServiceManager.getInstance();
		mHttpServer = ControlHttpServer.getInstance();
		// Handler() with no arguments binds to the Looper of the thread that runs this
		// constructor, so every reply posted to mHandler is handled on that thread.
		mHandler = new LeakHandler(this){
			@Override
			public void safeHanldeMessage(Message msg) {
				BaseFrament.this.handleMessage(msg);
			};
		};
	}
	
	/**
	 * Holds the fragment weakly and drops any message that arrives once the fragment is gone or no
	 * longer added, for example a service reply delivered after onDetach.
	 */
	public class LeakHandler extends Handler {
        private WeakReference<Fragment> mOuter;  
        public LeakHandler(Fragment fragment) {  
            mOuter = new WeakReference<Fragment>(fragment);  
        }  
        @Override  
        public final void handleMessage(Message msg) {  
        	Fragment fragment = mOuter.get();
            if (fragment != null && fragment.isAdded()) {  
                //执行相关的业务逻辑操作  
                safeHanldeMessage(msg);
            }  
        }  
        
        protected void safeHanldeMessage(Message msg){
        	
        }  
    }  
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		BoxLog.v(TAG, "onAttach activity = "+activity);
		// mControlActivity is used by subclasses (the action bar, inflaters, dialogs), so any
		// other host activity fails at attach time.
		if(activity instanceof ControlActivity){
			mControlActivity = (ControlActivity)activity;
		} else {
			throw new RuntimeException("only attatch to ControlActivity");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for the
		// fragment.
		setHasOptionsMenu(true);
		BoxLog.v(TAG, "onCreate savedInstanceState = "+savedInstanceState);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int itemId = item.getItemId();
        // The action bar home item is handled here as Back and reported as consumed; every other
        // item's result comes from the superclass.
        if (itemId == android.R.id.home) {
        	mControlActivity.onBackPressed();
        } else {
        	result = super.onOptionsItemSelected(item);
        }
		return result;
	}
	
	/**
	 * Called each time the fragment becomes visible, from both onStart and unhiding.
	 */
	protected abstract void onVisiable();

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		BoxLog.v(TAG, "onHiddenChanged hidden = "+hidden);
		if(!hidden){
			onVisiable();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		BoxLog.v(TAG, "onActivityCreated ");
	}

	@Override
	public void onStart() {
		super.onStart();
		BoxLog.v(TAG, "onStart ");
		// Routes start through the same path as unhiding, so onVisiable also runs when the
		// fragment first appears, and not for a fragment that starts hidden.
		onHiddenChanged(isHidden());
	}

	@Override
	public void onResume() {
		super.onResume();
		BoxLog.v(TAG, "onResume ");
	}

	@Override
	public void onPause() {
		super.onPause();
		BoxLog.v(TAG, "onPause ");
	}

	@Override
	public void onStop() {
		super.onStop();
		BoxLog.v(TAG, "onStop ");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		BoxLog.v(TAG, "onDestroyView ");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		BoxLog.v(TAG, "onDestroy ");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		BoxLog.v(TAG, "onDetach ");
	}
	
	/**
	 * Default no-op; subclasses receive mHandler's messages here only while the fragment is added.
	 */
	protected void handleMessage(Message msg) {
		
	}
	
	protected boolean saveWhenSwitch(){
		return true;
	}
	
	/**
	 * Callbacks for the end of initialization as a whole and for each finished event with its code
	 * and result object.
	 */
	public interface InitListener {
		void onInitFinished();
		void onInitEventFinished(int eventCode, Object eventObj);
	}
	
}
