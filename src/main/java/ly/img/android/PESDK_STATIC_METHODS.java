/*
 * Keeps the app's context statically so that code lacking a context can read the running app's
 * package name.
 */
package ly.img.android;

import android.content.Context;

/**
 * Holds the context of the app that the SDK runs in, which the app hands in once.
 */
public class PESDK_STATIC_METHODS {
    private static Context appContext;

    /**
     * Keeps the application context of the app. Call it once, before a license is checked.
     *
     * @param context Any context of the app.
     */
    public static void init(Context context) {
        // Keeping the application context rather than the one passed in avoids holding an activity
        // past its lifetime.
        appContext = context.getApplicationContext();
    }

    /**
     * Returns the package name of the app that the SDK runs in.
     *
     * @return The package name, as the app's context reports it.
     */
    public static String getPackageName() {
        // Throws NullPointerException until init has stored a context.
        return appContext.getPackageName();
    }
}
