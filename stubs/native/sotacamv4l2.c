/*
 * Stand-in for the robot's native camera library libsotacamv4l2.so (V4L2 capture), with the calls
 * of LibCameraV4L2. Instead of a camera it serves the image named in $ROBOT_STUB_STATE/camera
 * (default /tmp/robot-stub/camera): its first line is a PGM or PPM file, served scaled to the
 * asked size as gray, BGR or YUYV; its second line, if any, is a JPEG file served as MJPG frames.
 * open_device fails while there is no readable image.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static char setting_line[2][1024];

static int read_setting(void) {
	char path[1024];
	const char *state = getenv("ROBOT_STUB_STATE");
	snprintf(path, sizeof path, "%s/camera", state ? state : "/tmp/robot-stub");
	FILE *f = fopen(path, "r");
	if (!f) return -1;
	setting_line[0][0] = setting_line[1][0] = 0;
	for (int i = 0; i < 2 && fgets(setting_line[i], sizeof setting_line[i], f); i++)
		setting_line[i][strcspn(setting_line[i], "\r\n")] = 0;
	fclose(f);
	return setting_line[0][0] ? 0 : -1;
}

/* Loads a PGM (P5) or PPM (P6) file as RGB. */
static unsigned char *load_pnm(const char *path, int *w, int *h) {
	FILE *f = fopen(path, "rb");
	if (!f) return NULL;
	char magic[3] = {0};
	int maxval;
	if (fscanf(f, "%2s %d %d %d", magic, w, h, &maxval) != 4 || (strcmp(magic, "P5") && strcmp(magic, "P6"))) {
		fclose(f);
		return NULL;
	}
	fgetc(f);
	int ch = strcmp(magic, "P6") == 0 ? 3 : 1;
	unsigned char *raw = malloc((size_t)*w * *h * ch), *rgb = malloc((size_t)*w * *h * 3);
	if (fread(raw, ch, (size_t)*w * *h, f) != (size_t)*w * *h) {
		free(raw);
		free(rgb);
		fclose(f);
		return NULL;
	}
	fclose(f);
	for (long i = 0; i < (long)*w * *h; i++)
		for (int c = 0; c < 3; c++) rgb[i * 3 + c] = raw[i * ch + (ch == 3 ? c : 0)];
	free(raw);
	return rgb;
}

int open_device(const char *dev) {
	int w, h;
	if (read_setting() < 0) return -1;
	unsigned char *img = load_pnm(setting_line[0], &w, &h);
	if (!img) return -1;
	free(img);
	return 3;
}

int init_device(int fd, int format, int width, int height) { return fd >= 0 && format >= 0 && format <= 3 ? 0 : -1; }
int start_capturing(int fd, int format) { return fd >= 0 ? 0 : -1; }
int stop_capturing(int fd) { return 0; }
int uninit_device(int fd) { return 0; }
int close_device(int fd) { return 0; }

/* One frame in the format: 0 YUYV, 1 MJPG, 2 BGR, 3 gray. Returns its length. */
int get_capturing(int fd, int format, int width, int height, unsigned char *buf) {
	if (fd < 0 || read_setting() < 0) return -1;
	if (format == 1) {
		FILE *f = fopen(setting_line[1], "rb");
		if (!f) return -1;
		int n = fread(buf, 1, (size_t)width * height * 2, f);
		fclose(f);
		return n > 0 ? n : -1;
	}
	int w, h;
	unsigned char *img = load_pnm(setting_line[0], &w, &h);
	if (!img) return -1;
	int n = 0;
	for (int y = 0; y < height; y++) {
		for (int x = 0; x < width; x++) {
			unsigned char *p = img + ((long)(y * h / height) * w + x * w / width) * 3;
			int Y = (299 * p[0] + 587 * p[1] + 114 * p[2]) / 1000;
			if (format == 3) {
				buf[n++] = Y;
			} else if (format == 2) {
				buf[n++] = p[2];
				buf[n++] = p[1];
				buf[n++] = p[0];
			} else {
				int uv = x % 2 == 0 ? 128 + (-169 * p[0] - 331 * p[1] + 500 * p[2]) / 1000
				                    : 128 + (500 * p[0] - 419 * p[1] - 81 * p[2]) / 1000;
				buf[n++] = Y;
				buf[n++] = uv;
			}
		}
	}
	free(img);
	return n;
}

int getfile_capturing(int fd, int format, int width, int height, const char *fname) {
	unsigned char *buf = malloc((size_t)width * height * 3);
	int n = get_capturing(fd, format, width, height, buf);
	if (n > 0) {
		FILE *f = fopen(fname, "wb");
		if (!f || fwrite(buf, 1, n, f) != (size_t)n) n = -1;
		if (f) fclose(f);
	}
	free(buf);
	return n;
}
