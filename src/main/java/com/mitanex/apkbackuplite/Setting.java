/*
 * Wraps a private SharedPreferences file to store and read the backup folder path.
 */
package com.mitanex.apkbackuplite;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Saves user's configuration.
 */

public final class Setting
{
    private static final String NAME = "backup";

    public static final String BACKUP_LOCATION = "backup_location";

    private SharedPreferences sharedPreferences;

    private Context context;

    public Setting(Context context)
    {
        this.context = context;
        this.sharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public String getBackupLocation()
    {
        // Returns an empty string, not null, when no location was ever saved; MainActivity relies
        // on this to detect the first run.
        return sharedPreferences.getString(BACKUP_LOCATION, "");
    }

    public void setBackupLocation(String location)
    {
        // apply() writes to disk asynchronously, but the next getBackupLocation call sees the new
        // value at once.
        sharedPreferences.edit().putString(BACKUP_LOCATION, location).apply();
    }
}
