/*
 * Checks whether a service is running by scanning up to 150 entries from
 * ActivityManager.getRunningServices for one whose class name exactly equals the given name.
 */
package com.lorvirio;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

class ServiceUtils {

    /**
     * 判断某个服务是否正在运行的方法
     *
     * @param serviceName 服务名包名.服务类名
     * @return true 代表服务已在运行中
     */
    static boolean isServiceRunning(Context context, String serviceName) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = null;
        if (activityManager != null) {
            // Any exception from the query, a missing ActivityManager, or a null or empty list
            // makes the method return false.
            try {
                // 最多150
                serviceList = activityManager.getRunningServices(150);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        if (serviceList == null || serviceList.size() <= 0) {
            return false;
        }
        for (int i = 0; i < serviceList.size(); i++) {
            // The match is on the component's class name alone, so the argument must be the fully
            // qualified class name.
            String runningClassName = serviceList.get(i).service.getClassName();
            if (runningClassName.equals(serviceName)) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }
}
