package alarm.ui;

import android.os.Bundle;

public interface FragmentToActivityCallBack {
    /**
     * Called with the request code, a result code and a Bundle of extra data.
     */
    void onResult(int requestCode, int resultCode, Bundle data);
}
