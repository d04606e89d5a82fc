/*
 * Shows a two-row product list and opens the notice screen for the tapped row. Each row is a map
 * holding a display string and a drawable resource id as text, and SimpleAdapter binds them to a
 * row layout. The row's list position doubles as the product index passed on as an extra, and the
 * notice and detail screens compare it with INDEX_LIST_UPHORIA and INDEX_LIST_UGALAXY. The
 * top-panel back and home buttons are handled in onClick.
 */
package com.quaritec.uInfinity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hot product - U-Phoria & U-Galaxy
 */
public class HotProductActivity extends CommonActivity implements OnClickListener {
    
    // view
    private ListView mListView;
    
    // constant
    private static final int NUM_OF_ITEM = 2;
    /**
     * Map keys for each row; the same keys form the SimpleAdapter "from" array, so they must match
     * what initView puts into each map.
     */
    private static final String KEY_BTN_TEXT = "KEY_BTN_TEXT";
    private static final String KEY_BTN_IMG = "KEY_BTN_IMG";
    /**
     * These values are list positions and also the extra values sent on, so the order in which
     * rows are added must keep UPhoria at 0 and UGalaxy at 1.
     */
    public static final int INDEX_LIST_UPHORIA = 0;
    public static final int INDEX_LIST_UGALAXY = 1;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hot_product);
        
        initView();
    }
    
    private void initView() {
        setTopPanelBackBtnVisible(true);
        setTopPanelHomeBtnVisible(true);
        
        mListView = (ListView) findViewById(R.id.more_list_view);
        // init content
        List<Map<String, String>> itemList = new ArrayList<Map<String, String>>(NUM_OF_ITEM);
        // uphoria
        Map<String, String> temp = new HashMap<String, String>();
        temp.put(KEY_BTN_TEXT, getString(R.string.hot_product_uphoria));
        // SimpleAdapter gets an image value as a string and tries to parse it as an int resource
        // id before treating it as a URI, so the id is stored in text form.
        temp.put(KEY_BTN_IMG, String.valueOf(R.drawable.hot_product_uphoria_icon));
        // Added first, so this row sits at position 0, which matches INDEX_LIST_UPHORIA.
        itemList.add(temp);
        // ugalaxy
        temp = new HashMap<String, String>();
        temp.put(KEY_BTN_TEXT, getString(R.string.hot_product_ugalaxy));
        temp.put(KEY_BTN_IMG, String.valueOf(R.drawable.hot_product_ugalaxy_icon));
        itemList.add(temp);
        
        // The "from" keys and "to" view ids pair by position: the text key fills the row's text
        // view and the image key fills its image view.
        SimpleAdapter adapter = new SimpleAdapter(this,
                                                  itemList,
                                                  R.layout.view_hot_products_item_row,
                                                  new String[] { KEY_BTN_TEXT, KEY_BTN_IMG },
                                                  new int[] { R.id.hot_product_list_item_row_text, R.id.hot_product_list_item_row_img });
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any position other than 0 or 1 starts nothing. Both branches open the notice
                // screen, not the detail screen, and differ only in the index they send.
                if (position == INDEX_LIST_UPHORIA) {
                    Intent i = new Intent(HotProductActivity.this, HotProductNoticeActivity.class);
                    i.putExtra(HotProductNoticeActivity.EXTRA_PRODUCT_INDEX, INDEX_LIST_UPHORIA);
                    HotProductActivity.this.startActivity(i);
                } else if (position == INDEX_LIST_UGALAXY) {
                    Intent i = new Intent(HotProductActivity.this, HotProductNoticeActivity.class);
                    i.putExtra(HotProductNoticeActivity.EXTRA_PRODUCT_INDEX, INDEX_LIST_UGALAXY);
                    HotProductActivity.this.startActivity(i);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; ids other than the two top-panel buttons are
        // ignored.
        if (v.getId() == R.id.top_panel_back_btn) {
            finish();
        } else if (v.getId() == R.id.top_panel_home_btn) {
            backToHomeScreen();
        }
    }
    
    /**
     * Adds nothing beyond the superclass behaviour.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

}
