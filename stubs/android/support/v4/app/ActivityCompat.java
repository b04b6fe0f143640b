// Stand-in for the support library's ActivityCompat (not served by the reachable registries): the
// calls the configure screen makes, handed on to the framework's own permission requests.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    /**
     * No API 23 check, unlike the support library's version.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
