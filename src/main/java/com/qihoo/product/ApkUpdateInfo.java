/*
 * One update offer for a package, filled from the query reply and passed through the download and
 * install steps, and parcelable for passing between components. usesPatch decides which URL
 * getDownloadUrl hands to the downloader.
 */
package com.qihoo.product;

import android.os.Parcel;
import android.os.Parcelable;

import com.qihoo.patch.PatchConfig;

public class ApkUpdateInfo implements Parcelable {
    public String packageName;
    public String versionName;
    public int versionCode;
    public boolean hasUpdate;
    public String updateLog;
    public long fileSize;
    public long diffSize;
    public String md5;
    public String downloadUrl;
    /** From the installed version, when the server offers one. */
    public String patchUrl;

    public ApkUpdateInfo() {
    }

    /**
     * A patch exists, is smaller than the full file and patching is enabled.
     */
    public boolean usesPatch() {
        // diffSize is 0 when the reply has none. Example: fileSize 20,000,000 with diffSize
        // 3,000,000 picks patchUrl; a diffSize of 25,000,000 or 0 picks downloadUrl.
        return diffSize != 0 && fileSize > diffSize && PatchConfig.getInstance().isEnabled();
    }

    public String getDownloadUrl() {
        return usesPatch() ? patchUrl : downloadUrl;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them, so a new field must be added
     * to both in the same position.
     */
    protected ApkUpdateInfo(Parcel in) {
        packageName = in.readString();
        versionName = in.readString();
        versionCode = in.readInt();
        // hasUpdate travels as an int, 1 or 0.
        hasUpdate = in.readInt() != 0;
        updateLog = in.readString();
        fileSize = in.readLong();
        diffSize = in.readLong();
        md5 = in.readString();
        downloadUrl = in.readString();
        patchUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(versionName);
        dest.writeInt(versionCode);
        dest.writeInt(hasUpdate ? 1 : 0);
        dest.writeString(updateLog);
        dest.writeLong(fileSize);
        dest.writeLong(diffSize);
        dest.writeString(md5);
        dest.writeString(downloadUrl);
        dest.writeString(patchUrl);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written.
        return 0;
    }

    public static final Creator<ApkUpdateInfo> CREATOR = new ApkUpdateInfoCreator();
}
