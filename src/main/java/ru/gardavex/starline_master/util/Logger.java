package ru.gardavex.starline_master.util;

import java.io.IOException;

public class Logger {
    public static void startLogger(String fileName, String maxFileSize) {
        try {
            // Arguments are passed separately so a path with spaces stays one argument
            Runtime.getRuntime().exec(new String[] {"logcat", "-r", maxFileSize, "-n", "1", "-f", fileName});
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
