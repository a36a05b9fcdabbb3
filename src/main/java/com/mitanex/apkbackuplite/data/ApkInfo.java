/*
 * Holds one installed app's label, package name, version and APK path, and is serializable so it
 * can travel in Intent extras and fragment arguments. The constructor derives backupFileName once
 * from these fields, and the list adapter uses it to look for an existing backup.
 */
package com.mitanex.apkbackuplite.data;

import java.io.File;
import java.io.Serializable;
import java.util.Locale;

public class ApkInfo implements Serializable
{
    private final String name;

    private final String packageName;

    private final String versionName;

    private final int versionCode;

    private final File sourcePath;

    private String backupFileName;

    public ApkInfo(String name, String packageName, String versionName, int versionCode, File sourcePath)
    {
        this.name = name;
        this.packageName = packageName;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.sourcePath = sourcePath;
        // Must run after the fields above are assigned because it reads them.
        createBackupFileName();
    }

    private void createBackupFileName()
    {
        String vn = pathSafe(versionName);
        String n = pathSafe(name);
        // For example, package com.example, label "A/B", code 3 and version "1.0" give
        // "com.example-A_B-3-1.0.apk". Locale.ENGLISH keeps the formatting independent of the
        // device locale. The package name is not passed through pathSafe.
        backupFileName = String.format(Locale.ENGLISH, "%s-%s-%s-%s.apk", packageName, n, versionCode, vn);
    }

    public String getName()
    {
        return name;
    }

    public String getVersionName()
    {
        return versionName;
    }

    public int getVersionCode()
    {
        return versionCode;
    }

    public File getSourcePath()
    {
        return sourcePath;
    }

    public String getPackageName()
    {
        return packageName;
    }

    public String getBackupFileName()
    {
        return backupFileName;
    }

    /**
     * Replaces each of \ / ? * : < > " | with an underscore, and turns null into a single
     * underscore. All other characters, including spaces, are kept as they are.
     */
    private String pathSafe(String name)
    {
        if(name == null) return "_";

        StringBuilder sb = new StringBuilder();
        int n = name.length();
        String unsafe = "\\/?*:<>\"|";
        for(int i = 0; i < n; i++)
        {
            char c = name.charAt(i);
            if(unsafe.indexOf(c) >= 0) sb.append('_');
            else sb.append(c);
        }
        return sb.toString();
    }
}
