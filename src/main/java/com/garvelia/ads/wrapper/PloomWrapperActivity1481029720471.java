/*
 * Adds a banner ad above an activity's content and forwards the activity's lifecycle, back-button
 * and key events to an ad network manager. Ad setup does not run in onCreate; it runs once, on the
 * first onResume, through initAds. initAds reads the resource package name, inflates the banner,
 * builds the manager by reflection and places the banner at the top of the content frame. Resize
 * events from the banner then push the content down by the banner's height. Every forwarding
 * method checks adNetworkManager for null, so a failed setup leaves the activity working without
 * ads.
 */
package com.garvelia.ads.wrapper;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zalvevik.gba.FileBrowserActivity;
import com.garvelia.ads.AdNetworkManagerBase;
import com.garvelia.ads.PloomLinearLayout;
import com.garvelia.ads.ViewUtil;
import com.garvelia.ads.data.vo.AdOptionVO;
import com.garvelia.ads.data.vo.AppScreenVO;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;

public class PloomWrapperActivity1481029720471 extends FileBrowserActivity {

	private PloomLinearLayout bannerView;

	private ViewGroup rootGroup;
	private View contentView;

	protected AdNetworkManagerBase adNetworkManager;

	/**
	 * Guards initAds so it runs only on the first onResume, not on each return to the foreground.
	 */
	protected boolean initialized = false;
	protected String resourcePackageName = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	protected void initAds(){
		//Resource package name comes from an asset, falling back to this app's package
		try {
			InputStream in = getAssets().open("moolpx_pkg.cfg");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int c;
			// Reads the asset one byte at a time. toString decodes with the default charset, and
			// trim drops a trailing newline or other surrounding whitespace from the name.
			while ((c = in.read()) != -1) 
			    out.write(c);
			in.close();
			resourcePackageName = out.toString().trim();
		} catch (Exception e) {
			// Any failure to open or read the asset lands here, so the banner lookup always has a
			// package name to use.
			resourcePackageName = getPackageName();
		}

		//**********************************************
		//BANNER VIEW
		//**********************************************
		ViewUtil.RESOURCE_PACKAGE_NAME = resourcePackageName;
		try {
			// If the layout is not found, getIdentifier returns 0 and inflating id 0 throws. The
			// catch below absorbs that, which leaves bannerView null.
			int layoutId = getApplication().getResources().getIdentifier("moolpx_view_banner", "layout", ViewUtil.RESOURCE_PACKAGE_NAME);
			
			bannerView = (PloomLinearLayout) getLayoutInflater().inflate(layoutId, null);
			// The banner stays hidden until its first resize has moved the content down, so it
			// never covers the content.
			bannerView.setVisibility(View.INVISIBLE);
			bannerView.setOnPloomViewChangedListener(new PloomLinearLayout.OnPloomViewChanged() {
				
				@Override
				public void onResized(int width, int height) {
					updateContentMargin(height);
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		rootGroup = this.findViewById(android.R.id.content);

		//**********************************************
		//RESOLVE VIEW POSITION AND LAYOUT
		//**********************************************
		try {
			// If reflection fails, adNetworkManager stays null and getScreenVO throws. The outer
			// catch takes that, the field stays null, and every lifecycle forward is then skipped.
			initNetworks(bannerView);
			AppScreenVO screenVO = adNetworkManager.getScreenVO();
			// Having no screen configuration turns ads off by dropping the manager, which all
			// later null checks rely on.
			if(screenVO == null)
				adNetworkManager = null;
			else {

				AdOptionVO optionVO = screenVO.getFirstOption("banner");
				if(optionVO != null){
					int imageAdHeight = 50;
					FrameLayout.LayoutParams imageAdLayoutParams;
					// For these two network codes the banner gets a fixed height of 50 dp,
					// converted to pixels. Any other network wraps its content.
					if(optionVO.networkCode.equals("stap") || optionVO.networkCode.equals("mobvista") ){
						imageAdHeight = (int) ViewUtil.convertDpToPixel(imageAdHeight, this);
						imageAdLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imageAdHeight, Gravity.TOP);
					}
					else
						imageAdLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);

					// Appending at index getChildCount() makes the banner the last child, so it
					// draws over the frame. This also keeps the app's own content at index 0 for
					// updateContentMargin.
					rootGroup.addView(bannerView, rootGroup.getChildCount(), imageAdLayoutParams);

				}
				// The manager's create callback fires here, on the first resume, because that is
				// when the manager comes into being.
				adNetworkManager.onActivityCreate();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//<CUSTOM FOR ALIGNING VIEWS>
	private void updateContentMargin(int height) {
		// Relies on the content view staying at child 0 because the banner was appended last. The
		// cast needs the content frame to hand out FrameLayout params.
		contentView = rootGroup.getChildAt(0);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)contentView.getLayoutParams();
		// Setting the top margin to the banner's reported height moves the content just below the
		// banner.
		params.topMargin = height;
		contentView.setLayoutParams(params);
		bannerView.setVisibility(View.VISIBLE);
	}
	//</CUSTOM FOR ALIGNING VIEWS>

	protected void initNetworks(ViewGroup container) {
		try {
			Class<?> adNetworkManagerClass = Class.forName("com.garvelia.ads.AdNetworkManager");
			Constructor<?> constructor = adNetworkManagerClass.getConstructor(Activity.class, String.class, ViewGroup.class);
			// The constructor must take exactly (Activity, String, ViewGroup). The banner is
			// passed as the container the manager fills. Any reflective failure is only printed
			// and leaves the field unchanged.
			adNetworkManager = (AdNetworkManagerBase)constructor.newInstance(this, "mainActivity", container);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	protected void onStart() {
		// Before the first onResume the manager does not exist yet, so the very first start is
		// never forwarded.
		if(adNetworkManager != null)
			adNetworkManager.onActivityStart();
		super.onStart();
	}

	@Override
	protected void onResume() {
		if(!initialized) {
			initAds();
			initialized = true;
		}
		// On the first resume the manager is built just above, so it still receives this resume.
		if(adNetworkManager != null)
			adNetworkManager.onActivityResume();
		super.onResume();
	}

	@Override
	protected void onPause() {
		if(adNetworkManager != null)
			adNetworkManager.onActivityPause();
		super.onPause();
	}
	
	
	@Override
	protected void onDestroy() {
		if(adNetworkManager != null)
            adNetworkManager.onActivityDestroy();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		if(adNetworkManager != null) {
			adNetworkManager.onActivityonBackPressed();
			// The manager's callback always runs first. The normal back action then happens only
			// when blockBackButton returns false.
			if(!adNetworkManager.blockBackButton())
				super.onBackPressed();

		} else
			super.onBackPressed();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		
		if(adNetworkManager != null)
			handled = adNetworkManager.onActivityKeyDown(keyCode, event);
		
		// Because || short-circuits, super.onKeyDown runs only when the manager did not consume
		// the key.
		return handled || super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(adNetworkManager != null)
			adNetworkManager.onActivityConfigurationChanged(newConfig);
	}
}
