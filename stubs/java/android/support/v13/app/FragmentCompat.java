// Stand-in for android.support.v13.app.FragmentCompat of the support-v13 library, which is not
// served: only the permission request and its callback interface that the app calls.
package android.support.v13.app;

import android.app.Fragment;
import android.support.annotation.NonNull;

public class FragmentCompat {

    public interface OnRequestPermissionsResultCallback {
        void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);
    }

    /**
     * The platform fragment asks for the permissions itself (API 23 and up) and receives the
     * answer in its onRequestPermissionsResult.
     */
    public static void requestPermissions(@NonNull Fragment fragment, @NonNull String[] permissions, int requestCode) {
        fragment.requestPermissions(permissions, requestCode);
    }
}
