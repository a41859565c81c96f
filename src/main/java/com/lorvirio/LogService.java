/*
 * Copies this process's logcat output into a time-stamped file for as long as the service lives.
 * onStartCommand starts one reader thread, which runs logcat filtered to this pid and writes each
 * line to the file as it arrives. onDestroy kills the logcat process, which ends the stream the
 * thread reads.
 */
package com.lorvirio;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records the app's log (logcat of this process) to a file under
 * <external files>/MyApp/Log while it runs. Started and stopped, never bound.
 */
public class LogService extends Service {
    private Process logcat;
    private Thread reader;
    File logFile;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated start commands do nothing once a reader exists. If the directory could not be
        // made, reader stays null and the next start tries again.
        if (reader == null) {
            startRecording();
        }
        return START_STICKY;
    }

    private void startRecording() {
        File base = getExternalFilesDir(null);
        // Falls back to internal storage when external files are unavailable.
        File dir = new File(base != null ? base : getFilesDir(), "MyApp" + File.separator + "Log");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.e("计米器闹钟", "日志目录无法创建");
            return;
        }
        // A stamp with one-second resolution gives each run its own file, which is opened in
        // append mode.
        String stamp = new SimpleDateFormat("yyyy-MM-dd HHmmss", Locale.getDefault()).format(new Date());
        logFile = new File(dir, stamp + ".log");
        reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try (FileWriter out = new FileWriter(logFile, true)) {
                    out.write("日志开始 " + stamp + "\n");
                    out.flush();
                    try {
                        logcat = Runtime.getRuntime().exec(new String[]{"logcat", "-v", "time", "--pid=" + android.os.Process.myPid()});
                        BufferedReader in = new BufferedReader(new InputStreamReader(logcat.getInputStream()));
                        String line;
                        while ((line = in.readLine()) != null) {
                            out.write(line + "\n");
                            // Flushing each line keeps the file current even if the process dies.
                            out.flush();
                        }
                    } catch (IOException e) {
                        // A failure to start or read logcat is recorded in the log file itself.
                        out.write("logcat: " + e + "\n");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, "LogService");
        reader.start();
    }

    @Override
    public void onDestroy() {
        if (logcat != null) {
            // Ending logcat closes its output, so the reader loop stops and the writer is closed.
            logcat.destroy();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
