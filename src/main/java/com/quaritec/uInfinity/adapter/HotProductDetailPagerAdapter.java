package com.quaritec.uInfinity.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.quaritec.uInfinity.R;
import com.quaritec.uInfinity.util.BitmapHelper;

/**
 * Adapter of the hot product detail ViewPager
 *
 */
public class HotProductDetailPagerAdapter extends PagerAdapter
{   
    private Context mContext;
    /**
     * This starts false, so the uGalaxy images show until setIsUPhoria(true) is called.
     */
    private boolean mIsUPhoria;
    
    /**
     * Both arrays need NUM_OF_PAGES entries, because instantiateItem indexes them by page
     * position.
     */
    private static final int[] UPHORIA_IMG_RES_ARRAY = { R.drawable.hot_product_uphoria_image1, R.drawable.hot_product_uphoria_image2 };
    private static final int[] UGALAXY_IMG_RES_ARRAY = { R.drawable.hot_product_ugalaxy_image1, R.drawable.hot_product_ugalaxy_image2 };    
    
    private static final int NUM_OF_PAGES = 2;
    
    /**
     * Constructor of HotProductDetailPagerAdapter
     * 
     * @param context , Context
     * 
     */
    public HotProductDetailPagerAdapter(Context context)
    {
        mContext = context;
    }
    
    /**
     * Override
     */
    @Override
    public void destroyItem(View container, int position, Object object)
    {
        // Every page object is the ImageView made in instantiateItem.
        ImageView viewPagerItem = (ImageView) object;
        ((ViewPager)container).removeView(viewPagerItem);
    }

    /**
     * Override
     */
    @Override
    public void finishUpdate(View container)
    {
    }

    /**
     * To get the max page number of HotProductDetailPagerAdapter
     * Override
     * 
     * @return NUM_OF_PAGES , int
     */
    @Override
    public int getCount()
    {
        return NUM_OF_PAGES;
    }

    /**
     * Instantiate Bitmap
     * Override
     * 
     * @param container , View
     * @param position , int
     * @return ImageView
     */
    @Override
    public Object instantiateItem(View container, int position)
    {
        // A new bitmap is decoded each time a page is instantiated. destroyItem only removes the
        // ImageView.
        Bitmap mBitmap = BitmapHelper.decodeFromRes(mContext, mIsUPhoria ? UPHORIA_IMG_RES_ARRAY[position] : UGALAXY_IMG_RES_ARRAY[position]);

        ImageView imageView = new ImageView(mContext);
        imageView.setImageBitmap(mBitmap);
        
        ((ViewPager)container).addView(imageView, 0);
                
        return imageView;
    }

    /**
     * Override
     */
    @Override
    public boolean isViewFromObject(View arg0, Object arg1)
    {
        return arg0 == ((View)arg1);
    }

    /**
     * Override
     */
    @Override
    public void restoreState(Parcelable arg0, ClassLoader arg1)
    {
    }

    /**
     * Override
     */
    @Override
    public Parcelable saveState()
    {
        return null;
    }

    /**
     * Override
     */
    @Override
    public void startUpdate(View container)
    {
    }
    
    /**
     * Set up whether the product which click into is Uphoria
     * 
     * @param isUPhoria , boolean
     */
    public void setIsUPhoria(boolean isUPhoria)
    {
        // This only affects pages instantiated afterwards. Pages already built keep their image.
        mIsUPhoria = isUPhoria;
    }
}
