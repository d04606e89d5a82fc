/*
 * Shows one product's detail screen, chosen by the integer extra: only INDEX_LIST_UGALAXY selects
 * UGalaxy, and any other value, or no extra, selects UPhoria. That choice sets the title, the
 * description text and the pager adapter's content, and a circle indicator is linked to the pager.
 * The order button passes the same raw extra on to the website screen.
 */
package com.quaritec.uInfinity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.quaritec.uInfinity.adapter.HotProductDetailPagerAdapter;
import com.viewpagerindicator.CirclePageIndicator;

/**
 * Hot product - detail screen
 */
public class HotProductDetailActivity extends CommonActivity implements OnClickListener {
    
    // const
    public static final String EXTRA_PRODUCT_INDEX = "EXTRA_PRODUCT_INDEX";
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hot_product_detail);
        initView();
    }
    
    private void initView() {
        // title
        setTopPanelBackBtnVisible(true);
        setTopPanelHomeBtnVisible(true);
        
        // check product shown
        boolean isUGalaxy = getIntent().getIntExtra(EXTRA_PRODUCT_INDEX, HotProductActivity.INDEX_LIST_UPHORIA) == HotProductActivity.INDEX_LIST_UGALAXY;
        
        // Title and description both branch on isUGalaxy, so a missing extra shows UPhoria text.
        TextView desTitle = (TextView) findViewById(R.id.hot_product_detail_title);
        desTitle.setText((isUGalaxy ? getString(R.string.hot_product_ugalaxy) : getString(R.string.hot_product_uphoria)));
        
        TextView desText = (TextView) findViewById(R.id.hot_product_detail_text);
        desText.setText((isUGalaxy ? getString(R.string.hot_product_ugalaxy_desc) : getString(R.string.hot_product_uphoria_desc)));
        
        // viewpager
        ViewPager vp = (ViewPager) findViewById(R.id.hot_product_detail_viewpager);
        CirclePageIndicator vpIndicator = (CirclePageIndicator) findViewById(R.id.hot_product_detail_pager_indicator);
        // adapter
        HotProductDetailPagerAdapter pagerAdapter = new HotProductDetailPagerAdapter(this);
        // The adapter takes the opposite flag, so it is negated here; passing isUGalaxy directly
        // would show the other product's pages.
        pagerAdapter.setIsUPhoria(!isUGalaxy);
        vp.setAdapter(pagerAdapter);
        // indicator
        vpIndicator.setViewPager(vp);
        // Snap makes the filled circle jump between pages instead of sliding while the user drags.
        vpIndicator.setSnap(true);
        float density = getResources().getDisplayMetrics().density;
        // The radius is 5 dp converted to pixels, for example 10 px on a screen with density 2.0.
        vpIndicator.setRadius(5 * density);
        vpIndicator.setPageColor(getResources().getColor(R.color.tour_page_indicator_normal));
        vpIndicator.setFillColor(getResources().getColor(R.color.tour_page_indicator_current));
        // A transparent stroke of width 0 leaves only the page and fill colours visible.
        vpIndicator.setStrokeColor(Color.TRANSPARENT);
        vpIndicator.setStrokeWidth(0);
        vpIndicator.setCentered(true);

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.top_panel_back_btn) {
            finish();
        } else if (v.getId() == R.id.top_panel_home_btn) {
            backToHomeScreen();
        } else if (v.getId() == R.id.hot_product_detail_order_btn) // order product
        {
            Intent i = new Intent(this, HotProductWebsiteActivity.class);
            // Forwards the received value with the same default, so the website screen resolves
            // the same product; a missing extra becomes 0 (UPhoria) here.
            i.putExtra(HotProductWebsiteActivity.EXTRA_PRODUCT_INDEX, getIntent().getIntExtra(EXTRA_PRODUCT_INDEX, HotProductActivity.INDEX_LIST_UPHORIA));
            startActivity(i);
        }

    }
}
