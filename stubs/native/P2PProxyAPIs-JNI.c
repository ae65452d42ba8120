/*
 * STAND-IN for libP2PProxyAPIs-JNI, the P2P proxy's native library, and its relay server (neither
 * can be had here). It implements the natives of telvelia.mvaas.app.P2PProxyAPIs that
 * P2PProxyManager calls. The camera is the camera stand-in, whose command address ("127.0.0.1:P")
 * the system property p2p.camera gives. Connect(uid) asks that camera for its p2p_uid and, when it
 * owns the uid, answers through proxySessionInfoCB. A port mapping listens on 127.0.0.1:<local>
 * and forwards each connection to the camera: remote 9002 (command socket) to P, 554 (RTSP) to
 * P - 1, 80 (HTTP) to P - 2.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define E_NOT_INITIALIZED ((jint) 0x80000000)
#define E_BIND_LOCAL_SERVICE ((jint) 0x80000002)
#define E_ALREADY_INITIALIZED ((jint) 0x80000007)
#define E_INVALID_SID ((jint) 0x80000008)
#define E_DEVICE_NOT_ONLINE ((jint) 0x80000013)
#define E_EXCEED_MAX_SESSION ((jint) 0x80000018)
#define E_INVALID_PORTMAPPING_INDEX ((jint) 0x80000028)
#define ST_CONNECTED ((jint) 0x90000000)
#define MAX_SESSIONS 50
#define MAX_MAPPINGS 256

struct session { int used; char host[64]; int port; };
struct mapping { int fd; int sid; };

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int initialized;
static struct session sessions[MAX_SESSIONS];
static struct mapping mappings[MAX_MAPPINGS];

static int open_to(const char *host, int port) {
    struct sockaddr_in addr = {0};
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    addr.sin_family = AF_INET;
    addr.sin_port = htons(port);
    if (fd < 0 || inet_pton(AF_INET, host, &addr.sin_addr) != 1
            || connect(fd, (struct sockaddr *) &addr, sizeof addr) != 0) {
        if (fd >= 0)
            close(fd);
        return -1;
    }
    return fd;
}

/* Whether the camera at host:port names uid as its p2p_uid. */
static int camera_owns(const char *host, int port, const char *uid) {
    char reply[1024], want[256];
    const char *ask = "{\"id\":1,\"cmd\":\"get\",\"param\":\"p2p_uid\"}\n";
    int n = 0, r, fd = open_to(host, port);
    if (fd < 0)
        return 0;
    if (write(fd, ask, strlen(ask)) == (ssize_t) strlen(ask))
        while (n < (int) sizeof reply - 1 && (r = read(fd, reply + n, sizeof reply - 1 - n)) > 0) {
            n += r;
            if (memchr(reply, '\n', n))
                break;
        }
    close(fd);
    reply[n] = 0;
    snprintf(want, sizeof want, "\"param\":\"%s\"", uid);
    return strstr(reply, want) != NULL;
}

/* Copies both ways between the app's connection and the camera until either side closes. */
static void *pump(void *arg) {
    int *fds = arg;
    struct pollfd p[2] = {{fds[0], POLLIN, 0}, {fds[1], POLLIN, 0}};
    char buffer[16384];
    for (;;) {
        if (poll(p, 2, -1) < 0)
            break;
        int i = (p[0].revents & (POLLIN | POLLHUP | POLLERR)) ? 0 : 1;
        ssize_t n = read(fds[i], buffer, sizeof buffer);
        if (n <= 0 || send(fds[1 - i], buffer, n, MSG_NOSIGNAL) != n)
            break;
    }
    close(fds[0]);
    close(fds[1]);
    free(fds);
    return NULL;
}

struct target { int fd; char host[64]; int port; };

static void *serve(void *arg) {
    struct target *to = arg;
    for (;;) {
        int app = accept(to->fd, NULL, NULL);
        if (app < 0)
            break;
        int *fds = malloc(2 * sizeof(int));
        pthread_t t;
        fds[0] = app;
        fds[1] = open_to(to->host, to->port);
        if (fds[1] < 0) {
            close(app);
            free(fds);
            continue;
        }
        pthread_create(&t, NULL, pump, fds);
        pthread_detach(t);
    }
    close(to->fd);
    free(to);
    return NULL;
}

/* Caller holds lock. The listening socket is shut down; its thread then closes it. */
static void stop_mapping(int index) {
    if (index >= 0 && index < MAX_MAPPINGS && mappings[index].fd > 0) {
        shutdown(mappings[index].fd, SHUT_RDWR);
        mappings[index].fd = 0;
    }
}

static void drop_session(int sid) {
    for (int i = 0; i < MAX_MAPPINGS; i++)
        if (mappings[i].fd > 0 && mappings[i].sid == sid)
            stop_mapping(i);
    sessions[sid].used = 0;
}

JNIEXPORT jint JNICALL Java_telvelia_mvaas_app_P2PProxyAPIs_P2PProxy_1Initialize(JNIEnv *env, jobject self,
        jint maxSession, jstring host, jint port) {
    /* The relay server is not asked: the camera stand-in is reached directly. */
    pthread_mutex_lock(&lock);
    jint result = initialized ? E_ALREADY_INITIALIZED : 0;
    initialized = 1;
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jint JNICALL Java_telvelia_mvaas_app_P2PProxyAPIs_P2PProxy_1DeInitialize(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    jint result = initialized ? 0 : E_NOT_INITIALIZED;
    for (int sid = 0; sid < MAX_SESSIONS; sid++)
        if (sessions[sid].used)
            drop_session(sid);
    initialized = 0;
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jint JNICALL Java_telvelia_mvaas_app_P2PProxyAPIs_P2PProxy_1Connect__Ljava_lang_String_2(JNIEnv *env,
        jobject self, jstring juid) {
    if (!initialized)
        return E_NOT_INITIALIZED;
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring jcamera = (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, "p2p.camera"));
    if (jcamera == NULL)
        return E_DEVICE_NOT_ONLINE;
    char host[64] = "";
    int port = 0, sid;
    const char *camera = (*env)->GetStringUTFChars(env, jcamera, NULL);
    sscanf(camera, "%63[^:]:%d", host, &port);
    (*env)->ReleaseStringUTFChars(env, jcamera, camera);
    const char *uid = (*env)->GetStringUTFChars(env, juid, NULL);
    int owned = camera_owns(host, port, uid);
    (*env)->ReleaseStringUTFChars(env, juid, uid);
    if (!owned)
        return E_DEVICE_NOT_ONLINE;

    pthread_mutex_lock(&lock);
    for (sid = 0; sid < MAX_SESSIONS && sessions[sid].used; sid++)
        ;
    if (sid < MAX_SESSIONS) {
        sessions[sid].used = 1;
        strcpy(sessions[sid].host, host);
        sessions[sid].port = port;
    }
    pthread_mutex_unlock(&lock);
    if (sid == MAX_SESSIONS)
        return E_EXCEED_MAX_SESSION;

    jclass apis = (*env)->GetObjectClass(env, self);
    jmethodID cb = (*env)->GetStaticMethodID(env, apis, "proxySessionInfoCB",
            "(Ljava/lang/String;IIILjava/lang/String;IJ)V");
    (*env)->CallStaticVoidMethod(env, apis, cb, juid, sid, ST_CONNECTED, 0, (*env)->NewStringUTF(env, host), port, (jlong) 0);
    return 0;
}

JNIEXPORT jint JNICALL Java_telvelia_mvaas_app_P2PProxyAPIs_P2PProxy_1StartPortMapping(JNIEnv *env, jobject self,
        jint sid, jint localPort, jint remotePort, jboolean isHttpsPort) {
    struct sockaddr_in addr = {0};
    int one = 1, index, fd;
    pthread_t t;
    pthread_mutex_lock(&lock);
    jint result = !initialized ? E_NOT_INITIALIZED
            : (sid < 0 || sid >= MAX_SESSIONS || !sessions[sid].used) ? E_INVALID_SID : 0;
    for (index = 0; result == 0 && index < MAX_MAPPINGS && mappings[index].fd > 0; index++)
        ;
    if (result == 0 && index == MAX_MAPPINGS)
        result = E_INVALID_PORTMAPPING_INDEX;
    if (result == 0) {
        fd = socket(AF_INET, SOCK_STREAM, 0);
        setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
        addr.sin_family = AF_INET;
        addr.sin_port = htons(localPort);
        addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
        if (bind(fd, (struct sockaddr *) &addr, sizeof addr) != 0 || listen(fd, 16) != 0) {
            close(fd);
            result = E_BIND_LOCAL_SERVICE;
        } else {
            mappings[index].fd = fd;
            mappings[index].sid = sid;
            struct target *to = malloc(sizeof *to);
            to->fd = fd;
            strcpy(to->host, sessions[sid].host);
            to->port = sessions[sid].port - (remotePort == 80 ? 2 : remotePort == 554 ? 1 : 0);
            pthread_create(&t, NULL, serve, to);
            pthread_detach(t);
            result = index;
        }
    }
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT void JNICALL Java_telvelia_mvaas_app_P2PProxyAPIs_P2PProxy_1StopPortMapping(JNIEnv *env, jobject self,
        jint index) {
    pthread_mutex_lock(&lock);
    stop_mapping(index);
    pthread_mutex_unlock(&lock);
}

/* Mappings here never expire; a valid index is answered with P2PPROXY_E_NO_ERROR. */
JNIEXPORT jint JNICALL Java_telvelia_mvaas_app_P2PProxyAPIs_P2PProxy_1SetRelayPortMappingExpire(JNIEnv *env,
        jobject self, jint index, jlong seconds) {
    pthread_mutex_lock(&lock);
    jint result = (index >= 0 && index < MAX_MAPPINGS && mappings[index].fd > 0) ? 0 : E_INVALID_PORTMAPPING_INDEX;
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jint JNICALL Java_telvelia_mvaas_app_P2PProxyAPIs_P2PProxy_1Disconnect(JNIEnv *env, jobject self, jint sid) {
    pthread_mutex_lock(&lock);
    jint result = (sid >= 0 && sid < MAX_SESSIONS && sessions[sid].used) ? 0 : E_INVALID_SID;
    if (result == 0)
        drop_session(sid);
    pthread_mutex_unlock(&lock);
    return result;
}
