/* Stand-in for hev-socks5-tunnel's JNI side of com.belvetec.ang.service.TProxyService: checks the YAML config
   file, then a thread reads packets from the TUN fd and counts them until stopped; stats = {tx pkts, tx bytes, rx pkts, rx bytes}. */
#include <jni.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

static pthread_t worker;
static volatile int running;
static int tun_fd = -1;
static volatile jlong stats[4];

static void *pump(void *arg) {
    char buf[2048];
    while (running) {
        struct pollfd p = {tun_fd, POLLIN, 0};
        if (poll(&p, 1, 100) <= 0) continue;
        ssize_t n = read(tun_fd, buf, sizeof buf);
        if (n <= 0) break;
        stats[0]++;
        stats[1] += n;
    }
    return NULL;
}

JNIEXPORT void JNICALL Java_com_belvetec_ang_service_TProxyService_TProxyStartService(JNIEnv *env, jclass c, jstring path, jint fd) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "r");
    (*env)->ReleaseStringUTFChars(env, path, p);
    char text[4096] = {0};
    if (f) { fread(text, 1, sizeof text - 1, f); fclose(f); }
    if (!f || !strstr(text, "tunnel:") || !strstr(text, "socks5:")) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), "bad tunnel config");
        return;
    }
    if (running) return;
    memset((void *) stats, 0, sizeof stats);
    tun_fd = fd;
    running = 1;
    pthread_create(&worker, NULL, pump, NULL);
}

JNIEXPORT void JNICALL Java_com_belvetec_ang_service_TProxyService_TProxyStopService(JNIEnv *env, jclass c) {
    if (!running) return;
    running = 0;
    pthread_join(worker, NULL);
}

JNIEXPORT jlongArray JNICALL Java_com_belvetec_ang_service_TProxyService_TProxyGetStats(JNIEnv *env, jclass c) {
    jlongArray a = (*env)->NewLongArray(env, 4);
    jlong v[4] = {stats[0], stats[1], stats[2], stats[3]};
    (*env)->SetLongArrayRegion(env, a, 0, 4, v);
    return a;
}
