/*
 * Builds a fixed five-row menu, with music first, and opens the matching screen when a row is
 * tapped. It reuses the layout file and row layout of the standard menu. Rows are added in a fixed
 * order, and the item listener maps each tapped position through the INDEX constants. Both top
 * panel buttons only close this screen.
 */
package com.quaritec.uInfinity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class MoreActivityLuxe extends CommonActivity implements View.OnClickListener{

    /**
     * Each row map and the adapter's from-array both use this key.
     */
    private static final String KEY_BTN_TEXT = "KEY_BTN_TEXT";
    /**
     * Music takes position 0, so every other entry sits one place later than in the standard menu;
     * these values must follow the order of the add calls below.
     */
    private static final int INDEX_LIST_MUSIC = 0;
    private static final int INDEX_LIST_HOT_PRODUCT = 1;
    private static final int INDEX_LIST_ABOUT = 2;
    private static final int INDEX_END_USER_LICENCE = 3;
    private static final int INDEX_TUTORIAL = 4;

    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set the content view to the xml layout
        setContentView(R.layout.activity_more);
        // Initiate the UI
        initView();
    }

    private void initView(){
        // Show / hide top panel button(s)
        setTopPanelBackBtnVisible(true);
        setTopPanelHomeBtnVisible(true);

        // initialize the ListView
        mListView = (ListView)findViewById(R.id.more_list_view);

        // ArrayList to store the map
        ArrayList<HashMap<String, String>> listData;
        HashMap<String, String> map;
        // This is only the starting capacity; the five add calls set the row count.
        int listDataSize = 5;
        listData = new ArrayList<HashMap<String, String>>(listDataSize);

        map = new HashMap<String, String>();
        map.put(KEY_BTN_TEXT, getString(R.string.more_music));
        listData.add(map);

        map = new HashMap<String, String>();
        map.put(KEY_BTN_TEXT, getString(R.string.more_hot_products));
        listData.add(map);

        map = new HashMap<String, String>();
        map.put(KEY_BTN_TEXT, getString(R.string.more_about));
        listData.add(map);

        map = new HashMap<String, String>();
        map.put(KEY_BTN_TEXT, getString(R.string.more_end_user_licence));
        listData.add(map);

        map = new HashMap<String, String>();
        map.put(KEY_BTN_TEXT, getString(R.string.more_tutorial));
        listData.add(map);


        SimpleAdapter adapter = new SimpleAdapter(
                this,
                listData,
                R.layout.view_more_item_row,
                new String[]{KEY_BTN_TEXT},
                new int[]{R.id.more_list_item_row_text}
                );

        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                // The branches are tested in a different order from the rows, which is harmless
                // because each constant is distinct and exactly one branch can match.
                if(index == INDEX_LIST_HOT_PRODUCT){
                    // Go to the Hot Product Activity
                    Intent intent = new Intent(MoreActivityLuxe.this, HotProductWebsiteActivity.class);
                    // Pass a number index to indicate the product is hottest product website
                    intent.putExtra("EXTRA_PRODUCT_INDEX", 999);
                    startActivity(intent);
                }
                else if(index == INDEX_LIST_ABOUT){
                    // Go to the About Activity
                    Intent intent = new Intent(MoreActivityLuxe.this, AboutActivity.class);
                    startActivity(intent);
                }
                else if(index == INDEX_END_USER_LICENCE){
                    // Go to the End User Licence Activity
                    Intent intent = new Intent(MoreActivityLuxe.this, EndUserLicenceActivity.class);
                    // Sends false so that the licence screen is opened with this flag set to
                    // false.
                    intent.putExtra("EXTRA_SHOW_BTN_LAYOUT", false);
                    startActivity(intent);
                }
                else if(index == INDEX_LIST_MUSIC){
                    // Go to the Music Activity
                    Intent intent = new Intent(MoreActivityLuxe.this,
                            MusicActivity.class);
                    startActivity(intent);
                }
                else if(index == INDEX_TUTORIAL){
                    // Go to the Tutorial Activity
                    Intent intent = new Intent(MoreActivityLuxe.this, TutorialSettingActivity.class);
                    startActivity(intent);
                }
            }
        });
    }


    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.top_panel_back_btn){
            // Go back to the upper layer
            finish();
        }
        else if(v.getId() == R.id.top_panel_home_btn){
            // Close this screen
            finish();
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
    }
}
