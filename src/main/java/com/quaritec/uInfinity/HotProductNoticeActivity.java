/*
 * Shows a notice for the chosen product, reusing the message-dialog layout with only the message
 * part and the cancel button visible. The title follows the same index rule as the detail screen:
 * UGalaxy only for INDEX_LIST_UGALAXY, otherwise UPhoria. The cancel button moves on to the detail
 * screen with the same index and closes this one.
 */
package com.quaritec.uInfinity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

/**
 * Hot product - notice screen
 */
public class HotProductNoticeActivity extends CommonActivity implements OnClickListener {
    
    // const
    public static final String EXTRA_PRODUCT_INDEX = "EXTRA_PRODUCT_INDEX";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hot_product_notice);
        initView();
    }
    
    private void initView() {
        // title
        setTopPanelBackBtnVisible(true);
        setTopPanelHomeBtnVisible(true);
        
        // check product shown
        boolean isUGalaxy = getIntent().getIntExtra(EXTRA_PRODUCT_INDEX, HotProductActivity.INDEX_LIST_UPHORIA) == HotProductActivity.INDEX_LIST_UGALAXY;
        
        // A missing or unknown index falls back to the UPhoria title.
        TextView desTitle = (TextView) findViewById(R.id.hot_product_notice_title);
        desTitle.setText((isUGalaxy ? getString(R.string.hot_product_ugalaxy) : getString(R.string.hot_product_uphoria)));
        
        // The layout holds several dialog sections, so the download section is hidden and the
        // message section shown before its text is set.
        setupMessageDialog();
        TextView message = (TextView) findViewById(R.id.massage_program_info_dialog_program_message_text);
        message.setText(getString(R.string.hot_product_notice));
    }
    
    /**
     * Prepare the view that shows user a simple message
     */
    private void setupMessageDialog() {
        // Hide the download notice popup
        findViewById(R.id.massage_program_info_dialog_download_notice_layout).setVisibility(View.GONE);
        // Show the message text
        findViewById(R.id.massage_program_info_dialog_message_layout).setVisibility(View.VISIBLE);
        // Show the cancel button
        findViewById(R.id.massage_program_info_dialog_cancel_btn).setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Back only closes this screen, while cancel both opens the detail screen and closes this
        // one.
        if (v.getId() == R.id.top_panel_back_btn)
        {
            finish();
        } else if (v.getId() == R.id.top_panel_home_btn) // goto home
        {
            backToHomeScreen();
        } else if (v.getId() == R.id.massage_program_info_dialog_cancel_btn) // goto hot product detail
        {
            Intent i = new Intent(this, HotProductDetailActivity.class);
            // Forwards the index with the same default, so the detail screen shows the same
            // product as this notice.
            i.putExtra(HotProductDetailActivity.EXTRA_PRODUCT_INDEX, getIntent().getIntExtra(EXTRA_PRODUCT_INDEX, HotProductActivity.INDEX_LIST_UPHORIA));
            // The notice is finished right after the detail screen starts, so pressing back on the
            // detail screen skips this notice.
            startActivity(i);

            // close notice
            finish();
        }

    }

}
