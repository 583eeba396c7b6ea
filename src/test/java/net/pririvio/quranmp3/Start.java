package net.pririvio.quranmp3;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Starts the app as its users do, with Robolectric as the host: the podcast server stand-in from
 * stubs/ is started on this machine, then the launcher activity that the manifest declares opens,
 * and a screenshot of its first screen is written as a PNG. Run by the README's start command,
 * not by the test command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        PodcastServer server = new PodcastServer();
        try {
            Host host = new Host();
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(main, 0);
            Class<? extends Activity> launcher = Class.forName(
                    launchers.get(0).activityInfo.name).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher,
                    main.setClassName(RuntimeEnvironment.getApplication(), launcher.getName()))
                    .setup().get();
            host.run();
            View decor = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                    Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File("target/start/" + launcher.getSimpleName() + ".png");
            png.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Opened screen: " + launcher.getName() + " ("
                    + activity.getTitle() + ")");
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
