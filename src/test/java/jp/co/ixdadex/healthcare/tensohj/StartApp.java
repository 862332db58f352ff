package jp.co.ixdadex.healthcare.tensohj;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import jp.co.ixdadex.healthcare.host.AppHost;
import jp.co.ixdadex.healthcare.host.TensUnit;
import jp.co.ixdadex.healthcare.host.VersionServer;

/**
 * The start command (README): boots the app as Android launches the manifest's launcher, with the
 * simulated unit advertising and the version server answering, then prints the screen that shows
 * and writes target/start-screen.png. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Path document = Files.createTempFile("app-version", ".json");
        Files.writeString(document, "{\"android\":[{\"version\":[{\"code\":\"1\",\"min\":\"23\"}]}]}");
        VersionServer versions = new VersionServer(document);
        versions.start();
        System.setProperty("tensohj.config.base", versions.baseUrl());
        TensUnit.setBluetooth(true);
        new TensUnit("00:11:22:33:44:01", "0001").advertise(false);
        // installed with its runtime permissions granted, as "adb install -g" does
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        try {
            AppHost.bindService();
            Activity activity = AppHost.launch().get();
            System.out.println("== screen ==");
            for (Fragment fragment : AppHost.shownFragments((FragmentActivity) activity)) {
                System.out.println("fragment: " + fragment.getClass().getSimpleName());
            }
            for (String text : AppHost.visibleTexts(activity.getWindow().getDecorView())) {
                System.out.println("text: " + text);
            }
            File png = new File("target/start-screen.png");
            AppHost.screenshot(activity, png);
            System.out.println("screenshot: " + png.getAbsolutePath());
        } finally {
            versions.stop();
        }
    }
}
