/*
 * Stand-in for the robot's native voice activity detection library libvad.so, with the calls of
 * VADLibrary. vad_main keeps the callbacks and runs until exit_vad_main. start_vad makes the
 * accepted-command callback twice (ready, then listening); after start_stream it reports a voice,
 * streams the audio of the wav file named by the "wav=" line of the ini file given to vad_main in
 * chunks of 100 ms, and makes the record callback. stop_vad and cancel_proc end a stream;
 * stop_vad then makes the released callback.
 */
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

typedef void (*cb0)(void);
typedef void (*cb_detect)(float);
typedef void (*cb_stream)(void *, long);

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t wake = PTHREAD_COND_INITIALIZER;
static int exiting, started, streaming, stopped, released;
static char wav[1024];

static void signal_flag(int *flag) {
	pthread_mutex_lock(&lock);
	*flag = 1;
	pthread_cond_broadcast(&wake);
	pthread_mutex_unlock(&lock);
}

void exit_vad_main(void) { signal_flag(&exiting); }
void start_vad(void) { signal_flag(&started); }
void start_stream(void) { signal_flag(&streaming); }
void start_record(void) {}
void cancel_proc(void) { signal_flag(&stopped); }
void stop_vad(void) {
	pthread_mutex_lock(&lock);
	stopped = released = 1;
	pthread_cond_broadcast(&wake);
	pthread_mutex_unlock(&lock);
}

static void read_ini(const char *path) {
	char line[1024];
	FILE *f = fopen(path, "r");
	wav[0] = 0;
	if (!f) return;
	while (fgets(line, sizeof line, f))
		if (strncmp(line, "wav=", 4) == 0) {
			line[strcspn(line, "\r\n")] = 0;
			snprintf(wav, sizeof wav, "%s", line + 4);
		}
	fclose(f);
}

/* Streams the samples of the wav file's data chunk; returns when done or stopped. */
static void stream_wav(cb_detect dv, cb_stream sv) {
	FILE *f = fopen(wav, "rb");
	char id[4];
	unsigned int size;
	unsigned char chunk[3200];
	if (!f) return;
	fseek(f, 12, SEEK_SET);
	while (fread(id, 1, 4, f) == 4 && fread(&size, 4, 1, f) == 1 && memcmp(id, "data", 4) != 0) fseek(f, size, SEEK_CUR);
	dv(1.0f);
	size_t n;
	while (!stopped && !exiting && (n = fread(chunk, 1, sizeof chunk, f)) > 0) {
		sv(chunk, (long)n);
		usleep(20000);
	}
	fclose(f);
}

int vad_main(const char *path, cb_detect dv, cb0 rv, cb_stream sv, cb0 ac, cb0 rd) {
	read_ini(path);
	pthread_mutex_lock(&lock);
	exiting = 0;
	while (!exiting) {
		if (released) {
			released = 0;
			pthread_mutex_unlock(&lock);
			rd();
			pthread_mutex_lock(&lock);
		} else if (started) {
			started = streaming = stopped = 0;
			pthread_mutex_unlock(&lock);
			ac();
			ac();
			pthread_mutex_lock(&lock);
			while (!streaming && !stopped && !exiting) pthread_cond_wait(&wake, &lock);
			if (streaming && !stopped && !exiting) {
				pthread_mutex_unlock(&lock);
				stream_wav(dv, sv);
				if (!stopped && !exiting) rv();
				pthread_mutex_lock(&lock);
			}
		} else {
			pthread_cond_wait(&wake, &lock);
		}
	}
	pthread_mutex_unlock(&lock);
	return 0;
}
