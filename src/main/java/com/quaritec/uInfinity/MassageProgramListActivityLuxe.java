/*
 * Shows the list of Luxe massage programs and opens the Luxe info screen for the tapped row, much
 * as the standard list does but from the Luxe resource arrays. initView also picks a text or image
 * title from the app language setting. It then checks whether the head is ready and, if it is not,
 * shows a message panel. That panel is made of views inside the activity layout that are switched
 * between VISIBLE and GONE, not a separate dialog window. Its cancel button, handled in onClick,
 * hides the panel again.
 */
package com.quaritec.uInfinity;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.quaritec.uInfinity.util.AppSettings;

import java.util.ArrayList;
import java.util.HashMap;

public class MassageProgramListActivityLuxe extends CommonActivity implements View.OnClickListener{
    private static final String KEY_BUTTON_TEXT = "KEY_BUTTON_TEXT";
    private static final String KEY_BUTTON_IMG = "KEY_BUTTON_IMG";
    private ListView mListView;
    private TextView mTitleTextView;
    private View mTitleImageLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set the content view to the layout
        setContentView(R.layout.activity_massage_program_list_luxe);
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
        String[] massageProgramNames = getResources().getStringArray(R.array.massage_program_name_luxe);
        // Icons are read at the same index as the names, so the two Luxe arrays must keep the same
        // order.
        TypedArray massageProgramIcons = getResources().obtainTypedArray(R.array.massage_program_icon_luxe);

        // Set the title
        mTitleTextView = (TextView) findViewById(R.id.message_program_list_luxe_title_textview);
        mTitleImageLayout = (View) findViewById(R.id.message_program_list_luxe_title_img_layout);
        // Language 0 shows the icon title, other languages show the text title
        int currentLang = AppSettings.getAppLanguage(this);
        // Exactly one of the two title views stays visible: language 0 hides the text view, and
        // any other value hides the image layout.
        if(currentLang == 0) {
            mTitleTextView.setVisibility(View.GONE);
        }
        else{
            mTitleImageLayout.setVisibility(View.GONE);
        }

        // ArrayList to store the map
        ArrayList<HashMap<String, String>> listData;
        HashMap<String, String> map;
        int listDataSize = massageProgramNames.length;
        listData = new ArrayList<HashMap<String, String>>(listDataSize);

        // Insert data into the ListView
        for (int i=0; i<listDataSize; i++) {
            map = new HashMap<String, String>();
            // Line breaks are removed without adding a space, e.g. "A\nB" becomes "AB".
            map.put(KEY_BUTTON_TEXT, massageProgramNames[i].replace("\n", ""));
            // Kept as a numeric string, which SimpleAdapter parses back into a resource id; an
            // entry with no resource id gives 0.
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
                // Every row opens the Luxe info screen and passes the row position, which equals
                // the index in the Luxe name array.
                Intent intent = new Intent(MassageProgramListActivityLuxe.this,
                        MassageProgramInfoActivityLuxe.class);
                intent.putExtra("EXTRA_MASSAGE_PROGRAM_INDEX", index);
                startActivity(intent);
            }
        });

        // The array must not be read after recycling, and the maps already hold the ids as
        // strings, so this stays after the loop.
        massageProgramIcons.recycle();

        // Show warning if head is not ready
        if(!getIsHeadReady(getLatestuInfinityInfo())){
            showNoHeadDialog();
        }
    }
    // View Initiate End

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.top_panel_back_btn){
            finish();
        }
        else if(v.getId() == R.id.top_panel_home_btn){
            backToHomeScreen();
        } else if(v.getId() == R.id.massage_program_info_dialog_cancel_btn){
            hideDialog();
        }
    }

    /**
     * Opens the shared panel in message mode and then replaces its body with the no-head text.
     */
    private void showNoHeadDialog(){
        setupMessageDialog();
        // Change the body text content
        TextView messageTextView = (TextView) findViewById(R.id.massage_program_info_dialog_program_message_text);
        messageTextView.setText(R.string.manual_program_no_head);
    }

    /**
     * Shows the panel with the message section and cancel button and hides the download notice
     * section, so only the message is visible.
     */
    private void setupMessageDialog(){
        findViewById(R.id.manual_massage_dialog_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.massage_program_info_dialog_download_notice_layout).setVisibility(View.GONE);
        findViewById(R.id.massage_program_info_dialog_message_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.massage_program_info_dialog_cancel_btn).setVisibility(View.VISIBLE);
    }

    /**
     * Hides the whole panel and clears any animation on the progress image, so the panel starts
     * from a clean state the next time it is shown.
     */
    private void hideDialog(){
        findViewById(R.id.manual_massage_dialog_layout).setVisibility(View.GONE);
        // Reset the animation
        ImageView gifPlayer = (ImageView) findViewById(R.id.massage_program_info_dialog_progress_img);
        gifPlayer.setAnimation(null);
    }
}
