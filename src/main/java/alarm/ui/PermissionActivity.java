/*
 * Base activity that runs a callback once a runtime permission is held, either at once if it is
 * already granted or after the system's permission result arrives. Callbacks are kept per request
 * code in two sparse arrays, filled by requestPermission and read by onRequestPermissionsResult,
 * so the request code is what ties each result back to its callbacks.
 */
package alarm.ui;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lorvirio.FontScaleActivity;

@SuppressLint("Registered")
public class PermissionActivity extends FontScaleActivity {
    /**
     * Keyed by request code; a later request with the same code replaces the earlier callback, and
     * entries stay in place after they run.
     */
    private final SparseArray<Runnable> allowedRunnables = new SparseArray<>();
    private final SparseArray<Runnable> deniedRunnables = new SparseArray<>();
    /**
     * Records the outcome of the last permission result; an immediate grant inside
     * requestPermission does not change it.
     */
    private boolean granted;

    /**
     * A null allowed callback is rejected with IllegalArgumentException before anything is stored;
     * the denied callback is optional.
     */
    protected void requestPermission(int requestCode, String permission, Runnable allowableRunnable, Runnable deniedRunnable) {
        if (allowableRunnable != null) {
            this.allowedRunnables.put(requestCode, allowableRunnable);
            if (deniedRunnable != null) {
                this.deniedRunnables.put(requestCode, deniedRunnable);
            }
            // When the permission is already held, the allowed runnable runs at once on the
            // caller's thread, and no result callback follows.
            if (ContextCompat.checkSelfPermission(getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                Log.e("计米器闹钟", "没有权限" + permission);
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
                return;
            }
            Log.w("计米器闹钟", "有权限" + permission);
            allowableRunnable.run();
            return;
        }
        throw new IllegalArgumentException("allowableRunnable == null");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Runnable runnable;
        // 请求被中断时结果为空，按拒绝处理
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.granted = true;
            runnable = this.allowedRunnables.get(requestCode);
        } else {
            this.granted = false;
            runnable = this.deniedRunnables.get(requestCode);
        }
        // 拒绝回调可以不设置
        if (runnable != null) {
            runnable.run();
        }
    }
}
