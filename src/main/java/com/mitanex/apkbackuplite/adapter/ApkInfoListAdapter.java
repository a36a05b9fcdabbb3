/*
 * Renders each ApkListItem as a list row with icon, app name, version text and APK size. The name
 * is tinted when a file with the item's backup file name already exists in the target directory.
 * Rows are recycled through a ViewHolder kept in the view tag: getView creates it only for newly
 * inflated rows and reads it back for recycled ones.
 */
package com.mitanex.apkbackuplite.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitanex.apkbackuplite.R;
import com.mitanex.apkbackuplite.data.ApkInfo;

import java.io.File;
import java.util.List;

public class ApkInfoListAdapter extends ArrayAdapter<ApkListItem>
{
    private static final long ONE_KB = 1024L;

    private static final long ONE_MB = 1024L * 1024L;

    private LayoutInflater inflater;

    private File targetDir;

    private String kbSuffix;

    private String mbSuffix;

    public ApkInfoListAdapter(Context context, File targetDir, List<ApkListItem> infoList)
    {
        // Resource id 0 is passed because getView inflates its own row layout rather than using
        // ArrayAdapter's default text binding.
        super(context, 0, 0, infoList);
        this.targetDir = targetDir;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The size suffixes are resolved once here rather than on every row bind.
        this.kbSuffix = getContext().getString(R.string.lbl_kb);
        this.mbSuffix = getContext().getString(R.string.lbl_mb);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        if(row == null)
        {
            row = inflater.inflate(R.layout.item_apk_info, parent, false);
            ViewHolder holder = new ViewHolder(row);
            row.setTag(holder);
        }

        ApkListItem item = getItem(position);
        ApkInfo info = item.getApkInfo();

        ViewHolder holder = (ViewHolder)row.getTag();
        holder.icon.setImageDrawable(item.getIcon());
        holder.name.setText(info.getName());

        // The existence check touches the file system on every bind, so a rebind such as
        // notifyDataSetChanged picks up backups made since the last draw.
        File target = new File(targetDir, item.getApkInfo().getBackupFileName());
        int normal = ContextCompat.getColor(getContext(), R.color.text);
        int color = ContextCompat.getColor(getContext(), R.color.text_backup_exist);
        holder.name.setTextColor(target.exists()? color : normal);

        String ver = getContext().getString(
                R.string.lbl_version_ex,
                info.getVersionCode(),
                info.getVersionName());
        holder.version.setText(ver);

        // Sizes up to exactly 1 MB are shown in KB, and integer division truncates. For example,
        // 800,000 bytes shows as 781 KB and 5,500,000 bytes as 5 MB. A file of exactly 1,048,576
        // bytes shows as "1,024 KB", using the default locale's grouping separator.
        long len = info.getSourcePath().length();
        boolean inMb = len > ONE_MB;
        String size = String.format(
                "%,d %s",
                inMb ? len / ONE_MB : len / ONE_KB,
                inMb ? mbSuffix : kbSuffix);
        holder.size.setText(size);
        return row;
    }

    /**
     * Caches the four child views of an inflated row so recycled rows skip findViewById.
     */
    static final class ViewHolder
    {
        ImageView icon;

        TextView name;

        TextView version;

        TextView size;

        ViewHolder(View parent)
        {
            icon = parent.findViewById(R.id.icon_view);
            name = parent.findViewById(R.id.title_view);
            version = parent.findViewById(R.id.version_view);
            size = parent.findViewById(R.id.size_view);
        }
    }
}
