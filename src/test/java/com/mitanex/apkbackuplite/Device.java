package com.mitanex.apkbackuplite;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * The device's part in the tests: APK files, installed apps, and time for the app's own threads.
 */
final class Device
{
    /**
     * An APK file of the given length whose bytes tell it apart from others.
     */
    static File apk(String name, long length) throws IOException
    {
        File file = Files.createTempFile(name, ".apk").toFile();
        try(RandomAccessFile f = new RandomAccessFile(file, "rw"))
        {
            f.setLength(length);
            f.write(name.getBytes("UTF-8"));
        }
        return file;
    }

    static void install(String packageName, String label, int versionCode, long length, boolean system) throws IOException
    {
        PackageInfo p = new PackageInfo();
        p.packageName = packageName;
        p.versionCode = versionCode;
        p.versionName = versionCode + ".0";
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = packageName;
        p.applicationInfo.nonLocalizedLabel = label;
        p.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        p.applicationInfo.sourceDir = p.applicationInfo.publicSourceDir = apk(packageName, length).getPath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
    }

    /**
     * Runs the main looper until done holds, as the app's background work ends.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException
    {
        for(int i = 0; i < 200; i++)
        {
            ShadowLooper.idleMainLooper();
            if(done.getAsBoolean()) return;
            Thread.sleep(25);
        }
        fail("timed out");
    }
}
