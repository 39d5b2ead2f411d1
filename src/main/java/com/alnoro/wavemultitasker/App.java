/*
 * Holds a package name and display title, and passes them between Android components through a
 * Parcel that writes and reads both fields in the same order.
 */
package com.alnoro.wavemultitasker;

import android.os.Parcel;
import android.os.Parcelable;

// An entry of the app lists: an installed app, or the Home and Voice Search entries.
// Two entries are the same app when their package names match.

public class App implements Parcelable {

    private String packageName;
    private String title;

    public App() {
    }

    /**
     * Reads the package name first and then the title, matching writeToParcel; reordering either
     * side would swap the two values.
     */
    private App(Parcel in) {
        packageName = in.readString();
        title = in.readString();
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public boolean equals(Object o) {
        // Ignores the title, so entries with different titles compare equal; throws
        // NullPointerException if this entry's package name was never set.
        return o instanceof App && packageName.equals(((App) o).packageName);
    }

    @Override
    public int hashCode() {
        // Uses only the package name, consistent with equals.
        return packageName.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(title);
    }

    public static final Parcelable.Creator<App> CREATOR = new Parcelable.Creator<App>() {
        public App createFromParcel(Parcel in) {
            return new App(in);
        }

        public App[] newArray(int size) {
            return new App[size];
        }
    };
}
