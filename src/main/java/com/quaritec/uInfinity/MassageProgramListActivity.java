/*
 * Shows the massage programs as a list of rows, each with a name and an icon, and opens the screen
 * for the row the user taps. initView builds one map per program from two resource arrays and
 * gives the maps to a SimpleAdapter. It also attaches a listener that turns the tapped position
 * into the next activity. onClick handles the top panel back and home buttons.
 */
package com.quaritec.uInfinity;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class MassageProgramListActivity extends CommonActivity implements View.OnClickListener{
    /**
     * Each row map and the adapter's from-array must use these same key constants, or that row
     * view is not filled.
     */
    private static final String KEY_BUTTON_TEXT = "KEY_BUTTON_TEXT";
    private static final String KEY_BUTTON_IMG = "KEY_BUTTON_IMG";
    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set the content view to the layout
        setContentView(R.layout.activity_massage_program_list);

        initView();
    }
    // View Initiate Start
    private void initView(){
        // Show / hide top panel button(s)
        setTopPanelDoneBtnVisible(false);
        setTopPanelBackBtnVisible(true);
        setTopPanelHomeBtnVisible(true);

        // Initialize ListView
        mListView = (ListView)findViewById(R.id.massage_program_list_view);

        // Arrays to hold the Massage Program names and icons
        String[] massageProgramNames = getResources().getStringArray(R.array.massage_program_name);
        TypedArray massageProgramIcons = getResources().obtainTypedArray(R.array.massage_program_icon);

        // ArrayList to store the map
        ArrayList<HashMap<String, String>> listData;
        HashMap<String, String> map;
        // The names array sets the row count, and icons are read at the same index, so both
        // resource arrays must list the programs in the same order.
        int listDataSize = massageProgramNames.length;
        listData = new ArrayList<HashMap<String, String>>(listDataSize);

        // Insert data into the ListView
        for (int i=0; i<listDataSize; i++) {
            map = new HashMap<String, String>();
            // Line breaks are removed without adding a space, e.g. "Full\nBody" becomes
            // "FullBody".
            map.put(KEY_BUTTON_TEXT, massageProgramNames[i].replace("\n", ""));
            // Stored as text because the maps hold strings; SimpleAdapter parses a numeric string
            // back into a resource id for an ImageView. An entry with no resource id gives 0.
            map.put(KEY_BUTTON_IMG, String.valueOf(massageProgramIcons.getResourceId(i, 0)));
            listData.add(map);
        }

        SimpleAdapter adapter = new SimpleAdapter(
                this,
                listData,
                R.layout.view_massage_program_item_row,
                new String[]{KEY_BUTTON_TEXT, KEY_BUTTON_IMG},
                new int[]{R.id.massage_program_list_item_row_text, R.id.massage_program_list_item_row_img}
        );

        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                // Position 3 opens StretchStartTutorialActivity with no extra, while every other
                // position opens the info screen.
                if(index == 3){
                    Intent intent = new Intent(MassageProgramListActivity.this,
                            StretchStartTutorialActivity.class);
                    startActivity(intent);

                }
                else{
                    Intent intent = new Intent(MassageProgramListActivity.this,
                            MassageProgramInfoActivity.class);
                    // Rows are added in array order, so the row position is also the program's
                    // index in the name array.
                    intent.putExtra("EXTRA_MASSAGE_PROGRAM_INDEX", index);
                    startActivity(intent);
                }
            }
        });

        // This must come after the loop because a recycled TypedArray can no longer be read; the
        // maps already hold the ids as strings.
        massageProgramIcons.recycle();
    }
    // View Initiate End

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.top_panel_back_btn){
            // Go back to upper layer
            finish();
        }
        else if(v.getId() == R.id.top_panel_home_btn){
            // Go to the Home screen
            backToHomeScreen();
        }
    }

}
