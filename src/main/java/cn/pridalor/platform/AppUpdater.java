/*
 * Checks a remote server for a newer resource package and, once the user confirms, downloads it,
 * verifies it and unpacks it into the app's files directory. checkUpdate drives the flow.
 * initPaths reads the server address and the bundled version name from an asset, and
 * readLocalVersion loads or seeds the local version record. An asynchronous HTTP request then
 * fetches the version list, pickNewVersion chooses a candidate, and a confirmation dialog leads to
 * downloadFile. Progress text goes out as "UPDATE_START_LOADING_TXT" EventBus messages and the end
 * of the flow as "SET_UPDATE_FINISH_FLAG". setActivity must be called before checkUpdate, because
 * path setup, the dialog and the downloader all use the stored activity.
 */
package cn.pridalor.platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import cn.pridalor.util.AssetFileCopier;
import cn.pridalor.util.FileMd5;
import cn.pridalor.util.FileSizeFormatter;
import cn.pridalor.util.HttpClientHolder;
import cn.pridalor.util.JsonUtil;
import cn.pridalor.util.ZipUtil;
import cn.pridalor.util.event.EventBus;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class AppUpdater {
    private static String LOG_TAG = "ApkUpdateTool";
    /**
     * Read from the bundled asset by readResServerAddress and stays null if the asset or its tag
     * is missing; it seeds a new local record and can override the recorded version in
     * checkUpdate.
     */
    private String localVersionName;
    private Activity activity;
    /**
     * Created eagerly and returned by getInstance; the private constructor keeps it the only
     * instance.
     */
    private static AppUpdater INSTANCE = new AppUpdater();
    /**
     * JSON version record inside resDir, set by initPaths and rewritten after each successful
     * update.
     */
    private String localVersionPath;
    /**
     * Download target in the cache directory; any earlier file there is deleted before each
     * download.
     */
    private String zipCachePath;
    private String resDir;
    /**
     * Built in initPaths with the current time as a query parameter, so each check requests a
     * distinct URL instead of a cached copy.
     */
    String versionUrl;
    String updateBaseUrl;

    private AppUpdater() {

    }

    /**
     * Parses the JSON record at path. If the file is missing or parses to null, it builds a record
     * holding localVersionName and writes it back so later checks find it. Any exception is logged
     * and whatever was built so far, possibly null, is returned.
     */
    private VersionData readLocalVersion(String path) {
        VersionData local = null;
        try {
            File file = new File(path);
            if (file.exists()) {
                FileInputStream fis = new FileInputStream(file);
                byte[] bts = new byte[fis.available()];
                fis.read(bts);
                String str = new String(bts);
                fis.close();
                local = JsonUtil.fromJson2(str, VersionData.class);
            } else local = null;
            if (local == null) {
                local = new VersionData();
                local.version = localVersionName;
                writeFile(path, JsonUtil.toJson2(local));//首次使用本地工程，写入版本号
            }
        } catch (Exception e) {
            Log.e("getLocalVersion", e.toString());
        }
        return local;
    }

    /**
     * Sorts datas in place by descending version with nulls last, then returns the first entry of
     * an accepted type: type 1 always, type 2 only in testMode. Example: entries at version 5
     * (type 2) and version 4 (type 1) give version 5 in testMode and version 4 otherwise. Returns
     * null when datas is null or nothing matches.
     */
    private VersionData pickNewVersion(VersionData[] datas, boolean testMode) {
        VersionData newVersion = null;
        if (datas != null) {
            Arrays.sort(datas, new Comparator<VersionData>() {
                @Override
                public int compare(VersionData o1, VersionData o2) {
                    if (o1 == null && o2 != null) {
                        return 1;
                    } else if (o1 != null && o2 == null) {
                        return -1;
                    } else if (o1 == null && o2 == null) {
                        return 0;
                    } else {
                        // Negated difference gives descending order: o1 at version 3 and o2 at
                        // version 5 yields -(3-5) = 2, so o2 sorts first.
                        return -(o1.getVersion() - o2.getVersion());
                    }
                }
            });
            for (int i = 0; i < datas.length; i++) {
                VersionData item = datas[i];
                if (item != null) {
                    if (testMode && item.type == 2) {
                        newVersion = item;
                        break;
                    } else if (item.type == 1) {
                        newVersion = item;
                        break;
                    }
                }
            }
        }
        Log.d(LOG_TAG, "getNewVersion:" + newVersion);
        return newVersion;
    }

    public static AppUpdater getInstance() {
        return INSTANCE;
    }


    /**
     * Creates missing parent directories and the file, then overwrites its contents with text in
     * the platform default charset. Null arguments are ignored and I/O errors are only logged.
     */
    private void writeFile(String path, String text) {
        if (path == null || text == null) return;
        File file = new File(path);
        try {
            File dir = file.getParentFile();
            if (dir.exists() == false) {
                dir.mkdirs();
            }
            if (file.exists() == false) {
                file.createNewFile();
            }
            FileOutputStream os = new FileOutputStream(file);
            os.write(text.getBytes());
            os.close();
        } catch (Exception e) {
            Log.e(LOG_TAG, "saveFile" + e.toString());
        }
    }

    /**
     * Deletes any earlier file at savePath, then starts an asynchronous download with up to three
     * automatic retries and returns at once. On completion the file's MD5 is compared with
     * versionData.md5. On a match the archive is unzipped into resDir, the version record is
     * rewritten, the archive is deleted and the finish flag is published. On a mismatch it logs
     * and publishes the finish flag. With null versionData nothing is downloaded.
     */
    private void downloadFile(String url, final String savePath, final VersionData versionData) {
        Log.d(LOG_TAG, "downloadFile:" + url + "  " + versionData);
        if (versionData == null) {
            Log.e(LOG_TAG, "downloadFile versionData == null");
            return;
        }
        File zipFile = new File(savePath);
        if (zipFile.exists()) {
            zipFile.delete();
        }
        // Setup runs on every download with the stored activity, which is one reason setActivity
        // must come first.
        FileDownloader.setup(activity);
        FileDownloader.disableAvoidDropFrame();
        FileDownloader.getImpl().create(url)
                .setPath(savePath, false)
                .setAutoRetryTimes(3)
                .setListener(new FileDownloadListener() {
                    @Override
                    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                    }

                    @Override
                    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        // Example: 512 of 2048 bytes gives 512 * 100f / 2048 = 25 for the
                        // percentage shown after the two formatted sizes.
                        EventBus.publish("UPDATE_START_LOADING_TXT", "更新下载中 " + FileSizeFormatter.formatSize(soFarBytes) + "/" + FileSizeFormatter.formatSize(totalBytes) + "   " + FileSizeFormatter.format(soFarBytes * 100f / totalBytes) + "%");
                    }

                    @Override
                    protected void completed(BaseDownloadTask task) {
                        EventBus.publish("UPDATE_START_LOADING_TXT", "更新下载完毕，资源解压中···");
                        File file = new File(savePath);
                        String streamMd5 = FileMd5.fileMd5(file);
                        // Only the server value is lower-cased before the comparison.
                        if (versionData.md5.toLowerCase().equals(streamMd5)) {
                            Log.d(LOG_TAG, "Doload Success:Check down file md5 Success");
                            try {
                                ZipUtil.unzip(savePath, resDir);
                                // Because the record is written only after the unzip succeeds, a
                                // failed extraction keeps the old version recorded and the next
                                // check offers the update again.
                                writeFile(localVersionPath, versionData.toString());
                                file.delete();
                                Log.d(LOG_TAG, "Copy Update Success");
                                EventBus.publish("SET_UPDATE_FINISH_FLAG");
                            } catch (Exception e1) {
                                Log.d(LOG_TAG, "Zip Or Del Err " + e1);
                                // An unzip or delete failure ends the flow through showUnzipTip
                                // without touching the version record.
                                showUnzipTip();
                            }
                        } else {
                            EventBus.publish("UPDATE_START_LOADING_TXT", "更新下载完毕，资源解压中···");
                            EventBus.publish("SET_UPDATE_FINISH_FLAG");
                            Log.e(LOG_TAG, "File md5 not Match down:" + streamMd5 + "  latest:" + versionData.toString());
                        }
                    }

                    @Override
                    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        Log.d(LOG_TAG, "downloadFile paused");
                    }

                    @Override
                    protected void error(BaseDownloadTask task, Throwable e1) {
                        EventBus.publish("UPDATE_START_LOADING_TXT", "更新下载失败，请检查网络");
                        // A download failure also ends the flow, so the caller continues with the
                        // resources already present.
                        showUnzipTip();
                        Log.d(LOG_TAG, "downloadFile error" + e1.toString());
                    }

                    @Override
                    protected void warn(BaseDownloadTask task) {
                        Log.d(LOG_TAG, "downloadFilewarn");
                    }
                }).start();
    }

    /**
     * Must run before the local record is read or the server is asked. It derives the remote
     * version URL and update base from the server address, and the record, cache and resource
     * paths from the activity's files and cache directories. Calling readResServerAddress also
     * fills localVersionName.
     */
    private void initPaths() {
        String resServerAddress = readResServerAddress();
        versionUrl = resServerAddress + "code_update/latest_version.txt?t=" + System.currentTimeMillis();
        updateBaseUrl = resServerAddress + "code_update/";
        localVersionPath = activity.getFilesDir().toString() + "/ClientRes/dllLocalVersion.dat";
        zipCachePath = activity.getCacheDir().toString() + "/update.zip";
        resDir = activity.getFilesDir().toString() + "/ClientRes/";
    }

    /**
     * Reads the bundled localVersion.xml asset as text and pulls out the resServer and
     * localVersion String elements by substring search, not by XML parsing. Example: <String
     * name="resServer">X/</String> yields "X/", and callers append paths to it directly. The
     * built-in default is returned when the asset or the resServer tag is absent, and
     * localVersionName is set only when its own tag is found.
     */
    private String readResServerAddress() {
        String result = "http://192.168.1.119/ANDROID/";
        InputStream is = AssetFileCopier.openAsset(activity, "ClientRes/Android/xml/localVersion.xml");
        if (is != null) {
            String str = null;
            try {
                StringBuilder sb = new StringBuilder();
                byte[] bts = new byte[1024];
                int rec;
                while ((rec = is.read(bts)) > 0) {
                    sb.append(new String(bts, 0, rec));
                }
                is.close();
                str = sb.toString();
            } catch (Exception e) {
                Log.e(LOG_TAG, "ReadResAddressVersion " + e.toString());
            }
            try {
                String tag = "<String name=\"resServer\">";
                int s1 = str.indexOf(tag);
                int e1 = str.indexOf("</String>", s1);
                if (s1 != -1) {
                    result = str.substring(s1 + tag.length(), e1);
                }
                tag = "<String name=\"localVersion\">";
                s1 = str.indexOf(tag);
                e1 = str.indexOf("</String>", s1);
                if (s1 != -1) {
                    localVersionName = str.substring(s1 + tag.length(), e1);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "ReadResAddressVersion Err:" + e.toString());
            }
            Log.d(LOG_TAG, "ReadResAddressVersion:"+result);
        }
        return result;
    }

    /**
     * Publishes the finish flag immediately. After three seconds a one-shot Timer thread replaces
     * the loading text with the unpacking message and then cancels itself. The check and download
     * failure paths call this so the caller can proceed without the update.
     */
    private void showUnzipTip() {
        EventBus.publish("SET_UPDATE_FINISH_FLAG");
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                EventBus.publish("UPDATE_START_LOADING_TXT", "解压资源中，不消耗流量···");
                timer.cancel();
            }
        }, 3000);
    }

    /**
     * Returns true when testVersion.txt exists in the external cache directory, which makes
     * pickNewVersion accept type 2 entries. Returns false when there is no activity or an
     * exception occurs.
     */
    private boolean hasTestVersionFile() {
        boolean result = false;
        if (activity != null) {
            try {
                File file = new File(activity.getExternalCacheDir() + File.separator + "testVersion.txt");
                result = file.exists();
            } catch (Exception e) {

            }
        }
        return result;
    }

    /**
     * A null argument is ignored, so an activity set earlier stays in place.
     */
    public void setActivity(Activity unityAct) {
        if (unityAct != null) {
            activity = unityAct;
        }
    }

    /**
     * Runs path setup and local record loading on the calling thread, then fetches the version
     * list asynchronously. OkHttp invokes the callback on a background thread, which is why the
     * dialog is shown through runOnUiThread.
     */
    public void checkUpdate() {
        EventBus.publish("UPDATE_START_LOADING_TXT", "检查更新中···");
        initPaths();
        final VersionData localData = readLocalVersion(localVersionPath);
        Log.d(LOG_TAG, "localVersion:" + localData);
        Request request = new Request.Builder()
                .url(versionUrl)
                .build();
        HttpClientHolder.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                EventBus.publish("UPDATE_START_LOADING_TXT", "检查更新失败，请检查网络!");
                Log.e("checkNewVersion", e.toString());
                showUnzipTip();
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (response.code() == 200) {
                    String json = response.body().string();
                    VersionList versionList = JsonUtil.fromJson2(json, VersionList.class);
                    VersionData[] versionData = versionList != null ? versionList.datas : null;
                    final VersionData data = pickNewVersion(versionData, hasTestVersionFile());
                    // A missing candidate or local record is handled like a parse failure and ends
                    // the flow through showUnzipTip.
                    if (data != null && localData != null) {
                        int serverVersion = data.getVersion();
                        int localVersion = localData.getVersion();
                        //优先用本版号
                        int localApkVersion = VersionData.getVersionFromStr(localVersionName);
                        // Example: an app reinstalled with bundled version 12 over a recorded 10
                        // deletes the old binaries and uses 12 as the baseline, so a server
                        // version 11 is skipped.
                        if (localApkVersion > localVersion) {
                            deleteOldFiles();
                            Log.d(LOG_TAG, "del local old version dll apk:" + localApkVersion + "  local:" + localVersion);
                            localVersion = localApkVersion;
                        }
                        // Only a strictly greater server version prompts; an equal one skips the
                        // update.
                        if (serverVersion > localVersion) {
                            EventBus.publish("UPDATE_START_LOADING_TXT", "准备下载更新");
                            final String url = updateBaseUrl + data.fileName;
                            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setTitle("更新提示");
                            builder.setMessage(String.format("检测到最新版本 %s, 当前版本%s,总共需要下载%s,是否更新？", data.version, localData.version, FileSizeFormatter.formatSize(data.size)));
                            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    downloadFile(url, zipCachePath, data);
                                }
                            });
                            // Declining finishes the activity and exits the process, so the app
                            // does not continue on the older version.
                            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.finish();
                                    System.exit(0);
                                }
                            });
                            // Not cancelable, so back or an outside tap cannot dismiss it without
                            // a choice.
                            builder.setCancelable(false);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    builder.create().show();
                                }
                            });
                        } else {
                            EventBus.publish("SET_UPDATE_FINISH_FLAG");
                            Log.d(LOG_TAG, "Skip Update server:" + serverVersion + "  local：" + localVersion);
                        }
                    } else {
                        Log.e(LOG_TAG, "Json Parse Error:" + json);
                        showUnzipTip();
                    }
                } else {
                    Log.e(LOG_TAG, "Resp Code Err" + response.code());
                    // The non-200 response is closed here because its body is never read.
                    response.close();
                    showUnzipTip();
                }
            }
        });
    }

    /**
     * Deletes Game.bin and Assembly-CSharp.bin from resDir when they exist as regular files.
     * checkUpdate calls it when the bundled version supersedes the recorded one.
     */
    public void deleteOldFiles() {
        String[] files = new String[]{
                "Game.bin",
                "Assembly-CSharp.bin",
        };
        for (String f : files) {
            File ff = new File(resDir + f);
            if (ff.exists() && ff.isFile()) {
                ff.delete();
            }
        }
    }
}
