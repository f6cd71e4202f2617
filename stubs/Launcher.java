package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The host's part of starting the app, with Robolectric as the host: starts the stub cloud on
 * loopback and points the app at it, boots the app from its manifest (GarreVelApp, then the
 * launcher activity), runs the main looper until MainActivity shows the cloud's shell, prints the
 * texts on that screen and writes target/launcher-main.png.
 */
public final class Launcher {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Host.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w400dp-h820dp-xhdpi")
    public static final class Host {
        @Test
        public void boot() throws Exception {
            StubCloud cloud = StubCloud.start(0);
            System.setProperty("garrevel.base_url", cloud.baseUrl());
            AndroidKeyStoreStub.install();
            Application app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
            Intent next = null;
            for (int i = 0; i < 600 && next == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                // Robolectric only records started intents, while a device would launch
                // MainActivity itself, so the next activity is taken from the shadow and built by
                // hand below.
                next = shadowOf(app).getNextStartedActivity();
                if (next == null) Thread.sleep(20);
            }
            if (next == null) throw new IllegalStateException("The splash screen did not go on to MainActivity");
            Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            String name = cloud.config().getJSONObject("settings").getString("app_name");
            View root = main.getWindow().getDecorView();
            for (int i = 0; i < 600 && !texts(root, new StringBuilder()).contains(name); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
            System.out.println(texts(root, new StringBuilder()));
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/launcher-main.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to " + png.getAbsolutePath());
            cloud.stop();
        }

        private static String texts(View view, StringBuilder out) {
            if (view.getVisibility() != View.VISIBLE) return out.toString();
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('\n');
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
            }
            return out.toString();
        }
    }
}
