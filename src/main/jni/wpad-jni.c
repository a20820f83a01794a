/*
 * wpad-jni: the native half of DeviceManager and Device. Finds Wii Remotes with BlueZ, connects
 * them over L2CAP and turns their reports into Device callbacks.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>
#include <unistd.h>
#include <sys/socket.h>
#include <bluetooth/bluetooth.h>
#include <bluetooth/hci.h>
#include <bluetooth/hci_lib.h>
#include <bluetooth/l2cap.h>

#define MAX_DEVICES 4
#define NUNCHUCK_C 16384
#define NUNCHUCK_Z 8192

struct wiimote {
	int used;
	jobject device;		/* global ref to the Device that every callback goes to */
	int control, data;	/* L2CAP channels */
	int leds, rumble;	/* LED mask (bits 4-7) and rumble bit sent with every report */
	int buttons;		/* core buttons and nunchuck C and Z last reported */
	int extension;		/* code passed to onExtension, 0 while none is identified */
	int init;		/* step of the extension's initialisation */
	int x, y;		/* nunchuck stick */
};

static struct wiimote wiimotes[MAX_DEVICES];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static JavaVM *vm;
static jclass deviceClass;
static jmethodID deviceInit, onButton, onExtension, onDisconnect, onEnumDevice;
static jfieldID owner;
static int devId = -1;

/* Classes are looked up here: on a reader thread FindClass may see another loader's copy. */
JNIEXPORT jint JNI_OnLoad(JavaVM *jvm, void *reserved)
{
	JNIEnv *env;
	jclass c;

	vm = jvm;
	(*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6);
	c = (*env)->FindClass(env, "com/melsaro/wpad/Device");
	deviceClass = (*env)->NewGlobalRef(env, c);
	deviceInit = (*env)->GetMethodID(env, c, "<init>", "()V");
	onButton = (*env)->GetMethodID(env, c, "onButton", "(II)V");
	onExtension = (*env)->GetMethodID(env, c, "onExtension", "(I)V");
	onDisconnect = (*env)->GetMethodID(env, c, "onDisconnect", "()V");
	owner = (*env)->GetFieldID(env, c, "owner", "Lcom/melsaro/wpad/MainActivity;");
	c = (*env)->FindClass(env, "com/melsaro/wpad/OnEnumDevicesListener");
	onEnumDevice = (*env)->GetMethodID(env, c, "onEnumDevice", "(Ljava/lang/String;)Z");
	return JNI_VERSION_1_6;
}

/* Sends an output report; bit 0 of its first byte after the id drives the rumble motor. */
static void sendReport(struct wiimote *w, const unsigned char *report, int len)
{
	unsigned char buf[23] = { 0xa2 };

	memcpy(buf + 1, report, len);
	buf[2] = (buf[2] & ~1) | w->rumble;
	write(w->data, buf, len + 1);
}

static void sendReportingMode(struct wiimote *w)
{
	unsigned char mode[] = { 0x12, 0, w->extension ? 0x32 : 0x30 };

	sendReport(w, mode, sizeof mode);
}

/* The LED report, which carries the rumble bit too. */
static void sendLEDs(struct wiimote *w)
{
	unsigned char report[] = { 0x11, w->leds };

	sendReport(w, report, sizeof report);
}

static void writeRegister(struct wiimote *w, int address, unsigned char value)
{
	unsigned char report[22] = { 0x16, 0x04, address >> 16, address >> 8, address, 1, value };

	sendReport(w, report, sizeof report);
}

static void callback(JNIEnv *env, jobject device, jmethodID m, int a, int b)
{
	(*env)->CallVoidMethod(env, device, m, a, b);
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionDescribe(env);
}

/* Calls onButton for each bit of mask that differs from the last report. */
static void buttons(JNIEnv *env, struct wiimote *w, int now, int mask)
{
	int bit;

	for (bit = 1; bit <= mask; bit <<= 1) {
		if ((bit & mask) && ((now ^ w->buttons) & bit))
			callback(env, w->device, onButton, bit, (now & bit) ? 1 : 0);
	}
	w->buttons = (w->buttons & ~mask) | (now & mask);
}

static void report(JNIEnv *env, struct wiimote *w, const unsigned char *r, int n)
{
	unsigned char *e = (unsigned char *) r + 4;
	unsigned char readType[] = { 0x17, 0x04, 0xa4, 0x00, 0xfa, 0, 6 };

	buttons(env, w, (r[2] << 8 | r[3]) & 0x1f9f, 0x1f9f);
	switch (r[1]) {
	case 0x20:
		if ((r[4] & 2) && !w->extension && !w->init) {
			w->init = 1;
			writeRegister(w, 0xa400f0, 0x55);
		} else if (!(r[4] & 2) && (w->extension || w->init)) {
			w->extension = w->init = 0;
			callback(env, w->device, onExtension, -1, 0);
		}
		sendReportingMode(w);
		break;
	case 0x22:
		if (r[4] == 0x16 && w->init == 1) {
			w->init = 2;
			writeRegister(w, 0xa400fb, 0x00);
		} else if (r[4] == 0x16 && w->init == 2) {
			w->init = 3;
			sendReport(w, readType, sizeof readType);
		}
		break;
	case 0x21:
		if (w->init != 3 || (r[4] & 0x0f) || n < 13)
			break;
		e = (unsigned char *) r + 7;
		w->init = 0;
		w->extension = e[5] == 0 ? 1 : e[5] == 1 ? 2 : e[0] == 1 ? 4 : 3;
		w->x = w->y = 128;
		sendReportingMode(w);
		callback(env, w->device, onExtension, w->extension, 0);
		break;
	case 0x32:
		if (w->extension != 1 || n < 10)
			break;
		buttons(env, w, (e[5] & 1 ? 0 : NUNCHUCK_Z) | (e[5] & 2 ? 0 : NUNCHUCK_C),
				NUNCHUCK_Z | NUNCHUCK_C);
		if (e[0] != w->x || e[1] != w->y) {
			w->x = e[0];
			w->y = e[1];
			callback(env, w->device, onButton, 20480, w->x);
			callback(env, w->device, onButton, 20481, w->y);
		}
		break;
	}
}

static void *reader(void *arg)
{
	struct wiimote *w = arg;
	JNIEnv *env;
	jobject device;
	unsigned char r[32];
	int n;

	(*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
	/* Device forwards callbacks to its owner, which MainActivity sets after connectDevice. */
	while (!(*env)->GetObjectField(env, w->device, owner))
		usleep(1000);
	while ((n = read(w->data, r, sizeof r)) > 0) {
		if (n >= 4 && r[0] == 0xa1)
			report(env, w, r, n);
	}
	device = w->device;
	pthread_mutex_lock(&lock);
	close(w->control);
	close(w->data);
	w->used = 0;
	pthread_mutex_unlock(&lock);
	callback(env, device, onDisconnect, 0, 0);
	(*env)->DeleteGlobalRef(env, device);
	(*vm)->DetachCurrentThread(vm);
	return NULL;
}

static int connectChannel(bdaddr_t *address, int psm)
{
	struct sockaddr_l2 a;
	int s = socket(AF_BLUETOOTH, SOCK_SEQPACKET, BTPROTO_L2CAP);

	memset(&a, 0, sizeof a);
	a.l2_family = AF_BLUETOOTH;
	a.l2_psm = htobs(psm);
	bacpy(&a.l2_bdaddr, address);
	if (s >= 0 && connect(s, (struct sockaddr *) &a, sizeof a) < 0) {
		close(s);
		return -1;
	}
	return s;
}

static struct wiimote *find(JNIEnv *env, jobject device)
{
	int i;

	for (i = 0; i != MAX_DEVICES; i++) {
		if (wiimotes[i].used && (*env)->IsSameObject(env, wiimotes[i].device, device))
			return &wiimotes[i];
	}
	return NULL;
}

/* Closes both channels; the reader then sees the end and calls onDisconnect. */
static void disconnect(JNIEnv *env, jobject device)
{
	struct wiimote *w;

	pthread_mutex_lock(&lock);
	if ((w = find(env, device)) != NULL) {
		shutdown(w->control, SHUT_RDWR);
		shutdown(w->data, SHUT_RDWR);
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_melsaro_wpad_DeviceManager_initialize(JNIEnv *env, jclass c)
{
	if (devId < 0)
		devId = hci_get_route(NULL);
}

JNIEXPORT void JNICALL Java_com_melsaro_wpad_DeviceManager_shutdown(JNIEnv *env, jclass c)
{
	int i, busy = 1;

	for (i = 0; i != MAX_DEVICES; i++) {
		if (wiimotes[i].used)
			disconnect(env, wiimotes[i].device);
	}
	while (busy) {
		usleep(1000);
		pthread_mutex_lock(&lock);
		for (i = busy = 0; i != MAX_DEVICES; i++)
			busy |= wiimotes[i].used;
		pthread_mutex_unlock(&lock);
	}
}

JNIEXPORT void JNICALL Java_com_melsaro_wpad_DeviceManager_enumDevices(JNIEnv *env, jclass c,
		jobject listener, jint time)
{
	inquiry_info *info = NULL;
	char id[18];
	jstring s;
	int i, n = hci_inquiry(devId, time, 255, NULL, &info, IREQ_CACHE_FLUSH);

	for (i = 0; i < n; i++) {
		if (info[i].dev_class[0] != 0x04 || info[i].dev_class[1] != 0x25 || info[i].dev_class[2])
			continue;
		ba2str(&info[i].bdaddr, id);
		s = (*env)->NewStringUTF(env, id);
		(*env)->CallBooleanMethod(env, listener, onEnumDevice, s);
		(*env)->DeleteLocalRef(env, s);
		if ((*env)->ExceptionCheck(env))
			break;
	}
	bt_free(info);
}

JNIEXPORT jobject JNICALL Java_com_melsaro_wpad_DeviceManager_connectDevice(JNIEnv *env, jclass c,
		jstring id)
{
	const char *s = (*env)->GetStringUTFChars(env, id, NULL);
	struct wiimote *w = NULL;
	unsigned char status[] = { 0x15, 0 };
	bdaddr_t address;
	pthread_t thread;
	jobject device;
	int i;

	str2ba(s, &address);
	(*env)->ReleaseStringUTFChars(env, id, s);
	pthread_mutex_lock(&lock);
	for (i = 0; i != MAX_DEVICES && !w; i++) {
		if (!wiimotes[i].used)
			w = &wiimotes[i];
	}
	if (w)
		memset(w, 0, sizeof *w);
	pthread_mutex_unlock(&lock);
	if (!w)
		return NULL;
	w->control = connectChannel(&address, 0x11);
	w->data = w->control < 0 ? -1 : connectChannel(&address, 0x13);
	if (w->data < 0) {
		if (w->control >= 0)
			close(w->control);
		return NULL;
	}
	device = (*env)->NewObject(env, deviceClass, deviceInit);
	w->device = (*env)->NewGlobalRef(env, device);
	w->used = 1;
	pthread_create(&thread, NULL, reader, w);
	pthread_detach(thread);
	sendReport(w, status, sizeof status);
	return device;
}

JNIEXPORT void JNICALL Java_com_melsaro_wpad_DeviceManager_disconnectDevice(JNIEnv *env, jclass c,
		jobject device)
{
	disconnect(env, device);
}

JNIEXPORT void JNICALL Java_com_melsaro_wpad_Device_disconnect(JNIEnv *env, jobject device)
{
	disconnect(env, device);
}

JNIEXPORT void JNICALL Java_com_melsaro_wpad_Device_setLEDs(JNIEnv *env, jobject device, jint leds)
{
	struct wiimote *w;

	pthread_mutex_lock(&lock);
	if ((w = find(env, device)) != NULL) {
		w->leds = leds & 0xf0;
		sendLEDs(w);
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_melsaro_wpad_Device_setRumble(JNIEnv *env, jobject device,
		jboolean rumble)
{
	struct wiimote *w;

	pthread_mutex_lock(&lock);
	if ((w = find(env, device)) != NULL) {
		w->rumble = rumble ? 1 : 0;
		sendLEDs(w);
	}
	pthread_mutex_unlock(&lock);
}
