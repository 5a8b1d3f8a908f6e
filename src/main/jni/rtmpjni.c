/*
 * rtmpjni: the natives of com.brilavan.liblivecapture.RtmpSender, over librtmp.
 *
 * Each RtmpSender has one session, made by _init and freed by _release on its send thread;
 * _abort may come from another thread and only shuts the socket down so that a blocked connect
 * or send returns. Results: 0 done; 3 a send timed out; 4 a packet that can't be sent and is
 * dropped; 6 the server refused the stream; any other non-zero a broken or failed connection.
 */
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <librtmp/rtmp.h>

#define SEND_TIMEOUT_SECONDS 3

typedef struct session {
    jobject owner; /* weak global reference to the RtmpSender */
    RTMP *rtmp;
    char *url;
    int aborted;
    int audioHeaderSent, videoHeaderSent;
    int hasBaseTimestamp;
    jlong baseTimestamp;
    unsigned char *sps, *pps;
    int spsLength, ppsLength;
    struct session *next;
} session;

static session *sessions = NULL;
static pthread_mutex_t sessionsLock = PTHREAD_MUTEX_INITIALIZER;

static session *findSession(JNIEnv *env, jobject owner) {
    session *s;
    for (s = sessions; s != NULL; s = s->next) {
        if ((*env)->IsSameObject(env, s->owner, owner)) return s;
    }
    return NULL;
}

static session *getSession(JNIEnv *env, jobject owner) {
    pthread_mutex_lock(&sessionsLock);
    session *s = findSession(env, owner);
    pthread_mutex_unlock(&sessionsLock);
    return s;
}

static void freeSession(JNIEnv *env, jobject owner) {
    pthread_mutex_lock(&sessionsLock);
    session **p = &sessions;
    while (*p != NULL && !(*env)->IsSameObject(env, (*p)->owner, owner)) p = &(*p)->next;
    session *s = *p;
    if (s != NULL) *p = s->next;
    pthread_mutex_unlock(&sessionsLock);
    if (s == NULL) return;
    RTMP_Close(s->rtmp);
    RTMP_Free(s->rtmp);
    (*env)->DeleteWeakGlobalRef(env, s->owner);
    free(s->url);
    free(s->sps);
    free(s->pps);
    free(s);
}

JNIEXPORT jint JNICALL Java_com_brilavan_liblivecapture_RtmpSender__1init(JNIEnv *env, jobject thiz) {
    session *s = calloc(1, sizeof(session));
    if (s == NULL) return 1;
    s->rtmp = RTMP_Alloc();
    if (s->rtmp == NULL) {
        free(s);
        return 1;
    }
    RTMP_Init(s->rtmp);
    s->owner = (*env)->NewWeakGlobalRef(env, thiz);
    pthread_mutex_lock(&sessionsLock);
    s->next = sessions;
    sessions = s;
    pthread_mutex_unlock(&sessionsLock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_brilavan_liblivecapture_RtmpSender__1connect(JNIEnv *env, jobject thiz, jstring url) {
    session *s = getSession(env, thiz);
    if (s == NULL || url == NULL) return 1;
    const char *chars = (*env)->GetStringUTFChars(env, url, NULL);
    s->url = strdup(chars); /* librtmp keeps pointers into it */
    (*env)->ReleaseStringUTFChars(env, url, chars);
    if (!RTMP_SetupURL(s->rtmp, s->url)) return 2;
    RTMP_EnableWrite(s->rtmp);

    jfieldID running = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "running", "Z");
    if (s->aborted || !(*env)->GetBooleanField(env, thiz, running)) return 5;
    if (!RTMP_Connect(s->rtmp, NULL) || s->aborted) return 1;
    if (!RTMP_ConnectStream(s->rtmp, 0)) return s->aborted ? 1 : 6;

    struct timeval timeout = { SEND_TIMEOUT_SECONDS, 0 };
    setsockopt(RTMP_Socket(s->rtmp), SOL_SOCKET, SO_SNDTIMEO, &timeout, sizeof(timeout));
    return 0;
}

JNIEXPORT void JNICALL Java_com_brilavan_liblivecapture_RtmpSender__1abort(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&sessionsLock);
    session *s = findSession(env, thiz);
    if (s != NULL) {
        s->aborted = 1;
        if (RTMP_Socket(s->rtmp) >= 0) shutdown(RTMP_Socket(s->rtmp), SHUT_RDWR);
    }
    pthread_mutex_unlock(&sessionsLock);
}

JNIEXPORT void JNICALL Java_com_brilavan_liblivecapture_RtmpSender__1release(JNIEnv *env, jobject thiz) {
    freeSession(env, thiz);
}

/* Makes a packet with room for size body bytes, and returns its body to be filled. */
static unsigned char *packetBody(RTMPPacket *packet, int size) {
    RTMPPacket_Reset(packet);
    RTMPPacket_Alloc(packet, size);
    return (unsigned char *)packet->m_body;
}

/* Sends the first size bytes of a packet's body as one FLV audio or video tag, then frees the
 * packet; ts is milliseconds of wall-clock time. */
static int sendPacket(session *s, RTMPPacket *packet, int type, int size, jlong ts) {
    if (!s->hasBaseTimestamp) {
        s->hasBaseTimestamp = 1;
        s->baseTimestamp = ts;
    }
    packet->m_packetType = type;
    packet->m_nChannel = type == RTMP_PACKET_TYPE_AUDIO ? 0x05 : 0x06;
    packet->m_headerType = RTMP_PACKET_SIZE_LARGE;
    packet->m_nTimeStamp = ts > s->baseTimestamp ? (uint32_t)(ts - s->baseTimestamp) : 0;
    packet->m_hasAbsTimestamp = 0;
    packet->m_nInfoField2 = s->rtmp->m_stream_id;
    packet->m_nBodySize = size;
    errno = 0;
    int sent = RTMP_IsConnected(s->rtmp) && RTMP_SendPacket(s->rtmp, packet, FALSE);
    int timedOut = errno == EAGAIN || errno == EWOULDBLOCK;
    RTMPPacket_Free(packet);
    if (sent) return 0;
    return timedOut && !s->aborted ? 3 : 1;
}

JNIEXPORT jint JNICALL Java_com_brilavan_liblivecapture_RtmpSender__1send_1aac(JNIEnv *env, jobject thiz, jbyteArray data, jlong ts) {
    session *s = getSession(env, thiz);
    if (s == NULL) return 1;
    jsize length = (*env)->GetArrayLength(env, data);
    unsigned char *adts = (unsigned char *)(*env)->GetByteArrayElements(env, data, NULL);
    int ret = 4;
    RTMPPacket packet;
    /* An ADTS header is 7 bytes, or 9 with its CRC. */
    int headerLength = length >= 2 && (adts[1] & 1) == 0 ? 9 : 7;
    if (length > headerLength && adts[0] == 0xFF && (adts[1] & 0xF0) == 0xF0) {
        ret = 0;
        if (!s->audioHeaderSent) {
            int objectType = ((adts[2] >> 6) & 3) + 1;
            int frequencyIndex = (adts[2] >> 2) & 0xF;
            int channels = ((adts[2] & 1) << 2) | ((adts[3] >> 6) & 3);
            unsigned char *header = packetBody(&packet, 4);
            header[0] = 0xAF;
            header[1] = 0x00;
            header[2] = (unsigned char)((objectType << 3) | (frequencyIndex >> 1));
            header[3] = (unsigned char)(((frequencyIndex & 1) << 7) | (channels << 3));
            ret = sendPacket(s, &packet, RTMP_PACKET_TYPE_AUDIO, 4, ts);
            if (ret == 0) s->audioHeaderSent = 1;
        }
        if (ret == 0) {
            int size = length - headerLength + 2;
            unsigned char *body = packetBody(&packet, size);
            body[0] = 0xAF;
            body[1] = 0x01;
            memcpy(body + 2, adts + headerLength, length - headerLength);
            ret = sendPacket(s, &packet, RTMP_PACKET_TYPE_AUDIO, size, ts);
        }
    }
    (*env)->ReleaseByteArrayElements(env, data, (jbyte *)adts, JNI_ABORT);
    return ret;
}

/* Finds the next Annex-B start code at or after from; sets *codeLength to 3 or 4. */
static int nextStartCode(const unsigned char *d, int length, int from, int *codeLength) {
    for (int i = from; i + 3 <= length; i++) {
        if (d[i] == 0 && d[i + 1] == 0) {
            if (d[i + 2] == 1) { *codeLength = 3; return i; }
            if (i + 4 <= length && d[i + 2] == 0 && d[i + 3] == 1) { *codeLength = 4; return i; }
        }
    }
    return -1;
}

static unsigned char *copyOf(const unsigned char *d, int length) {
    unsigned char *copy = malloc(length);
    memcpy(copy, d, length);
    return copy;
}

static int sendAvcHeader(session *s, jlong ts) {
    int size = 5 + 11 + s->spsLength + s->ppsLength;
    RTMPPacket packet;
    unsigned char *p = packetBody(&packet, size);
    *p++ = 0x17; *p++ = 0x00; *p++ = 0; *p++ = 0; *p++ = 0;
    *p++ = 0x01; *p++ = s->sps[1]; *p++ = s->sps[2]; *p++ = s->sps[3];
    *p++ = 0xFF; /* 4-byte NAL lengths */
    *p++ = 0xE1; /* one SPS */
    *p++ = (unsigned char)(s->spsLength >> 8); *p++ = (unsigned char)s->spsLength;
    memcpy(p, s->sps, s->spsLength); p += s->spsLength;
    *p++ = 0x01; /* one PPS */
    *p++ = (unsigned char)(s->ppsLength >> 8); *p++ = (unsigned char)s->ppsLength;
    memcpy(p, s->pps, s->ppsLength);
    return sendPacket(s, &packet, RTMP_PACKET_TYPE_VIDEO, size, ts);
}

JNIEXPORT jint JNICALL Java_com_brilavan_liblivecapture_RtmpSender__1send_1avc(JNIEnv *env, jobject thiz, jbyteArray data, jlong ts) {
    session *s = getSession(env, thiz);
    if (s == NULL) return 1;
    jsize length = (*env)->GetArrayLength(env, data);
    unsigned char *d = (unsigned char *)(*env)->GetByteArrayElements(env, data, NULL);
    /* The frame's NAL units, each behind a 4-byte length, after the 5-byte video tag header. */
    RTMPPacket packet;
    unsigned char *body = packetBody(&packet, 5 + 2 * length + 4);
    int bodyLength = 5, keyFrame = 0, codeLength = 0, units = 0, ret = 0;
    int start = nextStartCode(d, length, 0, &codeLength);
    while (start >= 0) {
        int nal = start + codeLength, nextCodeLength = 0;
        int end = nextStartCode(d, length, nal, &nextCodeLength);
        int nalLength = (end < 0 ? length : end) - nal;
        if (nalLength > 0) {
            units++;
            int type = d[nal] & 0x1F;
            if (type == 7 && nalLength >= 4) {
                free(s->sps);
                s->sps = copyOf(d + nal, nalLength);
                s->spsLength = nalLength;
            } else if (type == 8) {
                free(s->pps);
                s->pps = copyOf(d + nal, nalLength);
                s->ppsLength = nalLength;
            } else {
                if (type == 5) keyFrame = 1;
                body[bodyLength++] = (unsigned char)(nalLength >> 24);
                body[bodyLength++] = (unsigned char)(nalLength >> 16);
                body[bodyLength++] = (unsigned char)(nalLength >> 8);
                body[bodyLength++] = (unsigned char)nalLength;
                memcpy(body + bodyLength, d + nal, nalLength);
                bodyLength += nalLength;
            }
        }
        start = end;
        codeLength = nextCodeLength;
    }
    if (units == 0) {
        ret = 4; /* no NAL unit at all */
    } else if (!s->videoHeaderSent && s->sps != NULL && s->pps != NULL) {
        ret = sendAvcHeader(s, ts);
        if (ret == 0) s->videoHeaderSent = 1;
    }
    if (ret == 0 && bodyLength > 5) {
        if (!s->videoHeaderSent) {
            ret = 4; /* a frame before its sequence header can't be decoded */
        } else {
            body[0] = keyFrame ? 0x17 : 0x27;
            body[1] = 0x01;
            body[2] = body[3] = body[4] = 0;
            ret = sendPacket(s, &packet, RTMP_PACKET_TYPE_VIDEO, bodyLength, ts);
        }
    }
    RTMPPacket_Free(&packet); /* for a frame not sent; sendPacket has freed the others */
    (*env)->ReleaseByteArrayElements(env, data, (jbyte *)d, JNI_ABORT);
    return ret;
}
