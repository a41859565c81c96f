package alarm.ui;

import android.os.Bundle;

public interface PermissionCallback {
    /**
     * Called with the request id, an int status and a Bundle of extra data.
     */
    void onResult(int id, int status, Bundle bundle);
}
