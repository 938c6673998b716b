/*
 * Stand-in for the native audio recorder library (audiorecorder.dll) that server.AudioRecorder loads
 * through JNI. It plays and records files on numbered channels over UDP on this machine: a play
 * sends the file from the given sample to the channel's peer in 20 ms datagrams of 8 kHz 8-bit
 * samples; a record writes what arrives on port base + channel into the file at the given sample.
 * _checkPlayCompleteLoop reports each play that reaches the end of its file.
 * Build: gcc -shared -fPIC -pthread -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -o audiorecorder.dll audiorecorder.c
 */
#include <jni.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define MAX_CHANNELS 64
#define CHUNK 160

typedef struct {
	FILE *f;
	char sFile[1024];
	struct sockaddr_in saPeer;
	int bRecord;
	volatile int bRunning;
	volatile long iSample;
	pthread_t t;
	int iSocket;
} Channel;

static Channel cha[MAX_CHANNELS];
static int iBasePort;
static char sError[256] = "";
static pthread_mutex_t mx = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cv = PTHREAD_COND_INITIALIZER;
static int iaComplete[MAX_CHANNELS];
static int cComplete = 0;

static void playComplete(int iChannel)
{
	pthread_mutex_lock(&mx);
	iaComplete[cComplete++ % MAX_CHANNELS] = iChannel;
	pthread_cond_signal(&cv);
	pthread_mutex_unlock(&mx);
}

static void *run(void *p)
{
	Channel *c = (Channel *) p;
	unsigned char ba[CHUNK];
	if (c->bRecord) {
		while (c->bRunning) {
			ssize_t n = recv(c->iSocket, ba, sizeof ba, 0);
			if (n <= 0)
				continue;
			fseek(c->f, c->iSample, SEEK_SET);
			fwrite(ba, 1, n, c->f);
			fflush(c->f);
			c->iSample += n;
		}
	} else {
		fseek(c->f, c->iSample, SEEK_SET);
		while (c->bRunning) {
			size_t n = fread(ba, 1, sizeof ba, c->f);
			if (n == 0) {
				c->bRunning = 0;
				playComplete((int) (c - cha));
				break;
			}
			sendto(c->iSocket, ba, n, 0, (struct sockaddr *) &c->saPeer, sizeof c->saPeer);
			c->iSample += n;
			usleep(20000);
		}
	}
	return NULL;
}

JNIEXPORT jboolean JNICALL Java_server_AudioRecorder__1init(JNIEnv *env, jclass cls, jstring sHostName, jint iBase)
{
	iBasePort = iBase;
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_server_AudioRecorder__1open(JNIEnv *env, jobject o, jint iChannel, jstring sFileName,
	jstring sIPAddr, jint iPort, jboolean bReadOnly, jboolean bCreate)
{
	Channel *c = &cha[iChannel];
	const char *sFile = (*env)->GetStringUTFChars(env, sFileName, NULL);
	const char *sIP = (*env)->GetStringUTFChars(env, sIPAddr, NULL);
	snprintf(c->sFile, sizeof c->sFile, "%s", sFile);
	c->f = fopen(sFile, bReadOnly ? "rb" : "r+b");
	if (c->f == NULL && bCreate)
		c->f = fopen(sFile, "w+b");
	memset(&c->saPeer, 0, sizeof c->saPeer);
	c->saPeer.sin_family = AF_INET;
	c->saPeer.sin_port = htons(iPort);
	inet_pton(AF_INET, sIP, &c->saPeer.sin_addr);
	c->iSocket = socket(AF_INET, SOCK_DGRAM, 0);
	struct sockaddr_in saLocal;
	memset(&saLocal, 0, sizeof saLocal);
	saLocal.sin_family = AF_INET;
	saLocal.sin_port = htons(iBasePort + iChannel);
	int iOn = 1;
	setsockopt(c->iSocket, SOL_SOCKET, SO_REUSEADDR, &iOn, sizeof iOn);
	bind(c->iSocket, (struct sockaddr *) &saLocal, sizeof saLocal);
	struct timeval tv = { 0, 200000 };
	setsockopt(c->iSocket, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
	if (c->f == NULL)
		snprintf(sError, sizeof sError, "Cannot open %s", sFile);
	(*env)->ReleaseStringUTFChars(env, sFileName, sFile);
	(*env)->ReleaseStringUTFChars(env, sIPAddr, sIP);
	return c->f != NULL;
}

JNIEXPORT jint JNICALL Java_server_AudioRecorder__1stop(JNIEnv *env, jobject o, jint iChannel)
{
	Channel *c = &cha[iChannel];
	if (c->bRunning) {
		c->bRunning = 0;
		pthread_join(c->t, NULL);
	} else if (c->t) {
		pthread_join(c->t, NULL);
	}
	c->t = 0;
	return (jint) c->iSample;
}

JNIEXPORT void JNICALL Java_server_AudioRecorder__1close(JNIEnv *env, jobject o, jint iChannel)
{
	Channel *c = &cha[iChannel];
	Java_server_AudioRecorder__1stop(env, o, iChannel);
	if (c->f)
		fclose(c->f);
	if (c->iSocket > 0)
		close(c->iSocket);
	c->f = NULL;
	c->iSocket = 0;
}

JNIEXPORT jboolean JNICALL Java_server_AudioRecorder__1start(JNIEnv *env, jobject o, jint iChannel, jboolean bRecord, jint iSample)
{
	Channel *c = &cha[iChannel];
	if (c->f == NULL) {
		snprintf(sError, sizeof sError, "Channel %d not open", iChannel);
		return JNI_FALSE;
	}
	Java_server_AudioRecorder__1stop(env, o, iChannel);
	c->bRecord = bRecord;
	c->iSample = iSample;
	c->bRunning = 1;
	return pthread_create(&c->t, NULL, run, c) == 0;
}

JNIEXPORT jstring JNICALL Java_server_AudioRecorder__1getError(JNIEnv *env, jobject o)
{
	return (*env)->NewStringUTF(env, sError);
}

JNIEXPORT void JNICALL Java_server_AudioRecorder__1checkPlayCompleteLoop(JNIEnv *env, jobject o)
{
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), "playComplete", "(I)V");
	int iNext = 0;
	for (;;) {
		pthread_mutex_lock(&mx);
		while (iNext == cComplete)
			pthread_cond_wait(&cv, &mx);
		int iChannel = iaComplete[iNext++ % MAX_CHANNELS];
		pthread_mutex_unlock(&mx);
		(*env)->CallVoidMethod(env, o, m, iChannel);
	}
}
