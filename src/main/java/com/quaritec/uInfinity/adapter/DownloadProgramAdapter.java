/*
 * Fills the rows of a downloadable-program list from maps of program data. Each row shows the
 * title in the current language, then either a price or an arrow, depending on whether the program
 * is already loaded, and a menu icon with pressed and normal images. Icon images are read from PNG
 * files in the app's external files folder. When a file is absent, getBitmapWithFileName starts a
 * download and returns null, and the completed download calls notifyDataSetChanged so the list
 * rebinds and picks up the new file.
 */
package com.quaritec.uInfinity.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaritec.uInfinity.R;
import com.quaritec.uInfinity.listener.OnServerResponseListener;
import com.quaritec.uInfinity.util.AppLog;
import com.quaritec.uInfinity.util.BitmapHelper;
import com.quaritec.uInfinity.util.DownloadProgramListKey;
import com.quaritec.uInfinity.util.FileHelper;
import com.quaritec.uInfinity.util.ServerRequestHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter of the download program listview
 */
public class DownloadProgramAdapter extends BaseAdapter
{
    /**
     * Used for inflating rows, reading resources and finding the storage folder.
     */
    private Context                        mContext;
    private ArrayList<HashMap<String, Object>> mProgramList;

    /**
     * One helper shared by all the icon downloads this adapter starts.
     */
    private ServerRequestHelper            mServerRequestHelper;

    /**
     * Ends in a separator, so a file path is this prefix, then the image name, then the extension.
     */
    private String                         mImageFolderPath;

    private class ViewHolder
    {
        LinearLayout arrowImgLayout;
        Button        previewImg;
        View          textSpacer;
        TextView      programTitle, programPrice;
        ImageView     menuImg;
    }

    /**
     * Constructor of DownloadProgramAdapter
     * 
     * @param context , Context
     * @param programList , ArrayList<HashMap<String, Object>>
     */
    public DownloadProgramAdapter(Context context, ArrayList<HashMap<String, Object>> programList)
    {
        mContext = context;
        mProgramList = programList;

        mServerRequestHelper = new ServerRequestHelper();

        mImageFolderPath = mContext.getExternalFilesDir(null) + File.separator;
    }

    /**
     * Get the size of mProgramList
     * Override
     * 
     * @return int
     */
    @Override
    public int getCount()
    {
        return mProgramList.size();
    }

    /**
     * Get the item of mProgramList
     * Override
     * 
     * @param position , int
     * @return Object
     */
    @Override
    public Object getItem(int position)
    {
        return mProgramList.get(position);
    }

    /**
     * Get the item id of mProgramList
     * Override
     * 
     * @param position , int
     * @return long
     */
    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Set up and get each row
     * Override
     * 
     * @param position , int
     * @param convertView , View
     * @param parent , ViewGroup
     * @return View
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;

        // A null convertView means inflate and cache the children in a holder, while recycled rows
        // take the holder from the tag.
        if (convertView == null)
        {
            LayoutInflater layoutInflater = LayoutInflater.from(mContext);
            // Inflates against the parent without attaching, so the row's layout parameters from
            // XML apply and the ListView still adds the row itself.
            convertView = layoutInflater.inflate(R.layout.view_download_program_item_row, parent, false);

            holder = new ViewHolder();
            holder.programTitle = (TextView) convertView.findViewById(R.id.download_program_list_item_row_title_text);
            holder.programPrice = (TextView) convertView.findViewById(R.id.download_program_list_item_row_price_text);
            holder.menuImg = (ImageView) convertView.findViewById(R.id.download_program_list_item_row_img);
            holder.arrowImgLayout =
                    (LinearLayout) convertView.findViewById(R.id.download_program_list_item_row_arrow_img_layout);
            holder.previewImg = (Button) convertView.findViewById(R.id.download_program_list_item_row_preview_btn);
            holder.textSpacer = (View) convertView.findViewById(R.id.download_program_list_item_row_text_spacer);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        HashMap<String, Object> program = mProgramList.get(position);
        // The title key is chosen by DownloadProgramListKey for the current language, so each map
        // must carry its names under those per-language keys.
        holder.programTitle.setText((String) program
                .get(DownloadProgramListKey.getCurrentLanguageProgramName(mContext)));

        // Each map must hold a Boolean under KEY_IS_LOADED, because unboxing a missing value
        // throws.
        boolean isLoaded = (Boolean) program.get("KEY_IS_LOADED");
        // Loaded programs hide the price, spacer and preview and show the arrow, and the others do
        // the reverse. Both branches set every visibility because recycled rows carry the previous
        // row's state.
        if (isLoaded)
        {
            holder.programPrice.setVisibility(View.GONE);
            holder.textSpacer.setVisibility(View.GONE);
            holder.previewImg.setVisibility(View.GONE);
            holder.arrowImgLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            String price;
            // Price must be a Double when the program is not loaded. For example, 2.5 is greater
            // than 0 and is formatted with the price string resource, while 0 or a negative value
            // shows the free string instead.
            double priceNum = (Double) program.get("Price");
            if (priceNum > 0)
            {
                price =
                        String.format(mContext.getResources().getString(R.string.download_program_list_price),
                                priceNum);
            }
            else
            {
                price = mContext.getResources().getString(R.string.download_program_list_price_free);
            }
            holder.programPrice.setVisibility(View.VISIBLE);
            holder.programPrice.setText(price);

            holder.textSpacer.setVisibility(View.VISIBLE);
            holder.previewImg.setVisibility(View.VISIBLE);
            holder.arrowImgLayout.setVisibility(View.GONE);
        }

        // Built anew on each bind: the pressed state shows the MenuOn image and every other state
        // shows MenuOff.
        StateListDrawable menuImgDrawable = new StateListDrawable();
        // While a file is still downloading the bitmap is null, so this drawable draws nothing
        // until the rebind that follows completion.
        Drawable imgPressed =
                new BitmapDrawable(mContext.getResources(),
                        getBitmapWithFileName((String) program.get("MenuOn"), ".png"));
        Drawable imgNormal =
                new BitmapDrawable(mContext.getResources(),
                        getBitmapWithFileName((String) program.get("MenuOff"), ".png"));

        // StateListDrawable uses the first state set that matches, so the empty set, which matches
        // any state, is added last as the default.
        menuImgDrawable.addState(new int[] { android.R.attr.state_pressed }, imgPressed);
        menuImgDrawable.addState(new int[] { android.R.attr.state_focused }, imgNormal);
        menuImgDrawable.addState(new int[] {}, imgNormal);
        holder.menuImg.setImageDrawable(menuImgDrawable);

        return convertView;
    }

    /**
     * Get the Bitmap from the local file, or start downloading it when the file does not exist yet
     * 
     * @param filename , String
     * @param extension , String
     * @return Bitmap, null while the file is being downloaded
     */
    private Bitmap getBitmapWithFileName(String filename, String extension)
    {
        Bitmap image = null;
        // For example, the name abc with the extension .png becomes the external files folder path
        // followed by abc.png.
        String filePath = new StringBuilder(mImageFolderPath).append(filename).append(extension).toString();

        // A file already on disk is decoded directly, and no request is made.
        if (FileHelper.isFileExist(filePath))
        {
            image = BitmapHelper.decodeFromFile(mContext, filePath);
        }
        else
        {
            // The image name also serves as the Guid query value in the download address.
            String url = "http://uinfinity.example/showuploadphoto.ashx?Guid=" + filename;

            // Saves the download to filePath, the same path the existence check above looks for.
            mServerRequestHelper.getDownloadRequest(url, filePath, new OnServerResponseListener()
            {
                @Override
                public void onError()
                {
                    AppLog.e("getBitmapWithFileName onError");
                }

                @Override
                public void onProgress(int value)
                {
                }

                @Override
                public void onComplete(Object result)
                {
                    // Rebinds every row, and since the file now exists the next getView decodes
                    // it.
                    notifyDataSetChanged();
                }
            });
        }

        // Null whenever a download was started instead.
        return image;
    }
}
