/*
 * Stand-in for com.facebook.Profile (the Facebook SDK): a small stand-in written for this app,
 * not the library. See StandInAccount.
 */
package com.facebook;

import android.net.Uri;

public class Profile {

    static Profile current;

    private final String id;
    private final String name;

    Profile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /** The signed-in stand-in profile, or null. */
    public static Profile getCurrentProfile() {
        return current;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The facebook.foto URL as it is (the size is not used), or Uri.EMPTY without one. */
    public Uri getProfilePictureUri(int width, int height) {
        // The SDK instead builds a Graph URL from the id.
        String url = StandInAccount.photoUrl;
        return url != null ? Uri.parse(url) : Uri.EMPTY;
    }
}
