/*
 * Static host state and helpers shared by every test class. setUp creates the update directory and
 * the local HTTP server only once each, then grants the network permissions and registers
 * Facebook's init provider on every call; after stopServer, the next setUp builds a fresh server
 * on the same directory. waitFor is the only way the tests advance asynchronous work, pumping the
 * main looper and starting the downloader's service by hand between polls. Unity messages are read
 * back from Robolectric's log.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.facebook.internal.FacebookInitProvider;
import com.liulishuo.filedownloader.services.FileDownloadService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * The host's part, which Robolectric leaves undone and the tests and the start do: the stand-in
 * server on this machine (port 18090, where localVersion.xml and lorravo.sdk.host point), the
 * granted permissions, Facebook's init provider, FileDownloader's service, and the main looper.
 */
public class AndroidHost {
    public static final String ACCOUNT = "player1";
    public static final String PASSWORD = "secret1";
    public static File updateDir;
    private static StandInServer server;

    public static void setUp() throws IOException {
        if (updateDir == null) {
            updateDir = Files.createTempDirectory("code_update").toFile();
        }
        if (server == null) {
            // The accounts are passed as name:password pairs, and they are the ones the tests log
            // in with.
            server = new StandInServer(18090, updateDir, "Welcome", ACCOUNT + ":" + PASSWORD, "player2:secret2");
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        Robolectric.setupContentProvider(FacebookInitProvider.class, "cn.pridalor.platform.FacebookInitProvider");
    }

    public static void stopServer() {
        // Clearing the field lets the next setUp build a new server; a second stopServer with no
        // setUp in between throws a NullPointerException.
        server.stop();
        server = null;
    }

    /** Runs the main looper, and starts FileDownloader's service when asked, until condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling runs the posted work before the condition is checked, so the condition sees
            // its effects.
            shadowOf(Looper.getMainLooper()).idle();
            // Robolectric only records service starts, so the downloader's service is created and
            // started here; each recorded service intent is taken off the queue, including those
            // of other classes.
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null && service.getComponent() != null && service.getComponent().getClassName().equals(FileDownloadService.SharedMainProcessService.class.getName())) {
                Robolectric.buildService(FileDownloadService.SharedMainProcessService.class, service).create().startCommand(0, 1);
            }
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked before the deadline, so a condition that already holds
            // never times out.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupted wait fails the test.
                throw new AssertionError(e);
            }
        }
    }

    /** What reached Unity so far, one "Object.Method: message" each. */
    public static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // Only the message text is kept; the level and any throwable are dropped.
            messages.add(item.msg);
        }
        return messages;
    }

    public static boolean unityGot(String prefix) {
        for (String message : unityMessages()) {
            if (message.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
