/*
 * Installs itself as the process-wide default uncaught-exception handler. On a crash it shows a
 * toast, gathers the app version and the Build fields, and writes them with the stack trace to a
 * log file named by time. init must run first: it stores the context, resolves the log directory,
 * deletes logs whose name-time is more than seven days old, and keeps the previous default handler
 * before replacing it. After handling, uncaughtException waits three seconds and kills the
 * process. Static helpers also read this process's oom_adj through ShellExecutor and log heap
 * figures when BootScreenActivity.debugTrace is set.
 */
package com.lorvirio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 全局异常处理
 */
class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * 进程id
     */
    private static final int pid = android.os.Process.myPid();
    /**
     * 文件名,时间格式
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HHmmss", Locale.getDefault());
    /**
     * 用来存储设备信息和异常信息
     */
    private final Map<String, String> deviceInfo = new HashMap<>();
    /**
     * 系统默认的UncaughtException处理类
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * CrashHandler实例
     */
    @SuppressLint("StaticFieldLeak")
    private static CrashHandler instance;
    /**
     * android 适合的上下文,应用的上下文就可以
     */
    private Context context;
    /**
     * 日志保存的目录
     */
    private String logDir;

    private CrashHandler() {
    }

    /**
     * @param timestamp 需要验证的日期文字,格式为 yyyy-MM-dd HHmmss
     * @return true-超过7天, false-7天以内
     */
    private boolean isExpired(String timestamp) {
        // The cutoff is now minus seven days, so a log whose name-time falls earlier counts as
        // expired; for example, one written eight days ago is expired.
        final Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -7);// 一周的时间
        final Date date = calendar.getTime();
        boolean isExpired = false;// false代表没有过期
        Date actual;// 实际时间
        try {
            actual = dateFormat.parse(timestamp);
            if (actual.before(date)) {// 判断上一周的日期是否在日志日期的后面
                isExpired = true;
            }
        } catch (ParseException e) {
            // A name that does not parse leaves isExpired false, so such a file is kept.
            Log.e("异常处理", e.getMessage(), e);
        }
        return isExpired;
    }

    /**
     * 收集设备参数信息
     */
    private void collectDeviceInfo(Context context) {
        // 出现异常时手机app信息和手机硬件信息
        PackageManager pm = context.getPackageManager();// 获得包管理器
        try {
            // Stores the app's own version: a missing versionName becomes the text "null", and the
            // int versionCode is turned into text.
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                String versionName = pi.versionName == null ? "null" : pi.versionName;
                String versionCode = pi.versionCode + "";
                deviceInfo.put("versionName", versionName);
                deviceInfo.put("versionCode", versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // 获得设备硬件信息
        Field[] fields = Build.class.getDeclaredFields();
        // Reads each field that Build declares by reflection and stores it under the field's name.
        // get(null) reads static fields, and a field that cannot be read is reported and skipped.
        for (Field field : fields) {
            field.setAccessible(true);
            try {
                deviceInfo.put(field.getName(), String.valueOf(field.get(null)));
            } catch (IllegalAccessException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获得日志保存的文件夹路径
     */
    private String prepareLogDir(Context context) {
        // Returns null when external storage is not mounted, when getExternalFilesDir gives null,
        // or when the MyApp/E_Runtime directory neither exists nor can be created. A null result
        // turns off both log cleanup and log saving.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {// 检测一下SD卡是否存在
            File file = context.getExternalFilesDir(null);
            if (file == null) {
                return null;
            }
            String path = file.getAbsolutePath() + File.separator + "MyApp" + File.separator + "E_Runtime";
            File dir = new File(path);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return null;
            }
            return path;
        }
        return null;
    }

    /**
     * 清空过期的日志
     */
    private void deleteExpiredLogs() {
        if (logDir == null) {// 没有目录
            return;
        }
        File fileDir = new File(logDir);
        if (!fileDir.isDirectory()) {
            return;
        }
        File[] files = fileDir.listFiles();
        String timestamp;// 时间戳
        for (File file : files) {
            // Each name is expected to begin with the time written by saveCrashLog, followed by an
            // underscore.
            timestamp = extractTimestamp(file.getName());// 时间戳
            if (isExpired(timestamp)) {// 日志已过期
                file.delete();
                if (BootScreenActivity.debugTrace) {
                    Log.w("异常处理", "delete expired log success,the log path is:" + file.getAbsolutePath());
                }
            }
        }
    }

    /**
     * 获取自己程序的Oom_adj
     */
    static int getOomAdj() {
        int oomAdj;
        // Reads /proc/<pid>/oom_adj for this process; on a nonzero exit code the method reports
        // 100 instead of a parsed value.
        ShellExecutor.ShellResult result = ShellExecutor.runCommand("cat /proc/" + pid + "/oom_adj", false, true);
        if (result.exitCode == 0) {
            oomAdj = Integer.parseInt(result.output);
        } else {
            oomAdj = 100;
        }
        return oomAdj;
    }

    /**
     * 取出日志文件名中"_"之前的日期部分
     */
    private String extractTimestamp(String name) {
        // Cuts at the first underscore. The date pattern contains none, so a name made by
        // saveCrashLog yields exactly its formatted time.
        int index = name.indexOf("_");
        return name.substring(0, index);
    }

    /**
     * 返回CrashHandler实例
     */
    static CrashHandler getInstance() {
        // Created on the first call; later calls return the same instance, which init then
        // configures.
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    /**
     * 自定义错误处理,收集错误信息,保存错误报告
     *
     * @return true：如果处理了该异常信息;否则返回false.
     */
    private boolean handleCrash(Throwable ex) {
        // Only a null throwable is left unhandled; any other is toasted and logged, and the method
        // returns true.
        if (ex == null) {
            return false;
        }
        // 使用Toast来显示异常信息
        new Thread() {
            @Override
            public void run() {
                // The toast runs on a fresh thread with its own Looper because Toast needs a
                // message queue. Looper.loop blocks, so this thread lives until the process is
                // killed.
                Looper.prepare();
                // Toast 显示需要出现在一个线程的消息队列中
                Toast.makeText(context, "抱歉,程序出现异常.", Toast.LENGTH_LONG).show();
                Looper.loop();
            }
        }.start();
        // 收集设备信息
        collectDeviceInfo(context);
        // 保存日志
        saveCrashLog(ex);
        return true;
    }

    /**
     * 获取内存使用
     */
    static void logMemoryUsage() {
        final Runtime runtime = Runtime.getRuntime();
        // Figures are in kilobytes, cut to int, and logged only when debugTrace is on.
        int startFreeMemory = (int) (runtime.freeMemory() / 1024);
        int total = (int) (runtime.totalMemory() / 1024);
        if (BootScreenActivity.debugTrace) {
            Log.w("进程", "总内存：" + total);
            Log.w("进程", "初始自由内存 : " + startFreeMemory);
        }
    }

    /**
     * 获取内存使用量,并尝试垃圾回收
     */
    static void logMemoryUsageAndGc(boolean gc) {
        final Runtime runtime = Runtime.getRuntime();
        int startFreeMemory = (int) (runtime.freeMemory() / 1024);
        int total = (int) (runtime.totalMemory() / 1024);
        if (BootScreenActivity.debugTrace) {
            Log.w("进程", "总内存：" + total);
            Log.w("进程", "初始自由内存 : " + startFreeMemory);
        }
        if (gc) {
            // gc only requests a collection. The logged difference is free memory after minus
            // before: for example, 2048 KB free before and 3072 KB after logs 1024.
            runtime.gc();  // 垃圾回收
            int freeAfterGc = (int) (runtime.freeMemory() / 1024);
            if (BootScreenActivity.debugTrace) {
                Log.w("进程", "垃圾回收后自由内存 : " + freeAfterGc);
                Log.w("进程", "清理掉 : " + (freeAfterGc - startFreeMemory));
            }
        }
    }

    /**
     * 将设备信息和异常信息保存到日志文件
     */
    private void saveCrashLog(Throwable ex) {
        StringBuilder sb = new StringBuilder();
        // Each map entry becomes a key=value line ahead of the stack traces; HashMap gives these
        // lines no fixed order.
        for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            sb.append(key).append("=").append(value).append("\n");
        }
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        Throwable cause = ex;
        // Prints the throwable, then each cause in its chain in turn, until getCause returns null.
        do {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        } while (cause != null);
        printWriter.close();
        sb.append(writer.toString());
        long millis = System.currentTimeMillis();
        // The name is the formatted current time, an underscore and the epoch milliseconds, so
        // deleteExpiredLogs can read the time back. The milliseconds tell apart two logs written
        // in the same second.
        String fileName = dateFormat.format(new Date()) + "_" + millis + ".log";
        // The report is built first but written only when a log directory was prepared.
        if (logDir == null) {
            return;
        }
        if (BootScreenActivity.debugTrace) {
            Log.w("=", logDir + File.separator + fileName);
        }
        try (FileOutputStream fos = new FileOutputStream(logDir + File.separator + fileName)) {
            // getBytes uses the platform default charset.
            fos.write(sb.toString().getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化CrashHandler
     */
    void init(Context context) {
        // 1.应用场景上下文
        this.context = context;
        // 2.准备日志保存的目录
        logDir = prepareLogDir(context);
        // 3.删除过期的日志
        deleteExpiredLogs();
        // 获取系统默认的UncaughtException处理器
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // 设置该CrashHandler为程序的默认处理器
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * handleCrash returns false only for a null throwable, which then goes to the saved default
     * handler if there is one. In every other case, a null throwable with no saved handler
     * included, the thread sleeps three seconds to give the toast thread time to show, then kills
     * the process and exits with status 1.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        /*未处理异常
        * ex：抛出的异常*/
        if (!handleCrash(ex) && defaultHandler != null) {//如果用户没有处理则让系统默认的异常处理器来处理
            defaultHandler.uncaughtException(thread, ex);
        } else {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            android.os.Process.killProcess(android.os.Process.myPid());// 退出程序
            System.exit(1);
        }
    }
}
