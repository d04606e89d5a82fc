/*
 * Builds and looks up music for the player. It seeds three default track records in AppSettings,
 * picks language-specific name keys and assembles song lists as maps of string fields. When the
 * main OBB file exists, default tracks are given by bare file names from
 * Musicplayer.OSIM_DEFAULT_MUSIC_FILE_NAME. Otherwise they are referred to by fixed record ids and
 * by OSIM_MUSIC_PREFIX file paths in the OBB folder. Type ids 0, 1 and 2 map to the balance,
 * energize and relax entries throughout.
 */
package com.quaritec.uInfinity.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.quaritec.uInfinity.R;
import com.quaritec.uInfinity.musicplayer.Musicplayer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class MusicHelper {

    public static final String OSIM_DEFAULT_ENERGIZE_ID = "05b7c82a-1a6d-4ec8-84e8-4e4b46f3681e";
    public static final String OSIM_DEFAULT_BALANCE_ID = "ca208f17-bc07-4907-9bd8-bb307a30bc0c";
    public static final String OSIM_DEFAULT_RELAX_ID = "4bf22dfa-9ad3-4308-a111-2d1c6d818620";
    public static final String OSIM_MUSIC_PREFIX = "osim_web_";
    public static final String MUSIC_EXTENSION = ".mp3";

    public static void initDefaultMusicInfoSettings(Context context){
        AppLog.e("init music info");

        // Writes the three default entries under fixed keys, each marked default and active. The
        // names come from string resources in TC, SC and EN order, and the keys match those
        // returned by getOsimDefaultMusicKey.
        AppSettings.setMusicInfo(context,
                "SUFFIX_DEFAULT_MUSIC_RELAX",
                "", // unset music url
                "", // unset version
                "", // unset language
                true, // set defaultflag to true
                true, // set activeflag to true
                0.0, // unset price
                "osim_relax",
                context.getString(R.string.music_default_relax_tc),
                context.getString(R.string.music_default_relax_sc),
                context.getString(R.string.music_default_relax_en)
        );

        AppSettings.setMusicInfo(context,
                "SUFFIX_DEFAULT_MUSIC_ENERGIZE",
                "", // unset music url
                "", // unset version
                "", // unset language
                true, // set defaultflag to true
                true, // set activeflag to true
                0.0, // unset price
                "osim_energize",
                context.getString(R.string.music_default_energise_tc),
                context.getString(R.string.music_default_energise_sc),
                context.getString(R.string.music_default_energise_en)
        );

        AppSettings.setMusicInfo(context,
                "SUFFIX_DEFAULT_MUSIC_BALANCE",
                "", // unset music url
                "", // unset version
                "", // unset language
                true, // set defaultflag to true
                true, // set activeflag to true
                0.0, // unset price
                "osim_balance",
                context.getString(R.string.music_default_balance_tc),
                context.getString(R.string.music_default_balance_sc),
                context.getString(R.string.music_default_balance_en)
        );
    }


    /**
     * return current language music name key for pre-definded download music list
     * @return current language music name
     */
    public static String getCurrentLanguageMusicKey(Context context){
        // Uses the same mapping as MusicListKey.getCurrentLanguageMusicNameKey: index 0 gives the
        // EN key, 1 the TC key and 2 the SC key, and anything else gives null.
        switch (AppSettings.getAppLanguage(context)){
            case 0:
                return MusicListKey.KEY_NAME_EN;
            case 1:
                return MusicListKey.KEY_NAME_TC;
            case 2:
                return MusicListKey.KEY_NAME_SC;
        }
        return null;
    }

    /**
     * return current language pre-defined music name for pre-definded download music list
     * @return current language music name
     */
    public static String getCurrentLanguageMusicName(Context context, String musicInfoKey){
        // Reads the name stored under musicInfoKey in the app's language. For example, index 1
        // with "SUFFIX_DEFAULT_MUSIC_RELAX" returns that record's stored TC name, and other
        // indices give null.
        switch (AppSettings.getAppLanguage(context)){
            case 0:
                return AppSettings.getMusicInfoNameEn(context, musicInfoKey);
            case 1:
                return AppSettings.getMusicInfoNameTc(context, musicInfoKey);
            case 2:
                return AppSettings.getMusicInfoNameSc(context, musicInfoKey);
        }
        return null;
    }

    public static void deleteCorruptedFile(Context context){
        // AppSettings keeps the path of a download that did not finish, and that partial file is
        // deleted so isMusicDownloaded cannot find it. The recorded path itself is not cleared
        // here.
        if(!TextUtils.isEmpty(AppSettings.getUnFinishDownloadMusic(context))){
            FileHelper.removeFile(AppSettings.getUnFinishDownloadMusic(context));
        }
    }

    public static ArrayList<HashMap<String, String>> getSingleOsimSongList(Context context, String key){
        ArrayList<HashMap<String, String>> songsList = new ArrayList<HashMap<String, String>>();

        String osimMusicFilePath = "";
        boolean isDefaultMusic = AppSettings.getMusicInfoDefaultFlag(context, key);

        // A default entry maps to a bare file name from Musicplayer.OSIM_DEFAULT_MUSIC_FILE_NAME
        // (balance 0, energize 1, relax 2), and any other key gets its full OBB-folder path. A
        // default key outside the three known ones leaves the path empty.
        if(isDefaultMusic){
            if(key.equals("SUFFIX_DEFAULT_MUSIC_BALANCE")) {
                osimMusicFilePath = Musicplayer.OSIM_DEFAULT_MUSIC_FILE_NAME[0];
            } else if(key.equals("SUFFIX_DEFAULT_MUSIC_ENERGIZE")){
                osimMusicFilePath = Musicplayer.OSIM_DEFAULT_MUSIC_FILE_NAME[1];
            } else if(key.equals("SUFFIX_DEFAULT_MUSIC_RELAX")){
                osimMusicFilePath = Musicplayer.OSIM_DEFAULT_MUSIC_FILE_NAME[2];
            }
        } else {
            osimMusicFilePath = getOsimMusicFilePath(context, key);
        }

        // The numeric fields are 0 and album and artist are empty because the entry is not a
        // MediaStore row. The list always holds exactly this one entry.
        songsList.add(createSongInfoHashMap(getCurrentLanguageMusicName(context, key), 0, osimMusicFilePath, "", 0, "", 0, isDefaultMusic, key));

        return songsList;
    }

    /**
     * Function to read all music files from the media store
     * and store the details in ArrayList
     */
    public static ArrayList<HashMap<String, String>> getSongListFromSdcard(Context context, boolean includeOsimDefaultMusic, int osimDefaultMusicTypeId){
        ArrayList<HashMap<String, String>> songsList = new ArrayList<HashMap<String, String>>();
        // These column names are also the map keys that createSongInfoHashMap fills, so MediaStore
        // rows and built entries share one shape.
        String[] columns = {"_display_name", "_id", "_data", "album", "album_id", "artist", "artist_id"};
        // Returns only rows that MediaStore flags as music, which leaves out other audio.
        String selection = "is_music != 0";
        // CONTENT_URI is the Android standard address location where all phone's songs are located to be easily accessed by any APP
        Uri songUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // This single check decides how every default track is found. With the OBB file, defaults
        // are bare file names and settings keys; without it, they are fixed record ids and
        // downloaded file paths.
        boolean isObbFileExist = FileHelper.isFileExist(FileHelper.getObbFilePath(context));

        // The requested default type is always added first, even if its downloaded file is absent.
        // The other two follow it.
        if(includeOsimDefaultMusic){
            String defaultMusicKey = getOsimDefaultMusicKey(osimDefaultMusicTypeId);
            if(!isObbFileExist){
                defaultMusicKey = getDefaultDownloadMusicRecordId(osimDefaultMusicTypeId);
            }

            String defaultMusicFileName = Musicplayer.OSIM_DEFAULT_MUSIC_FILE_NAME[osimDefaultMusicTypeId];
            String defaultMusicFilePath = defaultMusicFileName;
            if(!isObbFileExist){
                defaultMusicFilePath = getOsimMusicFilePath(context, defaultMusicKey);
            }

            // The display name is the file name up to its first dot, so for "x.y.mp3" it is "x".
            songsList.add(createSongInfoHashMap(Musicplayer.OSIM_DEFAULT_MUSIC_FILE_NAME[osimDefaultMusicTypeId].split("\\.")[0], 0, defaultMusicFilePath, "", 0, "", 0, true, defaultMusicKey));
            // load osim default music
            for(int i=0 ; i < Musicplayer.OSIM_DEFAULT_MUSIC_FILE_NAME.length ; i++){
                if(i != osimDefaultMusicTypeId){
                    String musicRecordKeyId;
                    String musicFullPath;
                    if(isObbFileExist){
                        musicRecordKeyId = getOsimDefaultMusicKey(i);
                        musicFullPath = Musicplayer.OSIM_DEFAULT_MUSIC_FILE_NAME[i];
                        songsList.add(createSongInfoHashMap(Musicplayer.OSIM_DEFAULT_MUSIC_FILE_NAME[i].split("\\.")[0], 0, musicFullPath, "", 0, "", 0, true, musicRecordKeyId));
                    } else {
                        musicRecordKeyId = getDefaultDownloadMusicRecordId(i);
                        // is already download
                        if(isMusicDownloaded(context, musicRecordKeyId)){
                            musicFullPath = getOsimMusicFilePath(context, musicRecordKeyId);
                            songsList.add(createSongInfoHashMap(Musicplayer.OSIM_DEFAULT_MUSIC_FILE_NAME[i].split("\\.")[0], 0, musicFullPath, "", 0, "", 0, true, musicRecordKeyId));
                        }
                    }
                }
            }
        }

        // The query runs after the defaults are added, so they stay at the head of the list.
        Cursor musicCursor = context.getContentResolver().query(songUri, columns, selection, null, null);
        if(musicCursor!=null)
        {
            AppLog.e("cursor not null");

            // cursor.moveToFirst() =  if there is records in the phone sdcard to use for your music list and it is not an empty list
            if(musicCursor.moveToFirst()) {

                do {

                    String songName = musicCursor.getString(musicCursor.getColumnIndex("_display_name"));
                    int songID = musicCursor.getInt(musicCursor.getColumnIndex("_id"));
                    String fullPath = musicCursor.getString(musicCursor.getColumnIndex("_data"));
                    String songAlbum = musicCursor.getString(musicCursor.getColumnIndex("album"));
                    int albumID = musicCursor.getInt(musicCursor.getColumnIndex("album_id"));
                    String songArtist = musicCursor.getString(musicCursor.getColumnIndex("artist"));
                    int artistID = musicCursor.getInt(musicCursor.getColumnIndex("artist_id"));
                    // A path containing OSIM_MUSIC_PREFIX marks a downloaded web track. The two
                    // checks below split the rows by mode: ordinary listing keeps only non-web
                    // files, and default listing keeps only web files.
                    boolean isWebMusic = fullPath.contains(OSIM_MUSIC_PREFIX);
                    if(isWebMusic && !includeOsimDefaultMusic){
                        continue;
                    }
                    if(!isWebMusic && includeOsimDefaultMusic){
                        continue;
                    }
                    if(!includeOsimDefaultMusic){
                        songsList.add(createSongInfoHashMap(songName, songID, fullPath, songAlbum, albumID, songArtist, artistID, false, ""));
                    } else {
                        // The record id is the text after the prefix with ".mp3" removed, so
                        // ".../osim_web_abc.mp3" gives "abc". Files whose id equals one of the
                        // three fixed default ids are skipped, since the defaults are handled
                        // before the query.
                        String recordId = extractRecordKeyIdFromFullPath(fullPath);
                        AppLog.e("recordId: " + recordId + " fullpath: "+ fullPath);
                        if(recordId.equals(getDefaultDownloadMusicRecordId(0)) ||
                                recordId.equals(getDefaultDownloadMusicRecordId(1)) ||
                                recordId.equals(getDefaultDownloadMusicRecordId(2))){
                            // skip default downloaded osim music
                        } else {
                            // The entry is rebuilt from the record id rather than from the cursor.
                            // Its name comes from AppSettings in the current language and its path
                            // from getOsimMusicFilePath.
                            songsList.add(createSongInfoHashMap(getCurrentLanguageMusicName(context, recordId), 0, getOsimMusicFilePath(context, recordId), "", 0, "", 0, false, recordId));
                        }

                    }
                }while (musicCursor.moveToNext());

            }
            musicCursor.close();

        }
        // return songs list array
        return songsList;
    }

    /**
     * Every value is stored as a string, with ids converted to decimal text. The selection key
     * always starts false, and the default flag is one of two marker strings that readers must
     * compare exactly as written here.
     */
    private static HashMap<String, String> createSongInfoHashMap(String songName, int songID, String fullPath, String songAlbum, int albumID, String songArtist, int artistID, boolean isDefaultMusic, String serverRecordId){
        HashMap<String, String> song = new HashMap<String, String>();
        song.put("_display_name", songName);
        song.put("_id", String.valueOf(songID));
        song.put("_data", fullPath);
        song.put("album", songAlbum);
        song.put("album_id", String.valueOf(albumID));
        song.put("artist", songArtist);
        song.put("artist_id", String.valueOf(artistID));
        song.put("KEY_IS_OSIM_DEFAULT_MUSIC", isDefaultMusic? "VALUE_IS_OSIM_DEFAULT_MUSIC_TRUE":"VALUE_IS_OSIM_DEFAULT_MUSTC_FALSE");
        song.put("KEY_IS_MUSIC_SELECTED", "VALUE_IS_MUSIC_SELECTED_FALSE");
        song.put("KEY_MUSIC_SERVER_ID", serverRecordId);
        return song;
    }

    public static boolean isMusicDownloaded(Context context, String recordKeyId){
        AppLog.e("isMusicDownloaded: "+ recordKeyId);
        // A record flagged as default counts as downloaded without any file check. Otherwise the
        // file at its OBB-folder path must exist.
        if(AppSettings.getMusicInfoDefaultFlag(context, recordKeyId)){
            return true;
        }
        return FileHelper.isFileExist(getOsimMusicFilePath(context, recordKeyId));
    }

    public static String getOsimMusicFilePath(Context context, String recordKeyId){
        // The file sits in the OBB folder. For example, folder F and id "abc" give
        // F/osim_web_abc.mp3.
        return FileHelper.getObbFolderPath(context)+File.separator+OSIM_MUSIC_PREFIX+recordKeyId+MUSIC_EXTENSION;
    }

    private static String extractRecordKeyIdFromFullPath(String fullPath){
        // indexOf finds the first occurrence of the prefix, and replace then strips every ".mp3"
        // from the rest. Callers pass only paths that contain the prefix, as checked in
        // getSongListFromSdcard.
        int start = fullPath.indexOf(OSIM_MUSIC_PREFIX) + OSIM_MUSIC_PREFIX.length();
        return fullPath.substring(start).replace(MUSIC_EXTENSION, "");
    }

    /**
     * Maps type 0, 1 and 2 to the fixed balance, energize and relax record ids. Any other value
     * gives an empty string.
     */
    private static String getDefaultDownloadMusicRecordId(int osimDefaultMusicTypeId){
        String defaultMusicKey = "";
        if(osimDefaultMusicTypeId == 0){
            defaultMusicKey = OSIM_DEFAULT_BALANCE_ID;
        } else if(osimDefaultMusicTypeId == 1){
            defaultMusicKey = OSIM_DEFAULT_ENERGIZE_ID;
        } else if(osimDefaultMusicTypeId == 2){
            defaultMusicKey = OSIM_DEFAULT_RELAX_ID;
        }
        return defaultMusicKey;
    }

    /**
     * Maps types onto the AppSettings keys that initDefaultMusicInfoSettings seeds. Other values
     * give null, unlike the empty string from getDefaultDownloadMusicRecordId.
     */
    public static String getOsimDefaultMusicKey(int osimDefaultMusicTypeId){
        String musicKey = null;
        if(osimDefaultMusicTypeId == 0){
            musicKey = "SUFFIX_DEFAULT_MUSIC_BALANCE";
        } else if(osimDefaultMusicTypeId == 1){
            musicKey = "SUFFIX_DEFAULT_MUSIC_ENERGIZE";
        } else if(osimDefaultMusicTypeId == 2){
            musicKey = "SUFFIX_DEFAULT_MUSIC_RELAX";
        }
        return musicKey;
    }
}
