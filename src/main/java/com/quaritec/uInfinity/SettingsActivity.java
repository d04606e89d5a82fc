/*
 * Runs one ListView as two menus: the main menu with its language and timer rows, and the language
 * list shown in its place. mIsLanguageList says which one is shown; showLanguageList rebuilds
 * mDataList for it and notifies the adapter. Row clicks and back are both routed by that flag, so
 * back on the language list returns to the main menu rather than leaving. Picking a different
 * language saves it, marks both home screens for a refresh and refreshes this page; picking the
 * current one only returns to the main menu.
 */
package com.quaritec.uInfinity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quaritec.uInfinity.adapter.SettingsItemAdapter;
import com.quaritec.uInfinity.util.AppLanguage;
import com.quaritec.uInfinity.util.AppSettings;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Settings menu: the language list (shown in place) and the massage timer page.
 */
public class SettingsActivity extends CommonActivity implements View.OnClickListener {

	/**
	 * Set by a settings sub page that goes home; this page then finishes too.
	 */
	public static boolean sIsBackToHomeScreen;

	/**
	 * Row positions of the main menu; they must match the order in which showLanguageList(false)
	 * adds its two items.
	 */
	private static final int INDEX_LIST_LANGUAGE = 0;
	private static final int INDEX_LIST_TIMER = 1;

	/**
	 * language list rows in display order, as AppLanguage indices
	 */
	private static final int[] LANGUAGE_LIST = { AppLanguage.DISPLAY_LANG_ENG,
			AppLanguage.DISPLAY_LANG_TRAD_CHI, AppLanguage.DISPLAY_LANG_SIMP_CHI };
	/**
	 * LANGUAGE_TEXT, LANGUAGE_IMG and LANGUAGE_IMG_ONPRESS run parallel to LANGUAGE_LIST, so one
	 * row position indexes all four arrays.
	 */
	private static final int[] LANGUAGE_TEXT = { R.string.settings_language_english,
			R.string.settings_language_trad_chi, R.string.settings_language_simp_chi };
	private static final int[] LANGUAGE_IMG = { R.drawable.settings_language_eng,
			R.drawable.settings_language_trad_chi, R.drawable.settings_language_simp_chi };
	private static final int[] LANGUAGE_IMG_ONPRESS = { R.drawable.settings_language_eng_onpress,
			R.drawable.settings_language_trad_chi_onpress, R.drawable.settings_language_simp_chi_onpress };

	/**
	 * The adapter is given this list once; showLanguageList clears and refills this same object,
	 * so replacing it would leave the adapter on the old one.
	 */
	private ArrayList<HashMap<String, String>> mDataList = new ArrayList<HashMap<String, String>>();
	private SettingsItemAdapter mItemAdapter;
	/**
	 * Decides what a row click does and whether back leaves the page.
	 */
	private boolean mIsLanguageList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		setTopPanelBackBtnVisible(true);
		setTopPanelHomeBtnVisible(true);

		ListView listView = (ListView) findViewById(R.id.settings_list_view);
		mItemAdapter = new SettingsItemAdapter(this, mDataList);
		listView.setAdapter(mItemAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mIsLanguageList) {
					// In the language list a position indexes LANGUAGE_LIST directly, e.g.
					// position 1 gives DISPLAY_LANG_TRAD_CHI.
					changeLanguage(LANGUAGE_LIST[position]);
				} else if (position == INDEX_LIST_LANGUAGE) {
					showLanguageList(true);
				} else if (position == INDEX_LIST_TIMER) {
					startActivity(new Intent(SettingsActivity.this, SettingsTimerActivity.class));
				}
			}
		});
		// The page always opens on the main menu.
		showLanguageList(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (sIsBackToHomeScreen) {
			// The static flag is cleared before finishing, or the next opening of settings would
			// finish at once.
			sIsBackToHomeScreen = false;
			finish();
		}
	}

	private void showLanguageList(boolean isLanguageList) {
		mIsLanguageList = isLanguageList;
		mDataList.clear();
		if (isLanguageList) {
			// The saved language selects its row, e.g. DISPLAY_LANG_SIMP_CHI marks the third row.
			int currentLanguage = AppSettings.getAppLanguage(this);
			for (int i = 0; i < LANGUAGE_LIST.length; i++) {
				mDataList.add(createItem(LANGUAGE_TEXT[i], LANGUAGE_IMG[i], LANGUAGE_IMG_ONPRESS[i],
						LANGUAGE_LIST[i] == currentLanguage));
			}
		} else {
			mDataList.add(createItem(R.string.settings_language, R.drawable.settings_language,
					R.drawable.settings_language_onpress, false));
			mDataList.add(createItem(R.string.settings_massage_timer, R.drawable.settings_timer,
					R.drawable.settings_timer_onpress, false));
		}
		mItemAdapter.notifyDataSetChanged();
	}

	private HashMap<String, String> createItem(int textId, int imgId, int imgOnPressId, boolean isSelected) {
		HashMap<String, String> item = new HashMap<String, String>();
		item.put(SettingsItemAdapter.KEY_BTN_TEXT, getString(textId));
		// The map holds only Strings, so the resource ids are stored as their decimal text.
		item.put(SettingsItemAdapter.KEY_BTN_IMG_NORMAL, String.valueOf(imgId));
		item.put(SettingsItemAdapter.KEY_BTN_IMG_ONPRESS, String.valueOf(imgOnPressId));
		item.put(SettingsItemAdapter.KEY_IS_SELECTED, isSelected ? SettingsItemAdapter.VALUE_TRUE : SettingsItemAdapter.VALUE_FALSE);
		item.put(SettingsItemAdapter.KEY_IS_DISPLAY_IMG, SettingsItemAdapter.VALUE_TRUE);
		return item;
	}

	private void changeLanguage(int languageIndex) {
		// Re-choosing the current language skips setLanguage and the refreshes and only returns to
		// the main menu.
		if (languageIndex == AppSettings.getAppLanguage(this)) {
			showLanguageList(false);
			return;
		}
		AppLanguage.setLanguage(getApplicationContext(), languageIndex);
		// the home screens re-create themselves in the new language when they resume
		HomeScreenActivity.sNeedRefreshActivity = true;
		HomeScreenActivityLuxe.sNeedRefreshActivity = true;
		refreshActivity();
	}

	@Override
	public void onBackPressed() {
		if (mIsLanguageList) {
			// Back on the language list returns to the main menu and keeps the page open.
			showLanguageList(false);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.top_panel_back_btn) {
			onBackPressed();
		} else if (v.getId() == R.id.top_panel_home_btn) {
			// The home button only finishes this page; sub pages that go home set
			// sIsBackToHomeScreen so this page finishes on resume.
			finish();
		}
	}
}
