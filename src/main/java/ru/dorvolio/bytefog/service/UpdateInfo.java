/*
 * Carries an update check's status, available version, download URL and changelog as a Parcelable.
 * A caller fills an instance through the setters, writeToParcel flattens it, and CREATOR rebuilds
 * it through the private Parcel constructor.
 */
package ru.dorvolio.bytefog.service;

import android.os.Parcel;
import android.os.Parcelable;

public class UpdateInfo implements Parcelable {

    private UpdateStatus status;
    private String availableVersion;
    private String downloadUrl;
    private String changelog;

    public UpdateInfo() {
    }

    private UpdateInfo(Parcel in) {
        // Reads must follow writeToParcel's order exactly, status int first and then the three
        // strings; swapping any two would put values in the wrong fields.
        status = UpdateStatus.fromInteger(in.readInt());
        availableVersion = in.readString();
        downloadUrl = in.readString();
        changelog = in.readString();
    }

    public void setStatus(UpdateStatus status) {
        this.status = status;
    }

    public void setAvailableVersion(String availableVersion) {
        this.availableVersion = availableVersion;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setChangelog(String changelog) {
        this.changelog = changelog;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null status is written as Unknown's value, so no null status reaches the parcel.
        dest.writeInt(status != null ? status.getValue() : UpdateStatus.Unknown.getValue());
        dest.writeString(availableVersion);
        dest.writeString(downloadUrl);
        dest.writeString(changelog);
    }

    /**
     * Android looks up this static CREATOR field to rebuild single instances and arrays from a
     * Parcel.
     */
    public static final Parcelable.Creator<UpdateInfo> CREATOR = new Parcelable.Creator<UpdateInfo>() {
        @Override
        public UpdateInfo createFromParcel(Parcel in) {
            return new UpdateInfo(in);
        }

        @Override
        public UpdateInfo[] newArray(int size) {
            return new UpdateInfo[size];
        }
    };
}
