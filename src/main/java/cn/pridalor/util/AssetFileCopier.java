/*
 * Copies an asset folder tree from the APK into the file system on a background thread and reports
 * progress to Unity. copyAssetFolder resets the shared count and starts a one-second ticker that
 * sends it. It then runs copyAssetsRecursive on a new thread, which bumps the count once per
 * directory and once per file. When the walk ends or throws, the UI thread stops the ticker and
 * sends the final count, then a success or fail message.
 */
package cn.pridalor.util;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.CountDownTimer;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetFileCopier {


    /**
     * Returns null for a null argument or for an asset that cannot be opened, logging the error;
     * the caller must close the returned stream.
     */
    public static InputStream openAsset(Activity activity, String fileName){
        InputStream in = null;
        if(activity == null)
            return null;
        if(fileName == null)
            return null;

        AssetManager assetManager = activity.getAssets();
        try {
            in = assetManager.open(fileName);
        } catch (Exception e) {
            Log.d("readFile", e.toString());
        }
        return in;
    }


    /**
     * A new copy cancels any ticker left by an earlier one, and the final UI-thread step clears
     * it.
     */
    private static CountDownTimer countdownTimer;
    /**
     * Written by the worker thread and read by the ticker and the final callback, hence volatile.
     */
    private static volatile int copiedCount = 0;
    public static void copyAssetFolder(final Activity activity, final String assetPath, final String targetPath){
        copiedCount = 0;
        if(countdownTimer != null){
            countdownTimer.cancel();
        }

        // Reports copy progress to Unity once per second while the copy runs
        countdownTimer = new CountDownTimer(1000000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                UnityPlayer.UnitySendMessage("ObjManager", "AsyncFunctionCallback",  "CopyAssetFile_NowNum" + copiedCount);
            }

            @Override
            public void onFinish() {
            }
        };
        // With a 1,000,000 ms span, ticks stop after about 16 minutes even if copying is still
        // running.
        countdownTimer.start();
        (new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = true;
                AssetManager assetManager = activity.getAssets();
                try {
                    copyAssetsRecursive(assetManager,assetPath,targetPath);
                } catch (Exception e) {
                    success = false;
                    Log.d("copyFolder", e.toString());
                } finally {
                    // Runs on success or failure, so each copy ends with one final count followed
                    // by exactly one result message.
                    final String message = success ? "CopyAssetFile_Success" : "CopyAssetFile_Fail";
                    activity.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            if(countdownTimer != null){
                                countdownTimer.cancel();
                            }
                            countdownTimer = null;
                            UnityPlayer.UnitySendMessage("ObjManager", "AsyncFunctionCallback",  "CopyAssetFile_NowNum" + copiedCount);
                            UnityPlayer.UnitySendMessage("ObjManager", "AsyncFunctionCallback",  message);
                        }
                    });
                }
            }
        })).start();
    }

    /**
     * Only a path whose listing has entries counts as a directory, so an empty asset folder is
     * treated as a file; missing paths and other IO errors give false.
     */
    private static boolean isAssetDirectory(AssetManager assetManager,String path){
        try {
            return  assetManager.list(path).length > 0;
        }catch (FileNotFoundException e){
            return false;
        }catch (IOException e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Walks depth-first, joining names with File.separator, so a folder holding a.txt and b.txt
     * raises copiedCount from 0 to 3. An IOException ends the walk and leaves files copied so far
     * in place.
     */
    private static void copyAssetsRecursive(AssetManager assetManager,String assetPath,String targetPath) throws IOException{
        if(isAssetDirectory(assetManager,assetPath)){
            File dir = new File(targetPath);
            if(!dir.exists()){
                dir.mkdirs();
                Log.d("mkdirs",targetPath);
            }
            copiedCount++;
            String[] list = assetManager.list(assetPath);
            for(String item : list){
                copyAssetsRecursive(assetManager,assetPath + File.separator + item ,targetPath + File.separator +item);
            }
        }else{
            InputStream in = assetManager.open(assetPath);
            File file = new File(targetPath);
            if(!file.exists())
                file.createNewFile();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[1024];
                int read;
                while((read = in.read(buffer)) > 0){
                    out.write(buffer,0,read);
                }
            } finally {
                in.close();
                out.close();
            }
            copiedCount++;
        }
    }

}
