package com.quaritec.uInfinity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quaritec.uInfinity.adapter.MusicAdapter;
import com.quaritec.uInfinity.listener.OnServerResponseListener;
import com.quaritec.uInfinity.util.AppSettings;
import com.quaritec.uInfinity.util.FileHelper;
import com.quaritec.uInfinity.util.MusicHelper;
import com.quaritec.uInfinity.util.NetworkHelper;
import com.quaritec.uInfinity.util.ServerRequestHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Music list screen. When the OBB file exists, local default tracks come first, followed by the
 * tracks from the server. Tapping a row opens playback, and returning to this screen refreshes the
 * download flags.
 */
public class MusicActivity extends CommonActivity implements View.OnClickListener{
    // Music List content member
    private ArrayList<HashMap<String, Object>> mMusicList;

    // Music list ListView UI members
    private ListView mMusicListView;
    private MusicAdapter mMusicAdapter;

    /**
     * Created only after the network check passes, so it is non-null whenever the request
     * callbacks run.
     */
    private Dialog mLoadingDialog;

    /**
     * Set in onCreate and cleared by the first onResume, so refreshListView runs only when coming
     * back from another screen.
     */
    private boolean mIsActivityFirstStart;

    // Server Request Helper object
    private ServerRequestHelper mServerRequestHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set the content view to the layout
        setContentView(R.layout.activity_music);
        // mark this is the Activity's first start
        mIsActivityFirstStart = true;
        // View initialize
        initView();

        // Check if the device's network is available
        if(!NetworkHelper.isNetworkAvailable(this.getApplicationContext())){
            // Wifi or mobile network are not available
            showErrorDialog();
            // Terminate the procedure
            return;
        }

        // Show a loading dialog
        mLoadingDialog = ProgressDialog.show(this, getString(R.string.loading),
                getString(R.string.loading), true, false);

        // ==== Start Server Request Process ====
        // Initialize a ServerRequestHelper
        mServerRequestHelper = new ServerRequestHelper();
        // Setup GET request
        mServerRequestHelper.getRequest("http://music-api.example/api/getmusics.ashx", new OnServerResponseListener() {
            // The error dialog cannot be cancelled; its OK button finishes this activity.
            @Override
            public void onError() {
                // Close the loading dialog
                mLoadingDialog.dismiss();
                // Display an error message to user
                showErrorDialog();
            }

            // processServerResponse runs before dismissing. If parsing fails, its error dialog is
            // shown and then the loading dialog is closed.
            @Override
            public void onComplete(Object object) {
                // Process the server response data
                processServerResponse(object);
                // Close the loading dialog
                mLoadingDialog.dismiss();
            }

            @Override
            public void onProgress(int i) {
                // Skip the event handling
            }
        });
        // ==== End Server Request Process ====
    }

    // UI initialize
    private void initView(){
        // Show / hide top panel button(s)
        setTopPanelDoneBtnVisible(false);
        setTopPanelBackBtnVisible(true);
        setTopPanelHomeBtnVisible(true);

        // ListView
        mMusicListView = (ListView) findViewById(R.id.music_list_view);
    }

    @Override
    protected void onResume(){
        // The first resume is skipped because onCreate has just started loading the list from the
        // server.
        super.onResume();
        // Check if the activity is not first start
        if(!mIsActivityFirstStart) {
            // Update the download status of the song
            refreshListView();
        }
        // Mark the activity is not first start
        mIsActivityFirstStart = false;
    }

    /**
     * Recomputes KEY_IS_DOWNLOADED for every row in place, then redraws. It returns early until a
     * server response has built the adapter. mMusicList is always set before the adapter, so it is
     * non-null here.
     */
    private void refreshListView(){
        // Check if the MusicAdapter is initialized
        if(mMusicAdapter == null){
            // This situation may happen when the server content is not retrieve
            // Do nothing
            return;
        }

        // Loop through the music list data
        for(HashMap<String, Object> musicMap: mMusicList){

            // Every map comes from getMusicInfoMap, which always stores DefaultFlag as a Boolean,
            // so this unboxing cannot see null. The rule matches processServerResponse: a default
            // track counts as downloaded when the OBB file exists; otherwise MusicHelper decides.
            boolean isDefault = (Boolean) musicMap.get("DefaultFlag");
            // Check if the default OBB file exists
            boolean isFileExist = FileHelper.isFileExist(FileHelper.getObbFilePath(this));
            // Update the music download status of each content
            musicMap.put("KEY_IS_DOWNLOADED", isDefault && isFileExist
                    ? true
                    : MusicHelper.isMusicDownloaded(this.getApplicationContext(), (String)musicMap.get("Id")));
        }
        // Notify the ListView changes
        mMusicAdapter.notifyDataSetChanged();
    }

    // Show an error dialog
    private void showErrorDialog(){
        // Create and display an AlertDialog to inform user
        AlertDialog.Builder builder = new AlertDialog.Builder(MusicActivity.this);
        // Shared by the no-network case, server errors and parse failures. All of them end this
        // activity when the user presses OK.
        builder.setTitle(R.string.network_problem_title);
        builder.setMessage(R.string.network_problem_desc);
        // Add the OK button for user to dismiss the dialog
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Finish this Activity
                finish();
            }
        });
        // Show the Dialog
        android.app.Dialog alertDialog = builder.create();
        // Disable dialog's cancel event
        alertDialog.setCancelable(false);
        // Non-cancelable, so back or an outside touch cannot dismiss it and leave an empty list
        // behind.
        alertDialog.show();

    }

    // Initialize a HashMap for the music content, and return the HashMap
    private HashMap<String, Object> getMusicInfoMap(boolean isDefaultMusic, String musicId, String appleId, String androidId, boolean activeFlag,
                                                  double price, String binaryFile, String musicNameTC, String musicNameSC,
                                                  String musicNameEN, boolean isDownloaded){

        // These key names are read by refreshListView and the click listener. Renaming one means
        // changing every reader.
        HashMap<String, Object> musicInfoMap = new HashMap<String, Object>();

        // Store the Default Flag data
        musicInfoMap.put("DefaultFlag", isDefaultMusic);

        // Store the music Id data
        musicInfoMap.put("Id", musicId);
        // In-App Billing product ID data
        // Store the Apple ID data
        musicInfoMap.put("AppleProductId", appleId);
        // Android ID data
        musicInfoMap.put("AndroidProductId", androidId);

        // Store the Active Flag data
        musicInfoMap.put("ActiveFlag", activeFlag);
        // Store the price data
        musicInfoMap.put("Price", price);

        // Store the Binary file name data
        musicInfoMap.put("BinaryFile", binaryFile);
        // Store the music name data
        musicInfoMap.put("MusicNameTC", musicNameTC);
        // Store the music name data
        musicInfoMap.put("MusicNameEN", musicNameEN);
        // Store the music name data
        musicInfoMap.put("MusicNameSC", musicNameSC);

        // Store the Downloaded Status
        musicInfoMap.put("KEY_IS_DOWNLOADED", isDownloaded);

        // Price is stored as a Double, which the click listener casts back when passing
        // EXTRA_MUSIC_PRICE.
        return musicInfoMap;
    }

    // Process the server response content
    private void processServerResponse(Object response){
        // Expected structure:
        // {"payload":[{"Id", "AppleProductId", "AndroidProductId", "ActiveFlag", "DefaultFlag",
        // "Price", "BinaryFile", "MusicNameTC", "MusicNameSC", "MusicNameEN"}, ..]}

        try {
            // Initialize the music list content
            mMusicList = new ArrayList<HashMap<String, Object>>();

            // Check if the default OBB file is exist on the Android device
            boolean isObbFileExist = FileHelper.isFileExist(FileHelper.getObbFilePath(MusicActivity.this));

            // Default tracks come from AppSettings, not the server, and only when the OBB file
            // exists. They are added first, so they fill the top three rows in balance, energize,
            // relax order.
            if(isObbFileExist){
                // Handle the default music data
                String[] defaultMusicIds = new String[]{
                        "SUFFIX_DEFAULT_MUSIC_BALANCE",
                        "SUFFIX_DEFAULT_MUSIC_ENERGIZE",
                        "SUFFIX_DEFAULT_MUSIC_RELAX",
                };
                // Each suffix serves as the row Id and as the key for every AppSettings lookup.
                // These rows are always marked downloaded.
                for(String suffix: defaultMusicIds){
                    HashMap<String, Object> defaultMusicMap = getMusicInfoMap(
                            true,
                            suffix,
                            AppSettings.getMusicInfoAppleId(this, suffix),
                            AppSettings.getMusicInfoAndroidId(this, suffix),
                            AppSettings.getMusicInfoActiveFlag(this, suffix),
                            AppSettings.getMusicInfoPrice(this, suffix),
                            AppSettings.getMusicInfoBinaryFile(this, suffix),
                            AppSettings.getMusicInfoNameTc(this, suffix),
                            AppSettings.getMusicInfoNameSc(this, suffix),
                            AppSettings.getMusicInfoNameEn(this, suffix),
                            true);

                    // Save the default music map
                    mMusicList.add(defaultMusicMap);
                }
            }

            // Convert the server response to a JSON object
            JSONObject jsonObject = new JSONObject((String)response);
            // Handle the JSON array in the object for processing the music list
            JSONArray jsonArray = (JSONArray) jsonObject.get("payload");
            // Get the total number of music in the array
            int musicQuantity = jsonArray.length();

            // Handle the music list from server
            HashMap<String, Object> musicInfoMap;
            // A missing or mistyped field in any entry throws JSONException, which aborts the
            // whole list. The adapter is then never set, so no rows show, and the error dialog
            // appears.
            for(int i=0; i<musicQuantity; i++){
                // Retrieve the sub-JSON content from the array
                JSONObject musicJSONObj = jsonArray.getJSONObject(i);
                // Check if the server response is valid
                if(musicJSONObj == null){
                    // Skip this content as the content is invalid
                    continue;
                }
                // Initialize a HashMap for the music content
                musicInfoMap = new HashMap<String, Object>();

                // Retrieve the Default Flag
                boolean isDefaultMusic  = musicJSONObj.getBoolean("DefaultFlag");
                // When the OBB file exists, server entries flagged as default are dropped because
                // the local rows already represent them. Without the OBB file, they are listed
                // like any other track.
                if(isDefaultMusic && isObbFileExist){
                    // Skip the default music as the music data is in the obb file
                    continue;
                }

                // Retrieve the Id
                String musicId = musicJSONObj.getString("Id");

                // Save the music data(Id, In-App Billing product ID, Active state, Price, and Binary File name)
                musicInfoMap = getMusicInfoMap(isDefaultMusic,
                        musicId,
                        musicJSONObj.getString("AppleProductId"),
                        musicJSONObj.getString("AndroidProductId"),
                        musicJSONObj.getBoolean("ActiveFlag"),
                        musicJSONObj.getDouble("Price"),
                        musicJSONObj.getString("BinaryFile"),
                        musicJSONObj.getString("MusicNameTC"),
                        musicJSONObj.getString("MusicNameSC"),
                        musicJSONObj.getString("MusicNameEN"),
                        // If the music data is the default one and the OBB file is exist,
                        // mark as downloaded
                        isDefaultMusic && isObbFileExist
                                ? true
                                // Check the downloading status for the music
                                : MusicHelper.isMusicDownloaded(this.getApplicationContext(), musicId));
                // Add the music content(HashMap) to the ArrayList
                mMusicList.add(musicInfoMap);
            }
            // * The JSON handling procedure is completed *

            // Initialize a MusicAdapter with the music list
            mMusicAdapter = new MusicAdapter(MusicActivity.this, mMusicList);
            // Assign the adapter to the song list ListView
            mMusicListView.setAdapter(mMusicAdapter);

            // The setup of adapter is completed
            // Setup the OnItemClickListener for re-acting when user clicks the music item
            mMusicListView.setOnItemClickListener(mOnItemClickListener);
        } catch (Exception e){
            // Every failure while building the list ends here, and the error dialog's OK closes
            // the screen.
            e.printStackTrace();
            // An error occurred, display an error message
            showErrorDialog();
        }
    }

    // OnItemClickListener object for listening music items in "mMusicListView" ListView
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        // pos indexes mMusicList directly, so the adapter must show the rows in list order.
        // EXTRA_MUSIC_NAME uses the name key MusicHelper picks for the current language, while the
        // TC, SC and EN names are also passed separately.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            // Retrieve the song content by the index
            HashMap<String, Object> musicContentMap = mMusicList.get(pos);
            // Go to the Music Playback page
            Intent intent = new Intent(MusicActivity.this, MusicPlaybackActivity.class);
            // Pass the music Id
            intent.putExtra("EXTRA_MUSIC_ID", (String) musicContentMap.get("Id"));
            // Pass the In-App Billing Product Id (Android)
            intent.putExtra("EXTRA_MUSIC_ANDROID_ID", (String) musicContentMap.get("AndroidProductId"));
            // Pass the default music flag
            intent.putExtra("EXTRA_MUSIC_DEFAULT_FLAG", (Boolean) musicContentMap.get("DefaultFlag"));
            // Pass the music binary file name
            intent.putExtra("EXTRA_MUSIC_BINARY_FILE", (String) musicContentMap.get("BinaryFile"));
            // Pass the music name
            intent.putExtra("EXTRA_MUSIC_NAME", (String) musicContentMap.get(MusicHelper.getCurrentLanguageMusicKey(getApplicationContext())));
            // Pass the music name (Traditional Chinese)
            intent.putExtra("EXTRA_MUSIC_NAME_TC", (String) musicContentMap.get("MusicNameTC"));
            // Pass the music name (Simplified Chinese)
            intent.putExtra("EXTRA_MUSIC_NAME_SC", (String) musicContentMap.get("MusicNameSC"));
            // Pass the music name (English)
            intent.putExtra("EXTRA_MUSIC_NAME_EC", (String) musicContentMap.get("MusicNameEN"));
            // Pass the music price
            intent.putExtra("EXTRA_MUSIC_PRICE", (Double) musicContentMap.get("Price"));
            // Start the Activity
            startActivity(intent);
        }
    };

    @Override
    public void onClick(View v) {
        // Back finishes this screen, while home goes through backToHomeScreen.
        if(v.getId() == R.id.top_panel_back_btn){
            // Go back to upper layer
            finish();
        }
        else if(v.getId() == R.id.top_panel_home_btn){
            // Go to the Home screen
            backToHomeScreen();
        }
    }
}
