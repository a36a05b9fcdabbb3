/*
 * Pairs an app's loaded icon with its ApkInfo and orders items by app label, which the list
 * loading task uses to sort.
 */
package com.mitanex.apkbackuplite.adapter;

import android.graphics.drawable.Drawable;

import com.mitanex.apkbackuplite.data.ApkInfo;

/**
 * Wraps information about an apk.
 */

public class ApkListItem implements Comparable<ApkListItem>
{
    private Drawable icon;

    private ApkInfo apkInfo;

    public ApkListItem()
    {}

    public ApkListItem(Drawable icon, ApkInfo info)
    {
        this.icon = icon;
        this.apkInfo = info;
    }

    public Drawable getIcon()
    {
        return icon;
    }

    public ApkInfo getApkInfo()
    {
        return apkInfo;
    }

    @Override
    public int compareTo(ApkListItem other)
    {
        // Plain String ordering is case-sensitive, so uppercase labels sort before lowercase ones,
        // e.g. "Zoo" before "apple".
        return this.apkInfo.getName().compareTo(other.apkInfo.getName());
    }
}
