// Stand-in for the support library's ContextCompat (not served by the reachable registries): the
// one call the configure screen makes, handed on to the framework's own permission check.
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        // checkPermission, unlike checkSelfPermission, is there before API 23 too
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
