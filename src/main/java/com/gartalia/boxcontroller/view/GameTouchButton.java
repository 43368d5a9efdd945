/*
 * Builds a touchable image from one config component: the component's center and size, given in a
 * 2208 by 1242 coordinate space, are scaled to the display's pixel size and turned into
 * RelativeLayout size and margins. The constructor strips an assets prefix from the resource
 * folder and hands off to the image loader. The loader joins that folder with the two image names,
 * decodes a resting and a pressed picture and swaps between them on touch down and up. The display
 * size sits in static fields, so each new button overwrites the values every other instance sees.
 */
package com.gartalia.boxcontroller.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.gartalia.boxcontroller.model.GameConfigComponent;
import com.gartalia.boxcontroller.util.BoxLog;

import java.io.IOException;
import java.io.InputStream;

public class GameTouchButton extends ImageView{
	String TAG = getClass().getSimpleName();
	private String normalBgPic;
	private String highlightedBgPic;
	private RelativeLayout.LayoutParams layoutParams;
	private String resourcePath;

	
	public GameTouchButton(Context context) {
		super(context);
	}
	public GameTouchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public GameTouchButton(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * 获取全局属性
	 */
	static int AndroidWindowSizeW;
	static int AndroidWindowSizeH;
	
	//苹果上的长宽
	static float AppleWindowSizeW = 2208;
	/**
	 * Both design sizes are floats, so the ratios below divide in floating point rather than
	 * integer arithmetic.
	 */
	static float AppleWindowSizeH = 1242;
	
	/**
	 * Needs an Activity context, because the context is cast to reach the window manager;
	 * config_path is joined directly in front of each image name, so it needs its own trailing
	 * separator.
	 */
	public  GameTouchButton(Context context, GameConfigComponent comp,String config_path){
		super(context);
		
		// The display metrics give the full screen size in pixels, which is the target space for
		// the scaling below.
		DisplayMetrics outMetrics = new DisplayMetrics();
		((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		AndroidWindowSizeW = outMetrics.widthPixels;
		AndroidWindowSizeH = outMetrics.heightPixels;
		BoxLog.i(TAG, "resource path "+ config_path);
		
		normalBgPic = comp.normollStr;
		highlightedBgPic = comp.HeightStr;
		float sizeW = comp.sizeW;
		// comp.sizeH acts as a ratio of the width: sizeW 200 with sizeH 0.5 gives a height of 100
		// in config units.
		float sizeH = comp.sizeH*sizeW;
		float centerX = comp.centerX;
		float centerY = comp.centerY;
		// Each axis scales by its own ratio; on a 1920 by 1080 screen both ratios are about 0.87,
		// so centerX 1104 maps to 960 and sizeW 200 to 173 after truncation.
		int centerAndoridX = (int) (AndroidWindowSizeW/AppleWindowSizeW*centerX);
		int centerAndoridY = (int) (AndroidWindowSizeH/AppleWindowSizeH*centerY);
		int sizeAndroidW = (int) (AndroidWindowSizeW/AppleWindowSizeW*sizeW);
		int sizeAndroidH = (int) (AndroidWindowSizeH/AppleWindowSizeH*sizeH);
		layoutParams = new  RelativeLayout.LayoutParams(sizeAndroidW, sizeAndroidH);
		// Margins place the top-left corner, so half the size is taken off the center: with the
		// numbers above the left margin is 960 - 86 = 874.
		layoutParams.setMargins(centerAndoridX - sizeAndroidW/2, centerAndoridY - sizeAndroidH/2, 0, 0);
		this.setLayoutParams(layoutParams);
		
		// 以 file:///android_asset/ 开头的路径从 assets 中读取
		boolean isAssetsPath = false;
		resourcePath = config_path;
		if(resourcePath.length()>22){
			if(resourcePath.substring(0, 22).equals("file:///android_asset/")){
				isAssetsPath = true;
				resourcePath = resourcePath.substring(22,resourcePath.length());
				BoxLog.i(TAG, "Asset resource config path: "+resourcePath);
			}
		}
		initButtonBackground(isAssetsPath);
	}
	

	/**
	 * Loads both state images and wires the touch swap; when neither image decodes it returns
	 * early, leaving the view with no image and no touch listener.
	 */
	private void initButtonBackground(boolean isAssertsFile){
		//-- 先获取两张背景图片
		String bgPicN = resourcePath+normalBgPic;
		String bgPicH = resourcePath+highlightedBgPic;
		// A name without a .png ending gets one appended: 'fire' becomes 'fire.png' (lastIndexOf
		// gives -1, so the whole string is compared) and 'fire.jpg' becomes 'fire.jpg.png'.
		String bgPicNExtension = bgPicN.substring(bgPicN.lastIndexOf(".")+1);
		String bgPicHExtension = bgPicH.substring(bgPicH.lastIndexOf(".")+1);
		
		Bitmap  bitmapHighlight = null;
		Bitmap  bitmapNormal= null;
		if(!bgPicNExtension.equals("png")){
			bgPicN = bgPicN +".png";
		}
		if(!bgPicHExtension.equals("png")){
			bgPicH = bgPicH +".png";
		}
		if(isAssertsFile){
			bitmapHighlight = decodeAsset(bgPicH);
			bitmapNormal = decodeAsset(bgPicN);
		}else{
			bitmapHighlight = BitmapFactory.decodeFile(bgPicH);
			bitmapNormal = BitmapFactory.decodeFile(bgPicN);
		}
		
		 // When both reads fail, the same full names are retried as asset names, so a file path is
		 // looked up whole inside the assets.
		 if(bitmapHighlight==null && bitmapNormal==null){
			bitmapHighlight = decodeAsset(bgPicH);
			bitmapNormal = decodeAsset(bgPicN);
		 }
		 
		 if(bitmapHighlight==null && bitmapNormal==null){
			 return;
		 }
		 
		 // 缺少其中一张图片时用另一张代替
		 final Drawable drawableH;
		 if(bitmapHighlight!=null){
			 drawableH = new BitmapDrawable(getResources(), bitmapHighlight); 
		 }else{
			 drawableH = new BitmapDrawable(getResources(), bitmapNormal); 
		 }
		 
		 final Drawable  drawableN;
		 if(bitmapNormal!=null){
			 drawableN = new BitmapDrawable(getResources(), bitmapNormal);
		 }else{
			 drawableN = new BitmapDrawable(getResources(), bitmapHighlight); 
		 }
		 
		 setImageDrawable(drawableN);
		 // Returning true consumes the gesture so this view keeps getting its events; only down
		 // and up change the picture, and other actions leave whichever one is showing.
		 setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if((event.getAction()) == MotionEvent.ACTION_DOWN){
					GameTouchButton.this.setImageDrawable(drawableH);
				}else if((event.getAction()) == MotionEvent.ACTION_UP){
					GameTouchButton.this.setImageDrawable(drawableN);
				}
				return true;
			}
			});
			
	}

	/**
	 * Decodes one image from the assets and closes its stream; null when it is missing.
	 */
	private Bitmap decodeAsset(String name) {
		try (InputStream is = getContext().getAssets().open(name)) {
			return BitmapFactory.decodeStream(is);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

}
