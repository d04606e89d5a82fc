/*
 * Handles file-system chores: checking external storage, building the app's OBB folder and main
 * OBB file path, creating and clearing folders, writing byte arrays, copying an OBB asset into
 * place, hashing strings with MD5 and asking the media scanner to index a file. copyObbFromAssets
 * ties several of these together: it lists the assets, makes sure the OBB folder exists and
 * streams the first asset whose name contains ".obb" to the path from getObbFilePath. The helpers
 * are static and keep no state. scanFile hands its path to a small client object that drives its
 * own scanner connection.
 */
package com.quaritec.uInfinity.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileHelper {


    /**
     * Version number used in the main OBB file name.
     */
    private static final int MAIN_OBB_FILE_VER = 11;

    public static boolean isSdcardAvailable(){
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static String getSdcardPath(){
        return  Environment.getExternalStorageDirectory().toString();
    }

    public static String getObbPath(Context context){
        return context.getObbDir().getAbsolutePath();
    }

    public static String getObbFilePath(Context context){
        // Builds main.<version>.<package>.obb inside the OBB folder, so with version 11 and
        // package p the name is main.11.p.obb. Changing MAIN_OBB_FILE_VER moves both where
        // copyObbFromAssets writes and where MusicHelper checks for the file.
        return getObbFolderPath(context) + File.separator + "main." + MAIN_OBB_FILE_VER + "." + context.getPackageName() + ".obb";
    }

    public static String getObbFolderPath(Context context){
        return getObbPath(context);
    }

    public static void createObbFolderPath(Context context) {
        String folderPath = getObbPath(context);
        // Drops one trailing slash so the path that is checked and created has none. makeFolder
        // then uses mkdirs, which also creates any missing parent folders.
        if (folderPath.endsWith("/")) {
            folderPath = folderPath.substring(0, folderPath.length()-1);
        }
        if(!isFolderExist(context, folderPath)){
            makeFolder(folderPath);
        }
    }

    public static boolean isFolderExist(Context context,String path){
        File file = new File(path);
        // Returns true only when the path exists and is a directory, so a regular file at that
        // path gives false.
        if(file.exists()){
            if (file.isDirectory()){
                return true;
            }
        }
        return false;
    }

    public static boolean isFileExist(String path){
        File fileDir = new File(path);
        return fileDir.exists();
    }

    public static void makeFolder(String path){
        File file = new File(path);
        file.mkdirs();
    }

    public static void clearFilesDir(Context context) {
        File dir = context.getFilesDir();
        cleanDir(dir);
    }

    public static void clearExternalFilesDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        cleanDir(dir);
    }

    private static void cleanDir(File dir) {
        // external storage may be unavailable
        if(dir == null){
            return;
        }
        // Deletes only the direct children and never the folder itself. File.delete does not
        // remove a non-empty subfolder, and each result is ignored, so nested content can remain.
        File[] dirFiles = dir.listFiles();
        for(File file : dirFiles){
            file.delete();
        }
    }

    public static void removeFile(String fullpath){
        File file = new File(fullpath);
        file.delete();
    }

    /**
     * Returns true after the bytes are written and flushed, and false if opening or writing
     * throws. Opening a FileOutputStream on an existing file truncates it, so old contents are
     * replaced.
     */
    public static boolean writeToFile(byte[] bytes, String filePath){
        boolean isSuccess = true;
        try (FileOutputStream fileOutputStream = new FileOutputStream(filePath)) {
            fileOutputStream.write(bytes);
            fileOutputStream.flush();
            fileOutputStream.close();
        }catch (Exception e){
            e.printStackTrace();
            isSuccess = false;
        }

        return isSuccess;
    }

    public static void copyObbFromAssets(Context context){
        AssetManager assetManager = context.getAssets();

        String[] files = null;
        try
        {
            files = assetManager.list("");

        } catch (IOException e) {
            e.printStackTrace();
        }

        // Copies at most one asset: the break at the end of the loop body runs after the first
        // name containing ".obb", whether that copy worked or failed. The target name always comes
        // from getObbFilePath, not from the asset's own name.
        for (String filename : files) {
            if (!filename.contains(".obb")) {
                continue;
            }
            InputStream in = null;
            OutputStream out = null;
            try
            {
                // The folder has to exist before FileOutputStream opens the target, because the
                // stream does not create parent folders.
                createObbFolderPath(context);
                in = assetManager.open(filename);
                out = new FileOutputStream(getObbFilePath(context));
                copyFile(in, out);
                in.close();
                out.flush();
                out.close();
                Log.i("FileHelper", "copyObbFromAssets: " + filename + " is successful");
            }
            catch(IOException e)
            {
                Log.i("FileHelper", "copyObbFromAssets: " + filename + " is failed");
                e.printStackTrace();
            }
            finally
            {
                // Closing again here releases the streams when open or copyFile throws partway
                // through. Errors from these extra closes are ignored.
                if (in != null) {
                    try { in.close(); } catch (IOException ignored) { }
                }
                if (out != null) {
                    try { out.close(); } catch (IOException ignored) { }
                }
            }
            break;
        }
    }

    private static void copyFile(InputStream in, OutputStream out) throws IOException {

        // Copies in 1 KB chunks until read returns -1. Only the count actually read is written, so
        // a final chunk of 300 bytes writes exactly 300.
        byte[] buffer = new byte[1024];

        int read;

        while((read = in.read(buffer)) != -1){

            out.write(buffer, 0, read);

        }

    }

    /**
     * return md5 of given string
     *
     * @param s Any String
     * @return Returns md5 string
     */
    public static final String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF turns a negative byte such as -1 into 255 before the hex
                // conversion. The loop pads single digits, so 0x0A becomes "0a", and a 16-byte
                // digest yields 32 hex characters.
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when MD5 is unavailable, in which case the result is an empty string.
        return "";
    }

    public static void scanFile(Context context, String filePath, String fileType){
        Client client = new Client(filePath, fileType);
        MediaScannerConnection connection = new MediaScannerConnection(context, client);
        // The client and the connection point at each other. This field must be set before
        // connect, because onMediaScannerConnected uses it to start the scan and onScanCompleted
        // uses it to disconnect.
        client.connection = connection;
        connection.connect();
    }

    private static final class Client implements MediaScannerConnection.MediaScannerConnectionClient {
        MediaScannerConnection connection;
        private final String path;
        private final String mimeType;

        public Client(String path, String mimeType) {
            this.path = path;
            this.mimeType = mimeType;
        }

        @Override
        public void onMediaScannerConnected() {
            connection.scanFile(path, mimeType);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            connection.disconnect();
        }
    }

}
