/*
 * Shows an on/off switch for whether the manual-massage tutorial is shown. The two buttons'
 * visibility is the displayed state. Every toggle flips which one is visible and writes the new
 * value to AppSettings.
 */
package com.quaritec.uInfinity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.quaritec.uInfinity.util.AppSettings;

/**
 * 手动按摩教程显示开关设置界面
 * <ul>设置为“ON”，在用户准备开始手动按摩时先给出教程提示。</ul>
 * <ul>设置为“OFF”，在用户准备开始手动按摩之前不给出教程提示。</ul>
 */
public class TutorialSettingActivity extends CommonActivity implements
		View.OnClickListener {

	private Button mOffButton, mOnButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial_setting);

		initView();
	}

	private void initView() {
		setTopPanelBackBtnVisible(true);
		setTopPanelHomeBtnVisible(true);

		mOffButton = (Button) findViewById(R.id.tutorial_setting_off_btn);
		mOnButton = (Button) findViewById(R.id.tutorial_setting_on_btn);

		boolean manualMassageTutorialShouldShow = AppSettings
				.getManualMassageTutorialShouldShow(this);
		// Only the off case toggles, so the layout's initial visibility is taken to show the on
		// state. Toggling here also writes the setting back.
		if (!manualMassageTutorialShouldShow) {
			toggleSwitch();
		}
	}

	private void toggleSwitch() {
		// The new state comes from the OFF button's current visibility: a visible OFF button means
		// the switch now turns on. That new value is also the one saved.
		boolean isOn = mOffButton.getVisibility() == View.VISIBLE;

		mOffButton.setVisibility(isOn ? View.INVISIBLE : View.VISIBLE);
		mOnButton.setVisibility(isOn ? View.VISIBLE : View.INVISIBLE);

		AppSettings.setManualMassageTutorialShouldShow(this, isOn);
	}

	public void onClick(View v) {
		if (v.getId() == R.id.tutorial_setting_switch) {
			toggleSwitch();
		} else if (v.getId() == R.id.top_panel_back_btn) {
			finish();
		} else if (v.getId() == R.id.top_panel_home_btn) {
			backToHomeScreen();
		}
	}
}
