package com.mitanex.apkbackuplite;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app in Robolectric, the device here: installs the APK files named in -Dapks (comma
 * separated) as apps, starts MainActivity, lets the list load and writes a PNG of the screen.
 * Run by the README's start command; the plain test run does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
    @Test
    public void start() throws Exception
    {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        for(String path : System.getProperty("apks", "").split(","))
        {
            if(path.isEmpty()) continue;
            PackageInfo p = pm.getPackageArchiveInfo(path, 0);
            p.applicationInfo.publicSourceDir = path;
            p.applicationInfo.sourceDir = path;
            shadowOf(pm).installPackage(p);
        }

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for(int i = 0; i < 50; i++)
        {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screen.png").getAbsoluteFile();
        try(OutputStream out = new FileOutputStream(png))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png);
    }
}
