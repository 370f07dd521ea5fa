/*
 * Stand-in for the app's native DWG converter libxsdwg.so: the JNI functions that DwgNative
 * declares, handing the work through node to xsdwg.mjs beside this file (LibreDWG compiled to
 * WebAssembly, npm @mlightcad/libredwg-web). XSDWG_JS is that script's path, set by the build.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

/* Runs node on the script with the given arguments; returns its first line of output. */
static jstring run(JNIEnv *env, const char *a, const char *b, const char *fallback) {
    char line[512] = "";
    int fd[2];
    if (pipe(fd) == 0) {
        pid_t pid = fork();
        if (pid == 0) {
            dup2(fd[1], 1);
            close(fd[0]);
            close(fd[1]);
            execlp("node", "node", XSDWG_JS, a, b, (char *) NULL);
            _exit(127);
        }
        close(fd[1]);
        FILE *in = fdopen(fd[0], "r");
        if (in != NULL) {
            if (fgets(line, sizeof line, in) == NULL) line[0] = 0;
            while (fgetc(in) != EOF) {}
            fclose(in);
        } else {
            close(fd[0]);
        }
        if (pid > 0) waitpid(pid, NULL, 0);
    }
    line[strcspn(line, "\r\n")] = 0;
    return (*env)->NewStringUTF(env, line[0] ? line : fallback);
}

JNIEXPORT jstring JNICALL Java_uts_sdk_modules_xsDwg_DwgNative_libVersion(JNIEnv *env, jobject self) {
    return run(env, "version", NULL, "");
}

JNIEXPORT jstring JNICALL Java_uts_sdk_modules_xsDwg_DwgNative_toDxf(JNIEnv *env, jobject self, jstring inPath, jstring outPath) {
    const char *in = (*env)->GetStringUTFChars(env, inPath, NULL);
    const char *out = (*env)->GetStringUTFChars(env, outPath, NULL);
    jstring r = run(env, in, out, "-1");
    (*env)->ReleaseStringUTFChars(env, inPath, in);
    (*env)->ReleaseStringUTFChars(env, outPath, out);
    return r;
}
