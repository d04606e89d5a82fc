/*
 * Shows the licence agreement from an HTML asset chosen by app language in a web view. With
 * EXTRA_SHOW_BTN_LAYOUT true or absent, it shows accept and reject buttons and blocks the back
 * key. Only accept reports RESULT_OK and saves acceptance in AppSettings. With false, the buttons
 * are hidden and a back button allows read-only viewing.
 */
package com.quaritec.uInfinity;

import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.quaritec.uInfinity.util.AppSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * This activity displays the End User Licence Agreement
 */
public class EndUserLicenceActivity extends CommonActivity implements
		View.OnClickListener {
	public static final String EXTRA_SHOW_BTN_LAYOUT = "EXTRA_SHOW_BTN_LAYOUT";

	private boolean mIsShowBtnLayout;
	private WebView mWebView;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_end_user_licence);

		// Default result, so any finish other than accept reports cancel to the caller.
		setResult(RESULT_CANCELED);

		mIsShowBtnLayout = getIntent().getBooleanExtra(EXTRA_SHOW_BTN_LAYOUT,
				true);

		initView();
	}

	private void initView() {
		if (!mIsShowBtnLayout) {
			setTopPanelBackBtnVisible(true);
			// INVISIBLE rather than GONE, so the button area keeps its space in the layout.
			findViewById(R.id.end_user_licence_btn_layout).setVisibility(
					View.INVISIBLE);
		}

		mWebView = (WebView) findViewById(R.id.end_user_licence_webview);
		AssetManager assManager = getAssets();
		try {
			String fileName ="";
			int lang = AppSettings.getAppLanguage(this);
			if (lang == 0){
				fileName ="terms_en.html";
			} else if (lang == 2){
				fileName ="terms_sc.html";
			} else if (lang == 1){
				fileName ="terms_tc.html";
			}
			
			InputStream inputStream = assManager.open(fileName);
			InputStreamReader inputStreamReader = new InputStreamReader(
					inputStream);
			BufferedReader bufferedReader = new BufferedReader(
					inputStreamReader);
			StringBuilder stringBuilder = new StringBuilder();
			String receiveString;
			// readLine drops line terminators, so the lines are joined with nothing between them.
			while ((receiveString = bufferedReader.readLine()) != null) {
				stringBuilder.append(receiveString);
			}

			String data = stringBuilder.toString();
			// The asset base URL lets relative references in the HTML resolve to other assets.
			mWebView.loadDataWithBaseURL("file:///android_asset/", data,
					"text/html", "UTF-8", null);
			mWebView.setBackgroundColor(Color.TRANSPARENT);

			mWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
			mWebView.setHorizontalScrollBarEnabled(false);

			// consume long clicks so no text selection menu appears
			mWebView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		// While the buttons are shown, back does nothing, which forces an accept or reject choice.
		if (!mIsShowBtnLayout) {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.end_user_license_accept_btn) {
			setResult(RESULT_OK);

			// save accept status
			AppSettings.setLicenceAccepted(this, true);
			finish();
		} else if (v.getId() == R.id.end_user_license_reject_btn) {
			setResult(RESULT_CANCELED);
			finish();
		} else if (v.getId() == R.id.top_panel_back_btn) {
			finish();
		}
	}
}
