/*
 * Binds a list of string maps to rows of a settings list, each row showing a label, an optional
 * icon and a pressed or normal look chosen by the row's selection flag. getView reuses recycled
 * rows through a ViewHolder stored as the view tag, then sets text, icon visibility, background
 * and text color from the row's map on every call.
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

public class SettingsItemAdapter extends BaseAdapter {

	/**
	 * Map keys read by getView; flags are stored as VALUE_TRUE or VALUE_FALSE, and the image keys
	 * hold drawable resource ids as decimal strings.
	 */
	public static final String KEY_BTN_TEXT = "KEY_BTN_TEXT";
	public static final String KEY_BTN_IMG_NORMAL = "KEY_BTN_IMG_NORMAL";
	public static final String KEY_BTN_IMG_ONPRESS = "KEY_BTN_IMG_ONPRESS";
	public static final String KEY_IS_SELECTED = "KEY_IS_SELECTED";
	public static final String VALUE_TRUE = "VALUE_TRUE";
	public static final String VALUE_FALSE = "VALUE_FALSE";
	public static final String KEY_IS_DISPLAY_IMG = "KEY_IS_DISPLAY_IMG";
	private ArrayList<HashMap<String, String>> mDataList;
	private Context mContext;

	/**
	 * Holds the row's child views so a recycled row skips findViewById.
	 */
	private class ViewHolder {
		TextView text;
		ImageView img;
		View rootLayout;
		View imgLayout;
	}

	public SettingsItemAdapter(Context context,
			ArrayList<HashMap<String, String>> dataList) {
		mContext = context;
		mDataList = dataList;
	}

	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
				R.layout.view_settings_item_row, parent, false);
			holder = new ViewHolder();
			holder.text = (TextView) convertView
					.findViewById(R.id.settings_list_item_row_text);
			holder.img = (ImageView) convertView
					.findViewById(R.id.settings_list_item_row_img);
			holder.rootLayout = convertView
					.findViewById(R.id.settings_list_item_row_root_layout);
			holder.imgLayout = convertView
					.findViewById(R.id.settings_list_item_row_img_layout);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Each property is set on every bind, whether the row is new or recycled, so a recycled
		// row never keeps the previous row's look.
		HashMap<String, String> rowData = mDataList.get(position);

		holder.text.setText(rowData.get(KEY_BTN_TEXT));

		// Any value other than VALUE_TRUE, including a missing key, counts as not selected.
		boolean isPressed = VALUE_TRUE.equals(rowData.get(KEY_IS_SELECTED));

		boolean isDisplayImg = VALUE_TRUE.equals(rowData.get(KEY_IS_DISPLAY_IMG));
		if (isDisplayImg) {
			// The chosen image entry must parse as an integer; a missing or non-numeric value
			// makes Integer.valueOf throw. Rows without the display flag never read these keys.
			holder.img
					.setImageResource(Integer.valueOf(rowData
							.get(isPressed ? KEY_BTN_IMG_ONPRESS
									: KEY_BTN_IMG_NORMAL)));
		}
		holder.imgLayout.setVisibility(isDisplayImg ? View.VISIBLE : View.GONE);

		holder.rootLayout
				.setBackgroundResource(isPressed ? R.drawable.massage_program_list_item_bg_onpress
						: R.drawable.massage_program_list_item_bg);
		holder.text
				.setTextColor(mContext
						.getResources()
						.getColor(
								isPressed ? R.color.massage_program_list_item_text_onpress
										: R.color.massage_program_list_item_text));

		return convertView;
	}

}
