/*
 * Shows the about screen. It picks either an image layout or a text view based on the app
 * language, and fills the version line with the installed package's version name. The top-panel
 * back button finishes the screen; the home button returns to the home screen.
 */
package com.quaritec.uInfinity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quaritec.uInfinity.util.AppSettings;

/**
 * This activity shows app basic info
 */
public class AboutActivity extends CommonActivity implements View.OnClickListener {
	private TextView mVersionText;
	private TextView mAboutTextView;
	private View mAboutImgLayout;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		initView();
	}

	private void initView() {
		setTopPanelBackBtnVisible(true);
		setTopPanelHomeBtnVisible(true);

		mAboutTextView = (TextView) findViewById(R.id.about_uinfinity_textview);
		mAboutImgLayout = findViewById(R.id.about_uinfinity_img_layout);
		// language 0 shows the image layout, the others show the text view
		if (AppSettings.getAppLanguage(this) == 0) {
			mAboutTextView.setVisibility(View.GONE);
		} else {
			mAboutImgLayout.setVisibility(View.GONE);
		}

		PackageInfo pInfo = null;
		String version = "";
		// If the package lookup fails, version stays empty and the format string is still filled,
		// with that empty text.
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		mVersionText = (TextView) findViewById(R.id.about_version_text);
		mVersionText.setText(String.format(getString(R.string.about_app_name),
				version));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.top_panel_back_btn) {
			finish();
		} else if (v.getId() == R.id.top_panel_home_btn) {
			backToHomeScreen();
		}
	}
}
