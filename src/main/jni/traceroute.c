/*
 * libtraceroute: the native half of net/TracerouteThread.
 *
 * callTraceroute(host) sends UDP probes with a rising TTL and reads the ICMP answers from the
 * socket's error queue (IP_RECVERR), which needs no privileges. The result goes back through
 * TracerouteThread.setTracerouteInfo(TracerouteInfo), or setTracerouteError(String) when the
 * trace cannot run.
 */
#include <jni.h>

#include <arpa/inet.h>
#include <errno.h>
#include <linux/errqueue.h>
#include <netdb.h>
#include <netinet/in.h>
#include <netinet/ip_icmp.h>
#include <poll.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define MAX_HOPS 30
#define PROBES_PER_HOP 3
/* Whole IP packet, as classic traceroute: 20 bytes IP, 8 UDP, 32 data. */
#define PACKET_SIZE 60
#define PAYLOAD_SIZE (PACKET_SIZE - 28)
#define WAIT_MS 2000
#define BASE_PORT 33434

struct probe {
    char address[INET_ADDRSTRLEN];  /* empty when nothing answered */
    char host[NI_MAXHOST];          /* empty when the address has no name */
    const char *error;              /* NULL, "*" for no answer, or a "!X" mark */
    double msec;
    int last;                       /* the destination answered or is unreachable */
};

static double now_ms(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000.0 + ts.tv_nsec / 1e6;
}

static void report_error(JNIEnv *env, jobject thiz, const char *message)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID mid = (*env)->GetMethodID(env, cls, "setTracerouteError", "(Ljava/lang/String;)V");
    if (mid == NULL)
        return;
    jstring jmessage = (*env)->NewStringUTF(env, message);
    if (jmessage != NULL)
        (*env)->CallVoidMethod(env, thiz, mid, jmessage);
}

/* Mark for an ICMP destination-unreachable code, as classic traceroute prints it. */
static const char *unreach_mark(int code)
{
    switch (code) {
    case ICMP_NET_UNREACH:
    case ICMP_NET_UNKNOWN:
        return "!N";
    case ICMP_HOST_UNREACH:
    case ICMP_HOST_UNKNOWN:
        return "!H";
    case ICMP_PROT_UNREACH:
        return "!P";
    case ICMP_FRAG_NEEDED:
        return "!F";
    case ICMP_SR_FAILED:
        return "!S";
    case ICMP_NET_ANO:
    case ICMP_HOST_ANO:
    case ICMP_PKT_FILTERED:
        return "!X";
    case ICMP_PREC_VIOLATION:
        return "!V";
    case ICMP_PREC_CUTOFF:
        return "!C";
    default:
        return "!";
    }
}

/* Empties the error queue, dropping late answers to earlier probes. */
static void drain_errors(int fd)
{
    char data[PAYLOAD_SIZE];
    char control[512];
    for (;;) {
        struct iovec iov = { data, sizeof data };
        struct msghdr msg;
        memset(&msg, 0, sizeof msg);
        msg.msg_iov = &iov;
        msg.msg_iovlen = 1;
        msg.msg_control = control;
        msg.msg_controllen = sizeof control;
        if (recvmsg(fd, &msg, MSG_ERRQUEUE | MSG_DONTWAIT) < 0)
            return;
    }
}

/*
 * Waits for the ICMP answer to the probe sent to `port` at `sent`. Returns 1 with `pr` filled,
 * 0 on timeout, -1 on a socket error.
 */
static int wait_answer(int fd, int port, double sent, struct probe *pr)
{
    char data[PAYLOAD_SIZE];
    char control[512];

    for (;;) {
        int left = WAIT_MS - (int) (now_ms() - sent);
        if (left <= 0)
            return 0;
        struct pollfd pfd = { fd, POLLIN | POLLERR, 0 };
        int n = poll(&pfd, 1, left);
        if (n < 0) {
            if (errno == EINTR)
                continue;
            return -1;
        }
        if (n == 0)
            return 0;
        if (pfd.revents & POLLIN)
            recv(fd, data, sizeof data, MSG_DONTWAIT);  /* stray datagram to our port */
        if (!(pfd.revents & POLLERR))
            continue;

        struct sockaddr_in target;
        struct iovec iov = { data, sizeof data };
        struct msghdr msg;
        memset(&msg, 0, sizeof msg);
        msg.msg_name = &target;
        msg.msg_namelen = sizeof target;
        msg.msg_iov = &iov;
        msg.msg_iovlen = 1;
        msg.msg_control = control;
        msg.msg_controllen = sizeof control;
        if (recvmsg(fd, &msg, MSG_ERRQUEUE | MSG_DONTWAIT) < 0) {
            if (errno == EAGAIN || errno == EINTR)
                continue;
            return -1;
        }
        double received = now_ms();

        struct sock_extended_err *ee = NULL;
        for (struct cmsghdr *cm = CMSG_FIRSTHDR(&msg); cm != NULL; cm = CMSG_NXTHDR(&msg, cm)) {
            if (cm->cmsg_level == SOL_IP && cm->cmsg_type == IP_RECVERR)
                ee = (struct sock_extended_err *) CMSG_DATA(cm);
        }
        /* The queued error names the original destination port, which tells the probe. */
        if (ee == NULL || ee->ee_origin != SO_EE_ORIGIN_ICMP || ntohs(target.sin_port) != port)
            continue;

        if (ee->ee_type == ICMP_TIME_EXCEEDED) {
            pr->error = NULL;
            pr->last = 0;
        } else if (ee->ee_type == ICMP_DEST_UNREACH) {
            /* Port unreachable comes from the destination itself. */
            pr->error = ee->ee_code == ICMP_PORT_UNREACH ? NULL : unreach_mark(ee->ee_code);
            pr->last = 1;
        } else {
            continue;
        }
        struct sockaddr_in *from = (struct sockaddr_in *) SO_EE_OFFENDER(ee);
        inet_ntop(AF_INET, &from->sin_addr, pr->address, sizeof pr->address);
        pr->msec = received - sent;
        return 1;
    }
}

static jstring new_string_or_null(JNIEnv *env, const char *s)
{
    return s != NULL && s[0] != '\0' ? (*env)->NewStringUTF(env, s) : NULL;
}

JNIEXPORT jboolean JNICALL
Java_net_valnoria_mobilecabinet_net_TracerouteThread_callTraceroute(JNIEnv *env, jobject thiz,
                                                                    jstring jhost)
{
    char message[256];

    jclass infoClass = (*env)->FindClass(env, "net/valnoria/mobilecabinet/net/TracerouteInfo");
    if (infoClass == NULL)
        return JNI_FALSE;
    jclass hopClass = (*env)->FindClass(env, "net/valnoria/mobilecabinet/net/TracerouteInfo$Hop");
    if (hopClass == NULL)
        return JNI_FALSE;
    jmethodID infoInit = (*env)->GetMethodID(env, infoClass, "<init>",
                                             "(Ljava/lang/String;Ljava/lang/String;II)V");
    jmethodID addHop = (*env)->GetMethodID(env, infoClass, "addHop",
                                           "(I)Lnet/valnoria/mobilecabinet/net/TracerouteInfo$Hop;");
    jmethodID addProbe = (*env)->GetMethodID(env, hopClass, "addProbe",
                                             "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;D)V");
    jmethodID setInfo = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "setTracerouteInfo",
                                            "(Lnet/valnoria/mobilecabinet/net/TracerouteInfo;)V");
    if (infoInit == NULL || addHop == NULL || addProbe == NULL || setInfo == NULL)
        return JNI_FALSE;

    if (jhost == NULL) {
        report_error(env, thiz, "no host");
        return JNI_FALSE;
    }
    const char *host = (*env)->GetStringUTFChars(env, jhost, NULL);
    if (host == NULL)
        return JNI_FALSE;

    struct addrinfo hints, *res;
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_INET;
    hints.ai_socktype = SOCK_DGRAM;
    int gai = getaddrinfo(host, NULL, &hints, &res);
    (*env)->ReleaseStringUTFChars(env, jhost, host);
    if (gai != 0) {
        snprintf(message, sizeof message, "unknown host: %s", gai_strerror(gai));
        report_error(env, thiz, message);
        return JNI_FALSE;
    }
    struct sockaddr_in dest = *(struct sockaddr_in *) res->ai_addr;
    freeaddrinfo(res);
    char destAddress[INET_ADDRSTRLEN];
    inet_ntop(AF_INET, &dest.sin_addr, destAddress, sizeof destAddress);

    int fd = socket(AF_INET, SOCK_DGRAM, IPPROTO_UDP);
    int on = 1;
    if (fd < 0 || setsockopt(fd, SOL_IP, IP_RECVERR, &on, sizeof on) < 0) {
        snprintf(message, sizeof message, "socket: %s", strerror(errno));
        if (fd >= 0)
            close(fd);
        report_error(env, thiz, message);
        return JNI_FALSE;
    }

    jstring jaddress = (*env)->NewStringUTF(env, destAddress);
    jobject info = (*env)->NewObject(env, infoClass, infoInit, jhost, jaddress, MAX_HOPS, PACKET_SIZE);
    if (info == NULL) {
        close(fd);
        return JNI_FALSE;
    }

    char payload[PAYLOAD_SIZE];
    memset(payload, 0, sizeof payload);
    int seq = 0;
    int done = 0;
    /* The last name looked up, so repeated answers from one router cost one lookup. */
    char lastAddress[INET_ADDRSTRLEN] = "";
    char lastHost[NI_MAXHOST] = "";

    for (int ttl = 1; ttl <= MAX_HOPS && !done; ttl++) {
        struct probe probes[PROBES_PER_HOP];
        memset(probes, 0, sizeof probes);

        if (setsockopt(fd, SOL_IP, IP_TTL, &ttl, sizeof ttl) < 0) {
            snprintf(message, sizeof message, "setsockopt IP_TTL: %s", strerror(errno));
            close(fd);
            report_error(env, thiz, message);
            return JNI_FALSE;
        }
        for (int i = 0; i < PROBES_PER_HOP; i++) {
            struct probe *pr = &probes[i];
            int port = BASE_PORT + seq++;
            dest.sin_port = htons(port);

            drain_errors(fd);
            double sent = now_ms();
            if (sendto(fd, payload, sizeof payload, 0, (struct sockaddr *) &dest, sizeof dest) < 0) {
                /* A pending ICMP error can fail one send; try once more. */
                drain_errors(fd);
                sent = now_ms();
                if (sendto(fd, payload, sizeof payload, 0, (struct sockaddr *) &dest, sizeof dest) < 0) {
                    snprintf(message, sizeof message, "sendto: %s", strerror(errno));
                    close(fd);
                    report_error(env, thiz, message);
                    return JNI_FALSE;
                }
            }
            int r = wait_answer(fd, port, sent, pr);
            if (r < 0) {
                snprintf(message, sizeof message, "recvmsg: %s", strerror(errno));
                close(fd);
                report_error(env, thiz, message);
                return JNI_FALSE;
            }
            if (r == 0) {
                pr->error = "*";
                continue;
            }
            if (pr->last)
                done = 1;
            if (strcmp(pr->address, lastAddress) != 0) {
                struct sockaddr_in from;
                memset(&from, 0, sizeof from);
                from.sin_family = AF_INET;
                inet_pton(AF_INET, pr->address, &from.sin_addr);
                if (getnameinfo((struct sockaddr *) &from, sizeof from, lastHost, sizeof lastHost,
                                NULL, 0, NI_NAMEREQD) != 0)
                    lastHost[0] = '\0';
                strcpy(lastAddress, pr->address);
            }
            strcpy(pr->host, lastHost);
        }

        jobject hop = (*env)->CallObjectMethod(env, info, addHop, ttl);
        if ((*env)->ExceptionCheck(env)) {
            close(fd);
            return JNI_FALSE;
        }
        for (int i = 0; i < PROBES_PER_HOP; i++) {
            jstring phost = new_string_or_null(env, probes[i].host);
            jstring paddress = new_string_or_null(env, probes[i].address);
            jstring perror = new_string_or_null(env, probes[i].error);
            (*env)->CallVoidMethod(env, hop, addProbe, phost, paddress, perror, (jdouble) probes[i].msec);
            if (phost != NULL)
                (*env)->DeleteLocalRef(env, phost);
            if (paddress != NULL)
                (*env)->DeleteLocalRef(env, paddress);
            if (perror != NULL)
                (*env)->DeleteLocalRef(env, perror);
            if ((*env)->ExceptionCheck(env)) {
                close(fd);
                return JNI_FALSE;
            }
        }
        (*env)->DeleteLocalRef(env, hop);
    }
    close(fd);

    (*env)->CallVoidMethod(env, thiz, setInfo, info);
    return JNI_TRUE;
}
