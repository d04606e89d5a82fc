/*
 * Backs a list of device songs with a per-row toggle. Each row shows a song's display name plus
 * its album and artist, and an image button that flips a selection flag stored inside that song's
 * own map. Because getView tags the image with the live map from mPlaylist, each toggle writes
 * straight into the caller's list entries. getCheckedSongList later collects the maps whose flag
 * holds the TRUE marker, and recycled rows redraw their icon from that same stored flag.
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

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter of the device music selection listview
 *
 */
public class DeviceMusicSelectAdapter extends BaseAdapter
{
    /**
     * Fetched once from the context's system service and reused for every new row.
     */
    private LayoutInflater mLayoutInflater;

    /**
     * Each map is one song, read here under _display_name, album, artist and
     * KEY_IS_MUSIC_SELECTED. The list is the caller's own, held by reference.
     */
    private ArrayList<HashMap<String, String>> mPlaylist;

    /**
     * Caches a row's child views so that a recycled row skips the findViewById lookups.
     */
    private class ViewHolder
    {
        TextView  songTitleText;
        TextView  songDescText;
        ImageView selectImage;
    }

    /**
     * Constructor of DeviceMusicSelectAdapter
     * 
     * @param context , Context
     * @param playList , ArrayList<HashMap<String, String>>
     * 
     */
    public DeviceMusicSelectAdapter(Context context, ArrayList<HashMap<String, String>> playList)
    {
        mPlaylist = playList;

        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Get the size of mPlaylist
     * Override
     * 
     * @return int
     */
    @Override
    public int getCount()
    {
        return mPlaylist.size();
    }

    /**
     * Get the item of mPlaylist
     * Override
     * 
     * @param position , int
     * @return Object
     */
    @Override
    public Object getItem(int position)
    {
        return mPlaylist.get(position);
    }

    /**
     * Get the item id of mPlaylist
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
        // A null convertView means a fresh row, so it is inflated, its children are looked up and
        // the click handler is attached once. Recycled rows get all of that back through the tag.
        if (convertView == null)
        {
            convertView = mLayoutInflater.inflate(R.layout.view_device_music_select_item_row, null);
            holder = new ViewHolder();

            holder.songTitleText = (TextView) convertView.findViewById(R.id.device_music_song_title_text);
            holder.songDescText = (TextView) convertView.findViewById(R.id.device_music_song_desc_text);

            holder.selectImage = (ImageView) convertView.findViewById(R.id.device_music_selection_image);
            // Final copy so that the anonymous listener can reach this row's views.
            final ViewHolder rowHolder = holder;
            holder.selectImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The song is read from the image's tag at click time rather than captured,
                    // because a recycled row is rebound to other positions and getView retags the
                    // image each time.
                    @SuppressWarnings("unchecked")
                    HashMap<String, String> songMap = (HashMap<String, String>) rowHolder.selectImage.getTag();

                    Object isMusicSelected = songMap.get("KEY_IS_MUSIC_SELECTED");
                    // Flips the flag: a row holding the TRUE marker becomes FALSE and shows the
                    // add icon, and any other value, including no entry, becomes TRUE and shows
                    // the cancel icon.
                    boolean isSelected = isMusicSelected == "VALUE_IS_MUSIC_SELECTED_TRUE" ? true : false;
                    songMap.put("KEY_IS_MUSIC_SELECTED", isSelected ? "VALUE_IS_MUSIC_SELECTED_FALSE"
                            : "VALUE_IS_MUSIC_SELECTED_TRUE");
                    rowHolder.selectImage.setImageResource(isSelected ? R.drawable.device_music_select_add
                            : R.drawable.device_music_select_cancel);
                }
            });

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        HashMap<String, String> songMap = mPlaylist.get(position);
        // The tag is the same map object that sits in mPlaylist, so a click toggle changes the
        // list entry itself.
        holder.selectImage.setTag(mPlaylist.get(position));
        holder.songTitleText.setText(songMap.get("_display_name"));
        holder.songDescText.setText(songMap.get("album") + " " + songMap.get("artist"));

        // The icon is set from the stored flag on every bind, so a recycled row never keeps the
        // previous song's icon.
        boolean isSelected = songMap.get("KEY_IS_MUSIC_SELECTED") == "VALUE_IS_MUSIC_SELECTED_TRUE" ? true : false;
        holder.selectImage.setImageResource(isSelected ? R.drawable.device_music_select_cancel
                : R.drawable.device_music_select_add);

        return convertView;
    }

    /**
     * Get the checked songs and release mPlaylist
     * 
     * @return ArrayList<HashMap<String, String>>
     */
    public ArrayList<HashMap<String, String>> getCheckedSongList()
    {
        // Holds the selected maps themselves, in list order.
        ArrayList<HashMap<String, String>> selectedSongList = new ArrayList<HashMap<String, String>>();

        for (HashMap<String, String> songMap : mPlaylist)
        {
            boolean isSelected =
                    Boolean.valueOf(songMap.get("KEY_IS_MUSIC_SELECTED") == "VALUE_IS_MUSIC_SELECTED_TRUE" ? true
                            : false);
            if (isSelected)
                selectedSongList.add(songMap);
        }
        // From here on the adapter holds no list, so call this only once the list is no longer
        // shown or asked for rows.
        mPlaylist = null;

        return selectedSongList;
    }
}
