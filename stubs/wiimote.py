#!/usr/bin/env python3
"""Stand-in Wii Remotes, for machines with no Bluetooth and no controllers.

python3 stubs/wiimote.py FOLDER N serves controllers 1-N in FOLDER, where the stand-in adapter
(stubs/bluetooth.c) finds them: FOLDER/<address>.<psm> is the L2CAP channel's socket while the
controller waits for a connection. Lines on stdin: K press|release BUTTON, K stick X Y,
K plug nunchuck|classic|guitar|drums, K unplug, K off. It prints what it gets."""
import os
import socket
import sys
import threading

BUTTONS = {"left": 0x100, "right": 0x200, "down": 0x400, "up": 0x800, "plus": 0x1000,
	"two": 0x1, "one": 0x2, "b": 0x4, "a": 0x8, "minus": 0x10, "home": 0x80}
NUNCHUCK = {"z": 1, "c": 2}
EXTENSIONS = {"nunchuck": b"\0\0\xa4\x20\0\0", "classic": b"\0\0\xa4\x20\1\1",
	"guitar": b"\0\0\xa4\x20\1\3", "drums": b"\1\0\xa4\x20\1\3"}
out = threading.Lock()


def say(*words):
	with out:
		print(*words, flush=True)


class Wiimote:
	def __init__(self, folder, k):
		self.k = k
		self.path = os.path.join(folder, "00:19:1D:00:00:%02X" % k)
		self.channels = []
		self.extension = None
		self.listen()

	def listen(self):
		self.listeners = []
		for psm in (17, 19):
			s = socket.socket(socket.AF_UNIX, socket.SOCK_SEQPACKET)
			if os.path.exists("%s.%d" % (self.path, psm)):
				os.unlink("%s.%d" % (self.path, psm))
			s.bind("%s.%d" % (self.path, psm))
			s.listen(1)
			self.listeners.append(s)
		threading.Thread(target=self.serve, daemon=True).start()
		say(self.k, "waiting")

	def serve(self):
		channels = []
		for psm, s in zip((17, 19), self.listeners):
			channels.append(s.accept()[0])
			os.unlink("%s.%d" % (self.path, psm))  # a connected controller leaves the inquiry
			s.close()
		self.mode, self.channels = 0x30, channels
		self.buttons = self.leds = self.rumble = 0
		say(self.k, "connected")
		while True:
			r = channels[1].recv(32)
			if not r:
				break
			if len(r) > 2 and r[0] == 0xa2:
				self.output(r[1], r[2:])
		self.channels = []
		for c in channels:
			c.close()
		say(self.k, "disconnected")
		self.listen()

	def send(self, *report):
		if self.channels:
			self.channels[1].send(bytes([0xa1, report[0], self.buttons >> 8, self.buttons & 0xff]) + bytes(report[1:]))

	def output(self, id, r):
		if (r[0] & 1) != self.rumble:
			self.rumble = r[0] & 1
			say(self.k, "rumble", "on" if self.rumble else "off")
		if id == 0x11 and r[0] & 0xf0 != self.leds:
			self.leds = r[0] & 0xf0
			say(self.k, "leds", *[i + 1 for i in range(4) if self.leds & (0x10 << i)])
		elif id == 0x12:
			self.mode = r[1]
		elif id == 0x15:
			self.status()
		elif id == 0x16:
			self.send(0x22, 0x16, 0)
		elif id == 0x17:
			address, size = int.from_bytes(r[1:4], "big"), int.from_bytes(r[4:6], "big")
			data = self.extension if address == 0xa400fa and self.extension else None
			self.send(0x21, (size - 1) << 4 | (0 if data else 8), (address >> 8) & 0xff, address & 0xff,
				*(data or b"").ljust(16, b"\0"))

	def status(self):
		self.send(0x20, (2 if self.extension else 0) | self.leds, 0, 0, 0xc0)

	def report(self):
		if self.mode == 0x30:
			self.send(0x30)
		elif self.mode == 0x32:
			self.send(0x32, *self.bytes, 0, 0)

	def press(self, name, down=True):
		if name in NUNCHUCK:
			self.bytes[5] = self.bytes[5] & ~NUNCHUCK[name] if down else self.bytes[5] | NUNCHUCK[name]
		else:
			self.buttons = self.buttons | BUTTONS[name] if down else self.buttons & ~BUTTONS[name]
		self.report()

	def release(self, name):
		self.press(name, False)

	def stick(self, x, y):
		self.bytes[0:2] = int(x), int(y)
		self.report()

	def plug(self, kind):
		self.extension = EXTENSIONS[kind]
		self.bytes = bytearray([128, 128, 128, 128, 128, 3])
		self.unasked_status()

	def unplug(self):
		self.extension = None
		self.unasked_status()

	def unasked_status(self):
		self.mode = None  # no more data reports until the host sets the reporting mode again
		self.status()

	def off(self):
		for c in self.channels:
			c.shutdown(socket.SHUT_RDWR)


def main(folder, n):
	os.makedirs(folder, exist_ok=True)
	wiimotes = [Wiimote(folder, k) for k in range(1, int(n) + 1)]
	try:
		for line in sys.stdin:
			words = line.split()
			try:
				getattr(wiimotes[int(words[0]) - 1], words[1])(*words[2:])
			except (IndexError, KeyError, ValueError, AttributeError, TypeError):
				say("unknown:", line.strip())
	finally:
		for w in wiimotes:
			for psm in (17, 19):
				if os.path.exists("%s.%d" % (w.path, psm)):
					os.unlink("%s.%d" % (w.path, psm))


if __name__ == "__main__":
	main(*sys.argv[1:])
