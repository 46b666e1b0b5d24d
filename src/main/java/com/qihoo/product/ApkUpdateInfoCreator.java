/*
 * The Parcelable.Creator behind ApkUpdateInfo.CREATOR: rebuilds an instance through the parcel
 * constructor, and newArray gives an array of nulls of the requested size.
 */
package com.qihoo.product;

import android.os.Parcel;
import android.os.Parcelable;

/*package*/class ApkUpdateInfoCreator implements Parcelable.Creator<ApkUpdateInfo> {
    @Override
    public ApkUpdateInfo createFromParcel(Parcel in) {
        return new ApkUpdateInfo(in);
    }

    @Override
    public ApkUpdateInfo[] newArray(int size) {
        return new ApkUpdateInfo[size];
    }
}
