package com.weldevex.app;

// Нативная библиотека torrserver_launcher: запуск процесса, ожидание его завершения,
// проверка и остановка по pid.
final class TorrServerLauncher {
    private static Boolean available;

    private TorrServerLauncher() {
    }

    public static synchronized boolean available() {
        if (available == null) {
            try {
                System.loadLibrary("torrserver_launcher");
                available = Boolean.TRUE;
            } catch (Throwable error) {
                available = Boolean.FALSE;
            }
        }
        return available;
    }

    public static native int spawn(String binaryPath, String[] arguments, String[] environment, String logPath);

    public static native int waitExit(int pid, int timeoutMillis);

    public static native boolean isAlive(int pid);

    public static native boolean kill(int pid, int signal);
}
