package compat;

import android.content.Context;

/**
 * Asks the context whether a permission is granted.
 */
public class PermissionHelper {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
