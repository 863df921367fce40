package com.mivorio.dev378700.app447192;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app on the host: mvn test -Dtest=StartApp [-Dscreen=Audio57239]. It launches the
 * home screen (the manifest's launcher) or the named screen and saves what the window shows as
 * target/<screen>.png. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.startMediaServer();
        AppHost host = new AppHost();
        // The (shadowed) player finds every track 5 s long, as a device would find a short track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // The audio screens bind these two services as they start.
        host.bind(new Intent(AudioService.ACTION_START, null, app, AudioService.class));
        host.bind(new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class));

        String screen = System.getProperty("screen", "");
        Intent intent = screen.isEmpty()
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent().setClassName(app, app.getPackageName() + "." + screen);
        Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        host.run();

        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target", activityClass.getSimpleName() + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + png.getAbsolutePath());
    }
}
