/*
 * Part of the stand-in for the Facebook SDK (com.facebook, Facebook Login and the Graph API): a
 * small stand-in written for this app, not the library. No network.
 *
 * It signs in ONE profile whose data come from JVM system properties, read at each sign-in:
 *   facebook.id     the profile's id; without it (unset or blank) no profile is configured and
 *                   a login is cancelled (FacebookCallback.onCancel)
 *   facebook.nome   the name ("" when unset)
 *   facebook.email  the e-mail; when unset the "me" answer has no "email" key
 *   facebook.foto   the picture URL; when unset the "me" answer has no "picture" key and
 *                   Profile.getProfilePictureUri gives Uri.EMPTY
 * Sign-in sets AccessToken.getCurrentAccessToken() and Profile.getCurrentProfile() (in memory,
 * for the life of the process); LoginManager.logOut() clears both.
 * Graph requests (GraphRequest.executeAsync, answered later on the main thread) know the paths
 * "me" and the profile's id; with a current token they answer the fields named in the "fields"
 * parameter (comma-separated; id, name, email, picture; "picture.type(large)" and the like give
 * {"picture":{"data":{"url":...}}}; no "fields" gives id and name; other fields are left out).
 * Without a token, or for another path, the response's JSON object is null.
 */
package com.facebook;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public final class StandInAccount {

    static String email;
    static String photoUrl;

    private StandInAccount() {
    }

    private static String setting(String name) {
        String value = System.getProperty(name);
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    /** Signs in the configured profile; false (nothing changes) when none is configured. */
    public static boolean signIn() {
        String id = setting("facebook.id");
        if (id == null) return false;
        String name = setting("facebook.nome");
        email = setting("facebook.email");
        photoUrl = setting("facebook.foto");
        Profile.current = new Profile(id, name != null ? name : "");
        AccessToken.current = new AccessToken(id);
        return true;
    }

    public static void signOut() {
        Profile.current = null;
        AccessToken.current = null;
        email = null;
        photoUrl = null;
    }

    /** The Graph answer for a request, or null (see above). */
    static JSONObject answer(AccessToken token, String graphPath, Bundle parameters) throws JSONException {
        Profile profile = Profile.current;
        if (token == null || profile == null || graphPath == null) return null;
        String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
        if (!path.equals("me") && !path.equals(profile.getId())) return null;

        String fields = parameters != null ? parameters.getString("fields") : null;
        if (fields == null || fields.trim().isEmpty()) fields = "id,name";
        JSONObject json = new JSONObject();
        for (String field : fields.split(",")) {
            String name = field.trim();
            int cut = name.length();
            for (char c : new char[]{'.', '(', '{'}) {
                int at = name.indexOf(c);
                if (at >= 0 && at < cut) cut = at;
            }
            name = name.substring(0, cut);
            if (name.equals("id")) {
                json.put("id", profile.getId());
            } else if (name.equals("name")) {
                json.put("name", profile.getName());
            } else if (name.equals("email") && email != null) {
                json.put("email", email);
            } else if (name.equals("picture") && photoUrl != null) {
                json.put("picture", new JSONObject().put("data", new JSONObject().put("url", photoUrl)));
            }
        }
        return json;
    }
}
