/*
 * Stand-in for the Bluetooth adapter, for machines without Bluetooth. Put in LD_PRELOAD, it takes
 * the BlueZ calls of libwpad-jni when the setting BT_STANDIN names a folder where the stand-in
 * controllers of stubs/wiimote.py wait: there, FOLDER/<address>.<psm> is a Unix SOCK_SEQPACKET
 * socket that serves that L2CAP channel. Every other call goes on to the real function.
 */
#define _GNU_SOURCE
#include <dirent.h>
#include <dlfcn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <bluetooth/bluetooth.h>
#include <bluetooth/hci.h>
#include <bluetooth/hci_lib.h>
#include <bluetooth/l2cap.h>

#define FOLDER getenv("BT_STANDIN")

int hci_get_route(bdaddr_t *address)
{
	int (*next)(bdaddr_t *) = dlsym(RTLD_NEXT, "hci_get_route");

	return FOLDER ? 0 : next(address);
}

/* Takes as long as a real inquiry and finds the controllers that wait for a connection. */
int hci_inquiry(int dev_id, int len, int max_rsp, const uint8_t *lap, inquiry_info **ii, long flags)
{
	int (*next)(int, int, int, const uint8_t *, inquiry_info **, long) = dlsym(RTLD_NEXT, "hci_inquiry");
	struct dirent **names;
	char *psm;
	int i, n, found = 0;

	if (!FOLDER)
		return next(dev_id, len, max_rsp, lap, ii, flags);
	usleep(len * 1280000);
	if ((n = scandir(FOLDER, &names, NULL, alphasort)) < 0)
		return -1;
	if (!*ii)
		*ii = malloc(max_rsp * sizeof(inquiry_info));
	for (i = 0; i != n; i++) {
		psm = strrchr(names[i]->d_name, '.');
		if (psm && !strcmp(psm, ".17") && found < max_rsp) {
			*psm = 0;
			memset(*ii + found, 0, sizeof(inquiry_info));
			str2ba(names[i]->d_name, &(*ii)[found].bdaddr);
			(*ii)[found].dev_class[0] = 0x04;
			(*ii)[found++].dev_class[1] = 0x25;
		}
		free(names[i]);
	}
	free(names);
	return found;
}

int socket(int domain, int type, int protocol)
{
	int (*next)(int, int, int) = dlsym(RTLD_NEXT, "socket");

	if (domain == AF_BLUETOOTH && protocol == BTPROTO_L2CAP && FOLDER)
		return next(AF_UNIX, type, 0);
	return next(domain, type, protocol);
}

int connect(int fd, const struct sockaddr *address, socklen_t len)
{
	int (*next)(int, const struct sockaddr *, socklen_t) = dlsym(RTLD_NEXT, "connect");
	const struct sockaddr_l2 *l2 = (const void *) address;
	struct sockaddr_un un = { AF_UNIX };
	char id[18];

	if (address->sa_family != AF_BLUETOOTH || !FOLDER)
		return next(fd, address, len);
	ba2str(&l2->l2_bdaddr, id);
	snprintf(un.sun_path, sizeof un.sun_path, "%s/%s.%d", FOLDER, id, btohs(l2->l2_psm));
	return next(fd, (struct sockaddr *) &un, sizeof un);
}
