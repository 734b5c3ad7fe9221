/*
 * libsakupty: the JNI side of id.garrevan.app.core.files.Pty. It starts a process on a new
 * pseudo-terminal (the SSH shell's PTY path), resizes that terminal, waits for the process, closes
 * the master descriptor, and reads sysinfo(2) for LiveProc's fake /proc files.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <stdlib.h>
#include <string.h>
#include <termios.h>
#include <unistd.h>
#include <pty.h>
#include <sys/ioctl.h>
#include <sys/sysinfo.h>
#include <sys/wait.h>

/* NULL-terminated copy of a Java String[]; the strings are freed with free_strings. */
static char **to_strings(JNIEnv *env, jobjectArray array) {
    jsize n = array ? (*env)->GetArrayLength(env, array) : 0;
    char **out = calloc(n + 1, sizeof(char *));
    for (jsize i = 0; i < n; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, array, i);
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        out[i] = strdup(c);
        (*env)->ReleaseStringUTFChars(env, s, c);
        (*env)->DeleteLocalRef(env, s);
    }
    return out;
}

static void free_strings(char **strings) {
    for (char **p = strings; *p; p++) free(*p);
    free(strings);
}

JNIEXPORT jint JNICALL Java_id_garrevan_app_core_files_Pty_createSubprocess(
        JNIEnv *env, jclass clazz, jobjectArray argv, jobjectArray envp, jstring cwd,
        jint rows, jint cols, jintArray pidOut) {
    char **args = to_strings(env, argv);
    char **environ_ = to_strings(env, envp);
    const char *dir = cwd ? (*env)->GetStringUTFChars(env, cwd, NULL) : NULL;
    struct winsize ws = { .ws_row = (unsigned short) rows, .ws_col = (unsigned short) cols };
    int master = -1;
    pid_t pid = forkpty(&master, NULL, NULL, &ws);
    if (pid == 0) {
        if (dir && chdir(dir) != 0) _exit(126);
        execvpe(args[0], args, environ_);
        _exit(127);
    }
    if (dir) (*env)->ReleaseStringUTFChars(env, cwd, dir);
    free_strings(args);
    free_strings(environ_);
    if (pid < 0) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), strerror(errno));
        return -1;
    }
    jint p = (jint) pid;
    (*env)->SetIntArrayRegion(env, pidOut, 0, 1, &p);
    return master;
}

JNIEXPORT void JNICALL Java_id_garrevan_app_core_files_Pty_setWindowSize(
        JNIEnv *env, jclass clazz, jint fd, jint rows, jint cols) {
    struct winsize ws = { .ws_row = (unsigned short) rows, .ws_col = (unsigned short) cols };
    ioctl(fd, TIOCSWINSZ, &ws);
}

/* Exit code of the process, or 128 plus the signal that ended it. */
JNIEXPORT jint JNICALL Java_id_garrevan_app_core_files_Pty_waitFor(JNIEnv *env, jclass clazz, jint pid) {
    int status = 0;
    while (waitpid(pid, &status, 0) < 0) {
        if (errno != EINTR) return -1;
    }
    if (WIFEXITED(status)) return WEXITSTATUS(status);
    if (WIFSIGNALED(status)) return 128 + WTERMSIG(status);
    return 0;
}

JNIEXPORT void JNICALL Java_id_garrevan_app_core_files_Pty_close(JNIEnv *env, jclass clazz, jint fd) {
    close(fd);
}

/* [uptime seconds, load 1, 5 and 15 minutes (scaled by 65536), number of processes]. */
JNIEXPORT jlongArray JNICALL Java_id_garrevan_app_core_files_Pty_sysinfo(JNIEnv *env, jclass clazz) {
    struct sysinfo si;
    if (sysinfo(&si) != 0) return NULL;
    jlong values[5] = { si.uptime, (jlong) si.loads[0], (jlong) si.loads[1], (jlong) si.loads[2], si.procs };
    jlongArray out = (*env)->NewLongArray(env, 5);
    (*env)->SetLongArrayRegion(env, out, 0, 5, values);
    return out;
}
