package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.nortalio.ljsapi.HeimaMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import cn.pridalor.util.event.EventBus;
import cn.pridalor.util.event.MessageListener;

/**
 * The start (README): under Robolectric, the Android host here, it starts the stand-in server,
 * launches the manifest's MAIN/LAUNCHER activity, lets the update check run, builds the Unity
 * player activity that the app enters and plays Unity's part (HeimaMainActivity.setContext).
 * It prints the loading texts and every message sent to Unity. Unless the server's folder
 * already holds a version list, the list names the bundled version, so nothing newer is found.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private int printed;

    @Test
    public void start() throws Exception {
        AndroidHost.setUp();
        File list = new File(AndroidHost.updateDir, "latest_version.txt");
        if (!list.exists()) {
            Files.write(list.toPath(), "{\"datas\":[{\"version\":\"1.0.0\",\"type\":1}]}".getBytes());
        }
        System.out.println("[start] update server folder: " + AndroidHost.updateDir);
        EventBus.subscribe("UPDATE_START_LOADING_TXT", new MessageListener() {
            @Override
            public void onMessage(Object msg) {
                System.out.println("[screen] " + msg);
            }
        });
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("[start] launching " + launch.getComponent().getClassName());
        Activity launcher = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        final Intent[] entered = new Intent[1];
        AndroidHost.waitFor(() -> printUnity() && (entered[0] = shadowOf(launcher).getNextStartedActivity()) != null);
        System.out.println("[start] entering " + entered[0].getComponent().getClassName());
        Activity player = Robolectric.buildActivity(Class.forName(entered[0].getComponent().getClassName()).asSubclass(Activity.class), entered[0]).setup().get();
        HeimaMainActivity.instance().setContext(player);
        AndroidHost.waitFor(() -> printUnity() && (AndroidHost.unityGot("_HeimaAPI.OnInit") || AndroidHost.unityGot("_HeimaAPI.OnError")));
        System.out.println("[start] done: the Unity player is running");
    }

    private boolean printUnity() {
        for (String message : AndroidHost.unityMessages().subList(printed, AndroidHost.unityMessages().size())) {
            System.out.println("[to Unity] " + message);
            printed++;
        }
        return true;
    }
}
