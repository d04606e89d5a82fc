/*
 * Screen for picking songs from device storage to form the music player's playlist. The list
 * adapter is filled once in onCreate from MusicHelper, and both the top panel Done button and the
 * back key pass the checked songs to Musicplayer before the screen closes.
 */
package com.quaritec.uInfinity.musicplayer;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.quaritec.uInfinity.CommonActivity;
import com.quaritec.uInfinity.R;
import com.quaritec.uInfinity.adapter.DeviceMusicSelectAdapter;
import com.quaritec.uInfinity.util.MusicHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class DeviceMusicSelectActivity extends CommonActivity implements
		View.OnClickListener
{
	private ListView mListView;
	private DeviceMusicSelectAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_music_select);
		initView();
	}

	private void initView()
	{
		// The top panel shows only the Done button, which onClick handles.
		setTopPanelIsAllowShowBanner(false);
		setTopPanelPauseBtnVisible(false);
		setTopPanelStopBtnVisible(false);
		setTopPanelDoneBtnVisible(true);

		mListView = (ListView) findViewById(R.id.device_music_select_list_view);
		mAdapter = new DeviceMusicSelectAdapter(getApplicationContext(),
				MusicHelper.getSongListFromSdcard(getApplicationContext(),
						false, 0));
		mListView.setAdapter(mAdapter);
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.top_panel_done_btn:
				setPlaylist();
				finish();
				break;
			default:
				break;
		}
	}

	@Override
	public void onBackPressed()
	{
		setPlaylist();
		super.onBackPressed();
	}

	private void setPlaylist()
	{
		ArrayList<HashMap<String, String>> checkedSongList = mAdapter
				.getCheckedSongList();
		// With nothing checked, the current playlist and playback stay untouched; otherwise
		// playback is paused before the playlist is replaced.
		if (checkedSongList.size() > 0)
		{
			Musicplayer.pause();
			Musicplayer.setPlayList(checkedSongList);
		}
	}

}
