/*
 * Binds a list of track maps to rows of the music list view, one row per map in list order. Rows
 * are recycled: a new row is inflated only when no old one is given, and its two child views are
 * cached in a ViewHolder in the row's tag. Each bind reads the track's title under the key
 * MusicHelper gives for the current language, so the title follows the language at draw time.
 */
package com.quaritec.uInfinity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaritec.uInfinity.R;
import com.quaritec.uInfinity.util.MusicHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter of the music listview: the track's name in the current language, and a play icon for a
 * downloaded track or a download icon for the others (KEY_IS_DOWNLOADED).
 */
public class MusicAdapter extends BaseAdapter
{
    private Context mContext;

    /**
     * Kept as given, not copied; the caller changes this list and notifies the adapter.
     */
    private ArrayList<HashMap<String, Object>> mMusicList;

    /**
     * Saves the findViewById lookups each time a recycled row is bound again.
     */
    private class ViewHolder
    {
        TextView  text;
        ImageView img;
    }

    public MusicAdapter(Context context, ArrayList<HashMap<String, Object>> musicList)
    {
        mContext = context;
        mMusicList = musicList;
    }

    @Override
    public int getCount()
    {
        return mMusicList.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mMusicList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The id is the position, so it does not follow a track when the list changes order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        if (convertView == null)
        {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.view_music_list_item_row, parent, false);
            holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.music_list_item_row_text);
            holder.img = (ImageView) convertView.findViewById(R.id.music_list_item_row_img);
            convertView.setTag(holder);
        }
        else
        {
            // A recycled row always carries the holder set when it was inflated.
            holder = (ViewHolder) convertView.getTag();
        }

        HashMap<String, Object> musicMap = mMusicList.get(position);
        holder.text.setText((String) musicMap.get(MusicHelper.getCurrentLanguageMusicKey(mContext)));
        // Boolean.TRUE.equals counts a missing key, null or a non-Boolean value as not downloaded,
        // so the download icon is shown.
        boolean isDownloaded = Boolean.TRUE.equals(musicMap.get("KEY_IS_DOWNLOADED"));
        holder.img.setImageResource(isDownloaded ? R.drawable.music_play_list_icon : R.drawable.music_download_list_icon);

        return convertView;
    }
}
