/*
 * Lists programs that can be downloaded from a server and marks which are already on the chair.
 * onCreate needs network access and the service's program info table, otherwise it shows an error
 * dialog that finishes the activity. Otherwise it shows a loading dialog and requests the list.
 * The JSON payload becomes one map per program with a KEY_IS_LOADED flag and is bound to the
 * adapter. Tapping a row opens MassageProgramInfoActivity with that row's fields as extras, and
 * later resumes re-read the table to refresh the loaded flags.
 */
package com.quaritec.uInfinity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quaritec.uInfinity.adapter.DownloadProgramAdapter;
import com.quaritec.uInfinity.listener.OnServerResponseListener;
import com.quaritec.uInfinity.util.DownloadProgramListKey;
import com.quaritec.uInfinity.util.NetworkHelper;
import com.quaritec.uInfinity.util.ServerRequestHelper;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocol;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This activity shows downloadable programs available from server
 * 
 */
public class DownloadProgramListActivity extends CommonActivity implements
		View.OnClickListener {
	private ListView mProgramListView;
	/**
	 * Each map holds one program's server fields under their JSON key names plus KEY_IS_LOADED;
	 * list view row positions index this list directly.
	 */
	private ArrayList<HashMap<String, Object>> mProgramList;
	private DownloadProgramAdapter mProgramListAdapter;

	/**
	 * Indexed by slot number minus 21; it is read again from the service on later resumes.
	 */
	private uInfinityComProtocol.ProgInfo[] mProgramInfoArray;
	/**
	 * True only from onCreate until the first onResume, so the refresh is skipped right after the
	 * initial load.
	 */
	private boolean mIsActivityFirstStart;

	private Dialog mLoadingDialog;
	private ServerRequestHelper mServerRequestHelper;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download_program_list);

		mIsActivityFirstStart = true;
		initView();

		if (!NetworkHelper.isNetworkAvailable(getApplicationContext())) {
			showErrorDialog();
			return;
		}

		mProgramInfoArray = getUInfinityService().getProgramInfoTable();
		if (mProgramInfoArray == null) {
			showErrorDialog();
			return;
		}

		showLoadingDialog();
		mServerRequestHelper = new ServerRequestHelper();
		// Both outcomes close the loading dialog. On success the response is parsed before
		// dismissing, and a parse failure raises the error dialog from processServerResponse.
		mServerRequestHelper.getRequest(
				"http://programs.example/api/getprograms.ashx",
				new OnServerResponseListener() {

					@Override
					public void onComplete(Object msg) {
						processServerResponse(msg);
						dismissLoadingDialog();
					}

					@Override
					public void onProgress(int progress) {
					}

					@Override
					public void onError() {
						dismissLoadingDialog();
						showErrorDialog();
					}
				});
	}

	/**
	 * Posts the dismissal to the UI thread, so the server callbacks can call it from whatever
	 * thread they run on.
	 */
	private void dismissLoadingDialog() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mLoadingDialog.dismiss();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (!mIsActivityFirstStart) {
			// Returning from the program info screen may have changed what is loaded, so the flags
			// are re-read.
			refreshProgramLoadedInfo();
		}

		mIsActivityFirstStart = false;
	}

	private void initView() {
		setTopPanelDoneBtnVisible(false);
		setTopPanelBackBtnVisible(true);
		setTopPanelHomeBtnVisible(true);
		mProgramListView = (ListView) findViewById(R.id.download_program_list_view);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.top_panel_back_btn) {// return back page
			finish();
		} else if (v.getId() == R.id.top_panel_home_btn) {
			backToHomeScreen();
		}
	}

	/**
	 * Show error dialog and return back to previous page
	 */
	private void showErrorDialog() {
		// The dialog cannot be cancelled and its only button finishes the activity, so every error
		// path leaves this screen.
		AlertDialog.Builder aDialog = new AlertDialog.Builder(this);
		aDialog.setTitle(R.string.network_problem_title);
		aDialog.setMessage(R.string.network_problem_desc);
		aDialog.setPositiveButton(R.string.dialog_ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		Dialog dialog = aDialog.create();
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * Show loading dialog
	 */
	private void showLoadingDialog() {
		AlertDialog.Builder aDialog = new AlertDialog.Builder(this);
		aDialog.setTitle("Loading");
		mLoadingDialog = aDialog.create();
		mLoadingDialog.setCancelable(false);
		mLoadingDialog.show();
	}

	private void processServerResponse(Object msg) {
		try {
			// Expects an object whose "payload" member is an array of program objects. A missing
			// key or wrong type throws into the catch, which shows the error dialog and sets no
			// adapter.
			JSONObject jsonObj = new JSONObject((String) msg);
			JSONArray jsonArray = (JSONArray) jsonObj.get("payload");
			int count = jsonArray.length();
			mProgramList = new ArrayList<HashMap<String, Object>>(count);
			JSONObject obj;
			for (int i = 0; i < count; i++) {
				obj = jsonArray.getJSONObject(i);
				if (obj != null) {
					HashMap<String, Object> item = new HashMap<String, Object>();
					item.put("Id", obj.getString("Id"));// Program ID
					item.put("SlotNumber", obj.getInt("SlotNumber"));// Slot
																		// number
					item.put("AppleProductId",
							obj.getString("AppleProductId"));
					item.put("AndroidProductId",
							obj.getString("AndroidProductId"));
					item.put("ActiveFlag", obj.getBoolean("ActiveFlag"));
					item.put("Price", obj.getDouble("Price"));
					item.put("Icon", obj.getString("Icon"));
					item.put("Bitmap", obj.getString("Bitmap"));
					item.put("Thumbnail", obj.getString("Thumbnail"));
					item.put("MenuOn", obj.getString("MenuOn"));
					item.put("MenuOff", obj.getString("MenuOff"));
					item.put("BinaryFile",
							obj.getString("BinaryFile"));
					item.put("ProgramNameEN", obj.getString("ProgramNameEN"));
					item.put("ProgramNameTC", obj.getString("ProgramNameTC"));
					item.put("ProgramNameSC", obj.getString("ProgramNameSC"));
					item.put("DetailDescriptionEN",
							obj.getString("DetailDescriptionEN"));
					item.put("DetailDescriptionTC",
							obj.getString("DetailDescriptionTC"));
					item.put("DetailDescriptionSC",
							obj.getString("DetailDescriptionSC"));
					item.put("ShortDescriptionEN",
							obj.getString("ShortDescriptionEN"));
					item.put("ShortDescriptionTC",
							obj.getString("ShortDescriptionTC"));
					item.put("ShortDescriptionSC",
							obj.getString("ShortDescriptionSC"));
					// downloadable program slots start at 21
					int index = obj.getInt("SlotNumber") - 21;
					uInfinityComProtocol.ProgInfo mProg = mProgramInfoArray[index];
					// A program counts as loaded only when both the program and its UI are
					// reported loaded.
					boolean isLoaded = mProg.isLoaded() && mProg.isUILoaded();
					item.put("KEY_IS_LOADED", isLoaded);
					mProgramList.add(item);
				}
			}

			mProgramListAdapter = new DownloadProgramAdapter(this,
					mProgramList);
			mProgramListView.setAdapter(mProgramListAdapter);
			mProgramListView.setOnItemClickListener(mOnItemClickListener);
		} catch (Exception e) {
			e.printStackTrace();
			showErrorDialog();
		}
	}

	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			HashMap<String, Object> item = mProgramList.get(position);
			Intent intent = new Intent(DownloadProgramListActivity.this,
					MassageProgramInfoActivity.class);
			// The slot number is sent twice, under this key and under EXTRA_PROGRAM_SLOT_NUM.
			intent.putExtra("EXTRA_MASSAGE_PROGRAM_INDEX",
					(Integer) item.get("SlotNumber"));
			// The current-language title, short and detail descriptions are read with keys that
			// DownloadProgramListKey picks from the app setting; all three language versions are
			// passed as well.
			intent.putExtra(
					"EXTRA_PROGRAM_TITLE_CUR_LANG",
					(String) item.get(DownloadProgramListKey
							.getCurrentLanguageProgramName(getApplicationContext())));
			intent.putExtra("EXTRA_PROGRAM_TITLE_ENG",
					(String) item.get("ProgramNameEN"));
			intent.putExtra("EXTRA_PROGRAM_TITLE_TRAD_CHI",
					(String) item.get("ProgramNameTC"));
			intent.putExtra("EXTRA_PROGRAM_TITLE_SIMP_CHI",
					(String) item.get("ProgramNameSC"));
			intent.putExtra("EXTRA_PROGRAM_SHORT_DESC_CUR_LANG",
					(String) item.get(DownloadProgramListKey
							.getCurrentLanguageShortDesc(getApplicationContext())));
			intent.putExtra("EXTRA_PROGRAM_SHORT_DESC_ENG",
					(String) item.get("ShortDescriptionEN"));
			intent.putExtra("EXTRA_PROGRAM_SHORT_DESC_TRAD_CHI",
					(String) item.get("ShortDescriptionTC"));
			intent.putExtra("EXTRA_PROGRAM_SHORT_DESC_SIMP_CHI",
					(String) item.get("ShortDescriptionSC"));
			intent.putExtra("EXTRA_PROGRAM_DETAIL_DESC_CUR_LANG",
					(String) item.get(DownloadProgramListKey
							.getCurrentLanguageDetailDesc(getApplicationContext())));
			intent.putExtra("EXTRA_PROGRAM_DETAIL_DESC_ENG",
					(String) item.get("DetailDescriptionEN"));
			intent.putExtra("EXTRA_PROGRAM_DETAIL_DESC_TRAD_CHI",
					(String) item.get("DetailDescriptionTC"));
			intent.putExtra("EXTRA_PROGRAM_DETAIL_DESC_SIMP_CHI",
					(String) item.get("DetailDescriptionSC"));
			intent.putExtra("EXTRA_PROGRAM_ICON_ID", (String) item.get("Icon"));
			intent.putExtra("EXTRA_PROGRAM_THUMBNAIL_ID",
					(String) item.get("Thumbnail"));
			intent.putExtra("EXTRA_PROGRAM_PRICE", (Double) item.get("Price"));
			intent.putExtra("EXTRA_IS_PROGRAM_LOADED",
					(Boolean) item.get("KEY_IS_LOADED"));
			intent.putExtra("EXTRA_PROGRAM_BITMAP_ID",
					(String) item.get("Bitmap"));
			intent.putExtra("EXTRA_PROGRAM_BINARY_FILE",
					(String) item.get("BinaryFile"));
			intent.putExtra("EXTRA_PROGRAM_SLOT_NUM",
					(Integer) item.get("SlotNumber"));
			intent.putExtra("EXTRA_PROGRAM_ANDROID_ID",
					(String) item.get("AndroidProductId"));
			startActivity(intent);
		}
	};

	private void refreshProgramLoadedInfo() {
		// A null adapter means the list was never bound (an error, or still loading), so there is
		// nothing to refresh.
		if (mProgramListAdapter == null) {
			return;
		}

		mProgramInfoArray = getUInfinityService().getProgramInfoTable();
		// If the table is unavailable, the previous flags are kept.
		if (mProgramInfoArray == null) {
			return;
		}

		HashMap<String, Object> item;
		int index;
		for (int i = 0, count = mProgramList.size(); i < count; i++) {
			item = mProgramList.get(i);
			index = ((Integer) item.get("SlotNumber")) - 21;
			uInfinityComProtocol.ProgInfo mProg = mProgramInfoArray[index];
			// Unlike the first load, a null table entry here counts as not loaded.
			boolean isLoaded = mProg != null && mProg.isLoaded()
					&& mProg.isUILoaded();
			item.put("KEY_IS_LOADED", isLoaded);// check is the program loaded
		}

		// The flags were changed inside the existing maps, so a change notification is sent
		// instead of building a new adapter.
		mProgramListAdapter.notifyDataSetChanged();
	}
}
