/*
 * Drives the launcher screen's update check from start to end under Robolectric. Each update test
 * writes a version list into the directory the local server serves, launches the manifest's
 * launcher activity, and waits for it to hand off to the Unity player activity. Progress texts
 * published on the event bus are collected, so a test can tell which stage was reached, and the
 * recorded local version file is read back afterwards. Further tests cover version-string
 * ordering, the loading dialog, copying an asset folder with progress reported to Unity, and
 * refusing zip entries that point outside the target folder.
 */
package cn.pridalor.platform;

import static host.AndroidHost.unityGot;
import static host.AndroidHost.updateDir;
import static host.AndroidHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.Window;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import cn.pridalor.platform.ui.ActivityCheckNew;
import cn.pridalor.util.AssetFileCopier;
import cn.pridalor.util.FileMd5;
import cn.pridalor.util.ZipUtil;
import cn.pridalor.util.event.EventBus;
import cn.pridalor.util.event.MessageListener;
import host.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
    /**
     * Progress text that the test expects in the failure cases that end without unzipping; see the
     * timer flag in the failure test.
     */
    private static final String TIP = "解压资源中，不消耗流量···";
    private final Application app = RuntimeEnvironment.getApplication();
    private final File resDir = new File(app.getFilesDir(), "ClientRes");
    /**
     * Every message delivered on the loading-text topic, in order; launch clears it so each run
     * sees only its own texts.
     */
    private final List<String> texts = new ArrayList<>();
    private ActivityCheckNew screen;
    /**
     * Dialog seen just before the last launch; clickUpdate waits for a different one so it never
     * clicks a dialog left over from an earlier run.
     */
    private AlertDialog shownDialog;

    @Before
    public void setUp() throws IOException {
        // Starts the local server if none is running and grants the network permissions before any
        // activity is built.
        AndroidHost.setUp();
        EventBus.subscribe("UPDATE_START_LOADING_TXT", new MessageListener() {
            @Override
            public void onMessage(Object msg) {
                // The concatenation stores a null message as the text null instead of failing, and
                // any other object by its toString.
                texts.add("" + msg);
            }
        });
    }

    /** Serves the version list (none when null) and starts the manifest's launcher. */
    private void launch(String list) throws IOException {
        File file = new File(updateDir, "latest_version.txt");
        // Deleting first means that a null list leaves no file behind from an earlier launch.
        file.delete();
        if (list != null) Files.write(file.toPath(), list.getBytes("UTF-8"));
        texts.clear();
        // Snapshot taken before the activity starts, so a dialog opened by this launch can be told
        // apart from an older one.
        shownDialog = ShadowAlertDialog.getLatestAlertDialog();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails early if the manifest's launcher is not the update-check screen, since every
        // launch in these tests assumes it is.
        assertEquals(ActivityCheckNew.class.getName(), launch.getComponent().getClassName());
        // setup runs the activity through create, start and resume, which begins the check.
        screen = Robolectric.buildActivity(ActivityCheckNew.class, launch).setup().get();
    }

    private boolean enteredPlayer() {
        // peek leaves the intent queued, so the repeated polls made by waitFor keep seeing it.
        Intent next = shadowOf(screen).peekNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(CustomUnityPlayerActivity.class.getName());
    }

    private AlertDialog clickUpdate(boolean ok) {
        // The prompt appears only after the version list is fetched, so this polls until a dialog
        // other than the snapshot shows up.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != shownDialog);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(ok ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        return dialog;
    }

    private String update(String version, int type, String md5, String fileName, int size) {
        // Builds one entry of the version list as JSON by plain concatenation, so the arguments
        // must not contain quotes; update("1.0.1", 2, "AB", "u.zip", 2048) gives
        // {"version":"1.0.1","type":2,"md5":"AB","fileName":"u.zip","size":2048}.
        return "{\"version\":\"" + version + "\",\"type\":" + type + ",\"md5\":\"" + md5 + "\",\"fileName\":\"" + fileName + "\",\"size\":" + size + "}";
    }

    private String stored() throws IOException {
        // Reads the version record the updater writes under ClientRes; the tests match it by the
        // quoted version string.
        return new String(Files.readAllBytes(new File(resDir, "dllLocalVersion.dat").toPath()), "UTF-8");
    }

    @Test
    public void nothingNewerShowsTheCheckAndEntersThePlayer() throws IOException {
        // Even with a 2.0.0 entry in the list, the test expects no prompt, a start of the player
        // and 1.0.0 recorded.
        launch("{\"datas\":[" + update("1.0.0", 1, "", "", 0) + "," + update("2.0.0", 2, "", "", 0) + "]}");
        // Read right after setup, while the check is still running and the screen shows its
        // initial text.
        assertEquals("检查更新中···", ((TextView) screen.findViewById(R.id.tv_checkNew_loading)).getText().toString());
        waitFor(this::enteredPlayer);
        assertTrue(stored().contains("\"1.0.0\""));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void testVersionUpdateIsDownloadedCheckedAndUnzipped() throws IOException {
        // The archive holds one top-level file and one inside a subfolder, so unzipping must also
        // create the Data folder.
        File zip = new File(updateDir, "update101.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("Game.bin"));
            out.write("new game".getBytes());
            out.putNextEntry(new ZipEntry("Data/level.bin"));
            out.write("level".getBytes());
        }
        // Only the file's existence is set up here; it stays empty.
        new File(app.getExternalCacheDir(), "testVersion.txt").createNewFile();
        // The digest is sent in upper case and the test expects it to be accepted; a size of 2048
        // bytes is what the prompt shows as 2.0KB.
        launch("{\"datas\":[" + update("1.0.0", 1, "", "", 0) + "," + update("1.0.1", 2, FileMd5.fileMd5(zip).toUpperCase(), "update101.zip", 2048) + "]}");
        AlertDialog dialog = clickUpdate(true);
        assertEquals("更新提示", shadowOf(dialog).getTitle().toString());
        // 2048 / 1024 = 2.0, shown with one decimal place and KB.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("1.0.1, 当前版本1.0.0,总共需要下载2.0KB"));
        waitFor(this::enteredPlayer);
        assertEquals("new game", new String(Files.readAllBytes(new File(resDir, "Game.bin").toPath())));
        assertEquals("level", new String(Files.readAllBytes(new File(resDir, "Data/level.bin").toPath())));
        assertTrue(stored().contains("\"1.0.1\""));
        // The unzip stage must have published its progress text along the way.
        assertTrue(texts.contains("更新下载完毕，资源解压中···"));
    }

    @Test
    public void eachFailureShowsItsTextAndStillEntersThePlayer() throws Exception {
        // Each row pairs a served list with the text expected: null serves no list, unreachable
        // stops the server before launch, missing.zip names no file, bad.zip is not an archive,
        // and cut.zip is truncated but matches its listed MD5.
        String[][] cases = {
                {null, TIP},
                {"not json", TIP},
                {"{\"datas\":[" + update("1.0.2", 1, "00", "missing.zip", 10) + "]}", "更新下载失败，请检查网络"},
                {"unreachable", "检查更新失败，请检查网络!"},
                {"{\"datas\":[" + update("1.0.2", 1, "00", "bad.zip", 10) + "]}", "更新下载完毕，资源解压中···"},
                {"{\"datas\":[" + update("1.0.2", 1, cutZip(), "cut.zip", 200) + "]}", TIP},
        };
        // Written before the loop, so the bad.zip row finds a file to download.
        Files.write(new File(updateDir, "bad.zip").toPath(), "not the zip".getBytes());
        for (final String[] c : cases) {
            // Stopping the server makes the check fail on the network; the setUp at the end of the
            // loop starts a new server for the next row.
            if ("unreachable".equals(c[0])) AndroidHost.stopServer();
            launch(c[0]);
            // Only lists that name a zip lead to the update prompt, so only those rows click it.
            if (c[0] != null && c[0].contains("zip")) clickUpdate(true);
            // Every row except the one whose text starts with the download-complete text must also
            // publish TIP before the wait ends.
            final boolean timer = !c[1].startsWith("更新下载完毕");
            waitFor(() -> enteredPlayer() && texts.contains(c[1]) && (!timer || texts.contains(TIP)));
            // Restarts the server if it was stopped and grants the permissions again, so each row
            // starts from the same host state.
            AndroidHost.setUp();
        }
        // After all the failures the recorded version is still 1.0.0 and no update content was
        // unzipped.
        assertTrue(stored().contains("\"1.0.0\""));
        assertFalse(new File(resDir, "Game.bin").exists());
    }

    /** A zip cut off inside its entry, as the server serves it; returns its MD5. */
    private static String cutZip() throws IOException {
        // Zips 4096 zero bytes and keeps only the first 40 bytes of the archive; the digest is
        // taken over the cut file, so it matches what the server serves.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry("part.bin"));
            out.write(new byte[4096]);
        }
        File cut = new File(updateDir, "cut.zip");
        Files.write(cut.toPath(), Arrays.copyOf(bytes.toByteArray(), 40));
        return FileMd5.fileMd5(cut);
    }

    @Test
    public void newerBundledVersionDeletesTheOldCode() throws IOException {
        // Seeds a recorded version of 0.9.0 and three files; the test expects Game.bin and
        // Assembly-CSharp.bin to be removed and Other.bin to stay.
        resDir.mkdirs();
        Files.write(new File(resDir, "dllLocalVersion.dat").toPath(), "{\"version\":\"0.9.0\"}".getBytes());
        for (String name : new String[]{"Game.bin", "Assembly-CSharp.bin", "Other.bin"}) {
            new File(resDir, name).createNewFile();
        }
        launch("{\"datas\":[" + update("1.0.0", 1, "", "", 0) + "]}");
        waitFor(this::enteredPlayer);
        assertFalse(new File(resDir, "Game.bin").exists());
        assertFalse(new File(resDir, "Assembly-CSharp.bin").exists());
        assertTrue(new File(resDir, "Other.bin").exists());
    }

    @Test
    public void versionsOrderByTheirParts() {
        // The parts are compared as numbers, so 10 beats 9 where a text comparison would not; a
        // missing part counts as 0, and null or non-numeric input gives 0.
        assertTrue(VersionData.getVersionFromStr("1.10.0") > VersionData.getVersionFromStr("1.9.9"));
        assertEquals(VersionData.getVersionFromStr("1.1"), VersionData.getVersionFromStr("1.1.0"));
        assertEquals(0, VersionData.getVersionFromStr(null));
        assertEquals(0, VersionData.getVersionFromStr("1.x"));
    }

    @Test
    public void loadingDialogIsUntitledAndShowsItsText() throws IOException {
        // A null list is enough here; the launch only provides an activity to host the dialog.
        launch(null);
        LoadingDialog dialog = new LoadingDialog(screen, false).setLoadingText("載入");
        dialog.show();
        assertTrue(dialog.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertEquals("載入", ((TextView) dialog.findViewById(R.id.tv_loading_dialog)).getText().toString());
    }

    @Test
    public void assetFolderIsCopiedWithProgressToUnity() throws IOException {
        launch(null);
        File target = new File(app.getFilesDir(), "copy");
        // Robolectric's AssetManager.list gives nested paths, not child names, so the folder is flat.
        AssetFileCopier.copyAssetFolder(screen, "ClientRes/Android/xml", target.getPath());
        // The copy reports to Unity asynchronously, so the test waits for success before it checks
        // progress and content.
        waitFor(() -> unityGot("ObjManager.AsyncFunctionCallback: CopyAssetFile_Success"));
        assertTrue(unityGot("ObjManager.AsyncFunctionCallback: CopyAssetFile_NowNum2"));
        assertTrue(new String(Files.readAllBytes(new File(target, "localVersion.xml").toPath())).contains("resServer"));
        // A folder that is absent from the assets must report failure instead of success.
        AssetFileCopier.copyAssetFolder(screen, "NoSuchFolder", new File(app.getFilesDir(), "none").getPath());
        waitFor(() -> unityGot("ObjManager.AsyncFunctionCallback: CopyAssetFile_Fail"));
    }

    @Test
    public void zipEntryOutsideTheTargetIsRefused() throws IOException {
        // The entry name ../evil.txt would resolve to the parent of the destination folder.
        File zip = File.createTempFile("evil", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("../evil.txt"));
            out.write(1);
        }
        File dest = Files.createTempDirectory("dest").toFile();
        try {
            ZipUtil.unzip(zip.getPath(), dest.getPath());
            // Reached only if unzip returns normally; an IOException is the expected outcome, and
            // the parent folder must not gain the file.
            throw new AssertionError("unzipped an entry outside the target");
        } catch (IOException expected) {
            assertFalse(new File(dest.getParentFile(), "evil.txt").exists());
        }
    }
}
