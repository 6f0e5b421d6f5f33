package com.zenvolix.app;

/** Build settings. The cloud ones are empty unless the build is given them
 *  (-Dsupabase.url=... -Dsupabase.key=... -Dgoogle.webClientId=...); empty leaves accounts off. */
public final class BuildConfig {
    public static final int VERSION_CODE = ${app.versionCode};
    public static final String VERSION_NAME = "${app.versionName}";
    public static final String SUPABASE_URL = "${supabase.url}";
    public static final String SUPABASE_KEY = "${supabase.key}";
    public static final String GOOGLE_WEB_CLIENT_ID = "${google.webClientId}";
}
