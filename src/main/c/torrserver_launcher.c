/*
 * torrserver_launcher: the native side of com.weldevex.app.TorrServerLauncher. Starts the
 * TorrServer binary as a child process with the given arguments and environment, its output
 * appended to the log file, and waits for, checks and signals it by pid.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <signal.h>
#include <stdlib.h>
#include <string.h>
#include <sys/resource.h>
#include <sys/types.h>
#include <sys/wait.h>
#include <time.h>
#include <unistd.h>

static char **to_c_array(JNIEnv *env, jobjectArray array) {
    jsize count = array == NULL ? 0 : (*env)->GetArrayLength(env, array);
    char **out = calloc((size_t) count + 1, sizeof(char *));
    if (out == NULL) return NULL;
    for (jsize i = 0; i < count; i++) {
        jstring item = (jstring) (*env)->GetObjectArrayElement(env, array, i);
        const char *chars = item == NULL ? "" : (*env)->GetStringUTFChars(env, item, NULL);
        out[i] = strdup(chars);
        if (item != NULL) (*env)->ReleaseStringUTFChars(env, item, chars);
        (*env)->DeleteLocalRef(env, item);
    }
    return out;
}

static void free_c_array(char **array) {
    if (array == NULL) return;
    for (char **item = array; *item != NULL; item++) free(*item);
    free(array);
}

/* Returns the child's pid, or a negative errno when the binary could not be started. */
JNIEXPORT jint JNICALL Java_com_weldevex_app_TorrServerLauncher_spawn(
        JNIEnv *env, jclass type, jstring binaryPath, jobjectArray arguments,
        jobjectArray environment, jstring logPath) {
    const char *binary_chars = (*env)->GetStringUTFChars(env, binaryPath, NULL);
    const char *log_chars = (*env)->GetStringUTFChars(env, logPath, NULL);
    char *binary = strdup(binary_chars);
    char **argv = to_c_array(env, arguments);
    char **envp = to_c_array(env, environment);
    (*env)->ReleaseStringUTFChars(env, binaryPath, binary_chars);

    int result;
    int log_fd = open(log_chars, O_WRONLY | O_CREAT | O_APPEND | O_CLOEXEC, 0600);
    (*env)->ReleaseStringUTFChars(env, logPath, log_chars);
    /* A close-on-exec pipe carries the child's exec errno back; it closes empty when exec works. */
    int report[2];
    if (log_fd < 0) {
        result = -errno;
    } else if (pipe2(report, O_CLOEXEC) != 0) {
        result = -errno;
        close(log_fd);
    } else {
        struct rlimit limit;
        int max_fd = getrlimit(RLIMIT_NOFILE, &limit) == 0 && limit.rlim_cur < 65536
                ? (int) limit.rlim_cur : 65536;
        pid_t pid = fork();
        if (pid == 0) {
            int null_fd = open("/dev/null", O_RDONLY);
            if (null_fd >= 0) dup2(null_fd, STDIN_FILENO);
            dup2(log_fd, STDOUT_FILENO);
            dup2(log_fd, STDERR_FILENO);
            for (int fd = 3; fd < max_fd; fd++) {
                if (fd != report[1]) close(fd);
            }
            execve(binary, argv, envp);
            int error = errno;
            (void) !write(report[1], &error, sizeof(error));
            _exit(127);
        }
        int saved = errno;
        close(report[1]);
        close(log_fd);
        if (pid < 0) {
            result = -saved;
        } else {
            int error = 0;
            ssize_t got;
            do {
                got = read(report[0], &error, sizeof(error));
            } while (got < 0 && errno == EINTR);
            if (got == (ssize_t) sizeof(error)) {
                waitpid(pid, NULL, 0);
                result = -error;
            } else {
                result = (jint) pid;
            }
        }
        close(report[0]);
    }
    free(binary);
    free_c_array(argv);
    free_c_array(envp);
    return result;
}

/* 1 while the process runs; an exited child of ours is reaped here. */
static int alive(pid_t pid) {
    int status;
    pid_t done = waitpid(pid, &status, WNOHANG);
    if (done == pid) return 0;
    if (done == 0) return 1;
    return kill(pid, 0) == 0 || errno == EPERM;
}

/* 0 once the process has exited, 1 if it still runs after timeoutMillis. */
JNIEXPORT jint JNICALL Java_com_weldevex_app_TorrServerLauncher_waitExit(
        JNIEnv *env, jclass type, jint pid, jint timeoutMillis) {
    struct timespec pause = {0, 10 * 1000 * 1000};
    for (int waited = 0;; waited += 10) {
        if (!alive((pid_t) pid)) return 0;
        if (waited >= timeoutMillis) return 1;
        nanosleep(&pause, NULL);
    }
}

JNIEXPORT jboolean JNICALL Java_com_weldevex_app_TorrServerLauncher_isAlive(
        JNIEnv *env, jclass type, jint pid) {
    return pid > 0 && alive((pid_t) pid) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_weldevex_app_TorrServerLauncher_kill(
        JNIEnv *env, jclass type, jint pid, jint signal) {
    return pid > 0 && kill((pid_t) pid, signal) == 0 ? JNI_TRUE : JNI_FALSE;
}
