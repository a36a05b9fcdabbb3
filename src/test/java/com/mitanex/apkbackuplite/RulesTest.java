/*
 * Checks two formatting rules without an activity: the backup file name that ApkInfo builds and
 * the size text in a list row.
 */
package com.mitanex.apkbackuplite;

import static org.junit.Assert.assertEquals;

import android.widget.FrameLayout;
import android.widget.TextView;

import com.mitanex.apkbackuplite.adapter.ApkInfoListAdapter;
import com.mitanex.apkbackuplite.adapter.ApkListItem;
import com.mitanex.apkbackuplite.data.ApkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RulesTest
{
    @Test
    public void backupFileNameReplacesUnsafeCharactersAndNullVersion()
    {
        // The name is package-label-versionCode-versionName.apk. Each of the nine characters \ / ?
        // * : < > " | becomes an underscore, and the null version name becomes "_".
        ApkInfo info = new ApkInfo("a\\/?*:<>\"|b", "com.example.app", null, 3, new File("x.apk"));
        assertEquals("com.example.app-a_________b-3-_.apk", info.getBackupFileName());
    }

    @Test
    public void sizeIsInMbOnlyAboveOneMb() throws Exception
    {
        // Exactly 1048576 bytes shows "1,024 KB" with a thousands comma, while one byte more
        // switches to "1 MB".
        ApkInfo mb = new ApkInfo("a", "a", "1", 1, Device.apk("mb", 1024 * 1024));
        ApkInfo overMb = new ApkInfo("b", "b", "1", 1, Device.apk("overMb", 1024 * 1024 + 1));
        // The backup folder "none" holds no backups, and the first ApkListItem argument is null
        // for both rows.
        ApkInfoListAdapter adapter = new ApkInfoListAdapter(RuntimeEnvironment.getApplication(), new File("none"),
                Arrays.asList(new ApkListItem(null, mb), new ApkListItem(null, overMb)));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

        assertEquals("1,024 KB", ((TextView)adapter.getView(0, null, parent).findViewById(R.id.size_view)).getText().toString());
        assertEquals("1 MB", ((TextView)adapter.getView(1, null, parent).findViewById(R.id.size_view)).getText().toString());
    }
}
