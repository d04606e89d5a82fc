/*
 * Shows a three-row list of massage timer lengths (5, 10 and 15 minutes), marks the row that
 * matches the stored timer, and saves the tapped choice through AppSettings. initView builds one
 * string map per row, and SettingsItemAdapter reads the keys of those maps. The click handler
 * rewrites KEY_IS_SELECTED on every row through setIsSelectedValue, then calls
 * notifyDataSetChanged so the list redraws. While a program is active, the new timer is also sent
 * over Bluetooth and stored with setLastTimerCmd. The back and home buttons both finish the
 * screen, and home also sets SettingsActivity.sIsBackToHomeScreen.
 */
package com.quaritec.uInfinity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quaritec.uInfinity.adapter.SettingsItemAdapter;
import com.quaritec.uInfinity.util.AppSettings;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocolConstants;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityProgramConstants;

import java.util.ArrayList;
import java.util.HashMap;

public class SettingsTimerActivity extends CommonActivity implements View.OnClickListener{

	/**
	 * Row count: setIsSelectedValue walks exactly this many entries of dataList, so it must equal
	 * the number of rows added in initView or get(i) fails.
	 */
	private static final int NUM_OF_TIMER_ITEM = 3;    
	
	/**
	 * this must be set to the items on the list
	 */
    private static final int INDEX_LIST_5_MIN = 0;
	private static final int INDEX_LIST_10_MIN = 1;
	private static final int INDEX_LIST_15_MIN = 2;	
	
    /**
     * Shared with the adapter and changed in place on each click, so the adapter only shows the
     * new selection after notifyDataSetChanged.
     */
    ArrayList<HashMap<String, String>> dataList;
	private ListView mListView;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_timer);
		initView();
	}

	/**
	 * initialize the views on this Activity
	 */
	private void initView() {
		setTopPanelBackBtnVisible(true);
		setTopPanelHomeBtnVisible(true);
		
		// Stored timer in minutes: only 5, 10 or 15 marks a row, and any other value leaves all
		// three rows unselected.
		int selectedLanguage = AppSettings.getMassageTimer(this);
		
		mListView = (ListView) findViewById(R.id.settings_list_view);
        dataList = new ArrayList<HashMap<String, String>>(NUM_OF_TIMER_ITEM);
        
        // 5 min
        HashMap<String, String> item5minTimer = new HashMap<String, String>();
        item5minTimer.put("KEY_BTN_TEXT", getString(R.string.settings_timer_5_mins));
        item5minTimer.put("KEY_BTN_IMG_NORMAL", String.valueOf(R.drawable.settings_language_eng));
        item5minTimer.put("KEY_BTN_IMG_ONPRESS", String.valueOf(R.drawable.settings_language_eng_onpress));
        item5minTimer.put("KEY_IS_SELECTED", selectedLanguage == 5 ? "VALUE_TRUE":"VALUE_FALSE");
        item5minTimer.put("KEY_IS_DISPLAY_IMG", "VALUE_FALSE");
        dataList.add(item5minTimer);
        
        // 10 min
        HashMap<String, String> item10minTimer = new HashMap<String, String>();
        item10minTimer.put("KEY_BTN_TEXT", getString(R.string.settings_timer_10_mins));
        item10minTimer.put("KEY_BTN_IMG_NORMAL", String.valueOf(R.drawable.settings_language_simp_chi));
        item10minTimer.put("KEY_BTN_IMG_ONPRESS", String.valueOf(R.drawable.settings_language_simp_chi_onpress));
        item10minTimer.put("KEY_IS_SELECTED", selectedLanguage == 10 ? "VALUE_TRUE":"VALUE_FALSE");
        item10minTimer.put("KEY_IS_DISPLAY_IMG", "VALUE_FALSE");
        dataList.add(item10minTimer);


        // 15 min
        HashMap<String, String> item15minTimer = new HashMap<String, String>();
        item15minTimer.put("KEY_BTN_TEXT", getString(R.string.settings_timer_15_mins));
        item15minTimer.put("KEY_BTN_IMG_NORMAL", String.valueOf(R.drawable.settings_language_trad_chi));
        item15minTimer.put("KEY_BTN_IMG_ONPRESS", String.valueOf(R.drawable.settings_language_trad_chi_onpress));
        item15minTimer.put("KEY_IS_SELECTED", selectedLanguage == 15 ? "VALUE_TRUE":"VALUE_FALSE");
        item15minTimer.put("KEY_IS_DISPLAY_IMG", "VALUE_FALSE");
        dataList.add(item15minTimer);
        
        final SettingsItemAdapter itemAdapter = 
		        			new SettingsItemAdapter(this, dataList);		        
        mListView.setAdapter(itemAdapter);
        
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View convertView, int position,
					long id) {
				// A position outside 0..2 keeps the default of 15 and leaves the selection marks
				// unchanged. For example, position 1 gives i = 10 and marks only the second row.
				int i = 15;
				if(position == INDEX_LIST_5_MIN){
					i = 5;
					setIsSelectedValue(INDEX_LIST_5_MIN);
				}else if(position == INDEX_LIST_10_MIN){
					i = 10;
					setIsSelectedValue(INDEX_LIST_10_MIN);
				}else if(position == INDEX_LIST_15_MIN){
					i = 15;
					setIsSelectedValue(INDEX_LIST_15_MIN);
				}
				// The new value is saved before the device command is built below.
				AppSettings.setMassageTimer(getApplicationContext(), i);
				// The device is told only when a program is running; the timer command is looked
				// up from the active program's index.
				if(getIsAnyProgramActive()){
					int index = uInfinityProgramConstants.getProgramIndexFromOrdinal(getActiveProgramOrdinal());
					uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND timerCommand = uInfinityProgramConstants.getTimerCommand(SettingsTimerActivity.this, index);
					writeBtCommand(timerCommand);
					uInfinityProgramConstants.setLastTimerCmd(timerCommand);

				}
				itemAdapter.notifyDataSetChanged();
			}
        	
        });		
        
	}

	
	
	/**
	 * Leaves exactly one row at VALUE_TRUE. For selectedIndex 2, rows 0 and 1 become VALUE_FALSE
	 * and row 2 becomes VALUE_TRUE.
	 */
	private void setIsSelectedValue(int selectedIndex) {
		for(int i = 0; i < NUM_OF_TIMER_ITEM; i++){
			dataList.get(i).put("KEY_IS_SELECTED", selectedIndex == i ? "VALUE_TRUE":"VALUE_FALSE");					
		}
	}


	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.top_panel_back_btn){
			finish();
		} else if(v.getId()==R.id.top_panel_home_btn){
			SettingsActivity.sIsBackToHomeScreen = true;
			finish();
		}
	}
}
