package com.lorvirio;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

class ShellExecutor {
    static ShellResult runCommand(String command, boolean isSu, boolean printLog) {
        return runCommands(new String[]{command}, isSu, printLog);
    }

    /**
     * Sends each non-null command on its own line to one "sh" or "su" process. The exit code stays
     * -1 if the array is null or empty, or if an exception occurs before waitFor returns. Output
     * and error are null unless printLog is set, or partial if the run fails after starting.
     */
    private static ShellResult runCommands(String[] commands, boolean isSu, boolean printLog) {
        if (commands == null || commands.length == 0) {
            return new ShellResult(-1, null, null);
        }
        int result = -1;
        Process process = null;
        BufferedReader successResult = null;
        BufferedReader errorResult = null;
        StringBuilder successMsg = null;
        StringBuilder errorMsg = null;
        DataOutputStream os = null;
        try {
            process = Runtime.getRuntime().exec(isSu ? "su" : "sh");
            os = new DataOutputStream(process.getOutputStream());
            for (String command : commands) {
                if (command != null) {
                    os.write(command.getBytes());
                    os.writeBytes("\n");
                    os.flush();
                }
            }
            // Without this "exit" line the shell keeps reading input and waitFor never returns.
            os.writeBytes("exit\n");
            os.flush();
            successMsg = new StringBuilder();
            errorMsg = new StringBuilder();
            successResult = new BufferedReader(new InputStreamReader(process.getInputStream()));
            errorResult = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            // Both pipes are read to their end before waitFor, the error pipe on a thread of its
            // own, so that a command with much output never blocks on a full pipe. Lines are
            // appended with no separator, so the output "a" then "b" comes back as "ab".
            final BufferedReader errorReader = errorResult;
            final StringBuilder errorText = errorMsg;
            Thread errorThread = new Thread(() -> {
                try {
                    String line;
                    while ((line = errorReader.readLine()) != null) errorText.append(line);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            });
            errorThread.start();
            String s;
            while ((s = successResult.readLine()) != null) successMsg.append(s);
            errorThread.join();
            //代码会一直卡在这里等待命令结果
            result = process.waitFor();
            if (!printLog) {
                successMsg = null;
                errorMsg = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                if (successResult != null) {
                    successResult.close();
                }
                if (errorResult != null) {
                    errorResult.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The process is destroyed on every path, including after a normal exit.
            if (process != null) {
                process.destroy();
            }
        }
        return new ShellResult(result, successMsg == null ? null : successMsg.toString(), errorMsg == null ? null : errorMsg.toString());
    }

    public static class ShellResult {
        int exitCode;
        String output;
        String error;

        ShellResult(int exitCode, String output, String error) {
            this.exitCode = exitCode;
            this.output = output;
            this.error = error;
        }
    }
}
