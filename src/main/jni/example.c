/* The app's own native sound library, loaded by MainActivity as "example".
 * main() loads the recording that ExtAudioRecorder writes (16-bit PCM WAV); render() turns it
 * into one of the 24 voices; playSound() keeps what the speaker would play (the rendered sound
 * and its effect); saveSound() writes an effect as a 16-bit PCM WAV. */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) Java_com_zenbeza_voicechanger_MainActivity_##name
#define PI 3.14159265358979

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static float *rec;            /* the loaded recording, mono, -1..1 */
static int rec_n;
static int rate = 44100;
static float *play_buf;       /* the sound that is playing */
static int play_n;
static int play_effect = -1;

static unsigned le(const unsigned char *p, int bytes) {
    unsigned v = 0;
    while (bytes--) v = v << 8 | p[bytes];
    return v;
}

static void put_le(unsigned char *p, unsigned v, int bytes) {
    for (int i = 0; i < bytes; i++) p[i] = (unsigned char) (v >> (8 * i));
}

static int load_wav(const char *path) {
    FILE *f = fopen(path, "rb");
    unsigned char h[16];
    int channels = 1;
    if (!f) return 0;
    if (fread(h, 1, 12, f) != 12 || memcmp(h, "RIFF", 4) || memcmp(h + 8, "WAVE", 4)) {
        fclose(f);
        return 0;
    }
    while (fread(h, 1, 8, f) == 8) {
        unsigned size = le(h + 4, 4);
        if (!memcmp(h, "fmt ", 4) && size >= 16 && fread(h, 1, 16, f) == 16) {
            channels = le(h + 2, 2);
            rate = le(h + 4, 4);
            fseek(f, size - 16 + (size & 1), SEEK_CUR);
        } else if (!memcmp(h, "data", 4)) {
            int frame = 2 * channels, n;
            unsigned char *raw = malloc(size + 1);
            n = fread(raw, 1, size, f) / frame;
            free(rec);
            rec = malloc(sizeof(float) * (n + 1));
            for (int i = 0; i < n; i++) rec[i] = (short) le(raw + i * frame, 2) / 32768.0f;
            rec_n = n;
            free(raw);
            fclose(f);
            return 1;
        } else {
            fseek(f, size + (size & 1), SEEK_CUR);
        }
    }
    fclose(f);
    return 0;
}

static int write_wav(const char *path, const float *y, int n) {
    FILE *f = fopen(path, "wb");
    unsigned char *b = malloc(44 + 2 * (size_t) n);
    if (!f) {
        free(b);
        return 0;
    }
    memcpy(b, "RIFF", 4);
    put_le(b + 4, 36 + 2 * n, 4);
    memcpy(b + 8, "WAVEfmt ", 8);
    put_le(b + 16, 16, 4);
    put_le(b + 20, 1, 2);             /* PCM */
    put_le(b + 22, 1, 2);             /* mono */
    put_le(b + 24, rate, 4);
    put_le(b + 28, rate * 2, 4);
    put_le(b + 32, 2, 2);
    put_le(b + 34, 16, 2);
    memcpy(b + 36, "data", 4);
    put_le(b + 40, 2 * n, 4);
    for (int i = 0; i < n; i++) {
        float v = y[i] > 1 ? 1 : y[i] < -1 ? -1 : y[i];
        put_le(b + 44 + 2 * i, (unsigned) (short) lrintf(v * 32767), 2);
    }
    fwrite(b, 1, 44 + 2 * (size_t) n, f);
    free(b);
    fclose(f);
    return 1;
}

/* Linear interpolation at position p, silence outside the sound. */
static float at(const float *x, int n, double p) {
    int i = (int) floor(p);
    float t = (float) (p - i);
    float a = i >= 0 && i < n ? x[i] : 0, b = i + 1 >= 0 && i + 1 < n ? x[i + 1] : 0;
    return a + (b - a) * t;
}

static float *copy(const float *x, int n) {
    float *y = calloc(n + 1, sizeof *y);
    if (n > 0) memcpy(y, x, n * sizeof *y);
    return y;
}

/* Plays x faster (speed > 1: higher and shorter) or slower: length n / speed. */
static float *resample(const float *x, int n, double speed, int *m) {
    float *y;
    *m = (int) (n / speed);
    y = calloc(*m + 1, sizeof *y);
    for (int i = 0; i < *m; i++) y[i] = at(x, n, i * speed);
    return y;
}

/* Higher or lower by ratio r at the same length: Hann grains read r times faster, overlapped by half. */
static float *pitch(const float *x, int n, double r) {
    int g = rate / 25, h = g / 2;
    float *y = calloc(n + 1, sizeof *y);
    for (int s = -h; s < n; s += h)
        for (int j = 0; j < g; j++)
            if (s + j >= 0 && s + j < n)
                y[s + j] += (0.5f - 0.5f * cosf(2 * PI * j / g)) * at(x, n, s + j * r);
    return y;
}

/* type 0: low-pass, 1: high-pass; a second-order filter at f0 Hz. */
static void filter(float *x, int n, int type, double f0) {
    double w = 2 * PI * f0 / rate, a = sin(w) / (2 * 0.7071), c = cos(w);
    double b0 = type ? (1 + c) / 2 : (1 - c) / 2, b1 = type ? -(1 + c) : 1 - c;
    double x1 = 0, x2 = 0, y1 = 0, y2 = 0;
    for (int i = 0; i < n; i++) {
        double y = (b0 * x[i] + b1 * x1 + b0 * x2 + 2 * c * y1 - (1 - a) * y2) / (1 + a);
        x2 = x1, x1 = x[i], y2 = y1, y1 = y;
        x[i] = (float) y;
    }
}

/* Repeating echo after ms milliseconds, each repeat g times the one before. */
static void echo(float *x, int n, double ms, float g) {
    int d = (int) (ms * rate / 1000);
    for (int i = d; i < n; i++) x[i] += g * x[i - d];
    for (int i = 0; i < n; i++) x[i] *= 1 - g;
}

/* dry sound plus a copy delayed by base +- depth ms, swinging lfo times a second. */
static float *swing(const float *x, int n, double base, double depth, double lfo, float dry, float wet) {
    float *y = calloc(n + 1, sizeof *y);
    for (int i = 0; i < n; i++)
        y[i] = dry * x[i] + wet * at(x, n, i - (base + depth * sin(2 * PI * lfo * i / rate)) * rate / 1000);
    return y;
}

/* Multiplies by a sine of f Hz: depth 1 is ring modulation, less is tremolo. */
static void modulate(float *x, int n, double f, float depth) {
    for (int i = 0; i < n; i++) x[i] *= 1 - depth + depth * (float) sin(2 * PI * f * i / rate);
}

static float *render(int effect, int *m) {
    const float *x = rec;
    int n = rec_n;
    float *y, *t;
    *m = n;
    switch (effect) {
    case 1: /* Drunk: half speed, the speed wobbling */
        *m = 2 * n;
        y = calloc(*m + 1, sizeof *y);
        for (int i = 0; i < *m; i++) y[i] = at(x, n, i * 0.5 + 0.02 * rate * sin(PI * i / rate));
        return y;
    case 2: /* Squirrel */
        return resample(x, n, 5.0 / 3, m);
    case 3: /* Backwards */
        y = calloc(n + 1, sizeof *y);
        for (int i = 0; i < n; i++) y[i] = x[n - 1 - i];
        return y;
    case 4: /* Cave */
        y = copy(x, n);
        echo(y, n, 250, 0.5f);
        return y;
    case 5: /* Helium */
        return pitch(x, n, 1.9);
    case 6: /* Hexafluoride */
        return pitch(x, n, 0.6);
    case 7: /* Robot: a little slower, metallic and buzzing */
        y = resample(x, n, 0.9, m);
        echo(y, *m, 8, 0.6f);
        modulate(y, *m, 60, 1);
        return y;
    case 8: { /* Low battery: each eighth a tenth slower than the one before */
        int seg = n / 8, k, o = 0, len;
        y = calloc(n * 10 / 3 + 8, sizeof *y);
        for (k = 0; k < 8; k++) {
            len = k == 7 ? n - 7 * seg : seg;
            t = resample(x + k * seg, len, (10 - k) / 10.0, &len);
            memcpy(y + o, t, len * sizeof *y);
            o += len;
            free(t);
        }
        *m = o;
        return y;
    }
    case 9: /* Telephone: 400 to 3400 Hz only */
        y = copy(x, n);
        for (int k = 0; k < 2; k++) filter(y, n, 1, 400), filter(y, n, 0, 3400);
        return y;
    case 10: /* Alien: wobbling pitch, half ring-modulated */
        y = swing(x, n, 6, 4, 7, 0, 1);
        t = copy(y, n);
        modulate(t, n, 400, 1);
        for (int i = 0; i < n; i++) y[i] = 0.6f * y[i] + 0.6f * t[i];
        free(t);
        return y;
    case 11: /* Monster: half speed, distorted and dark */
        y = resample(x, n, 0.5, m);
        for (int i = 0; i < *m; i++) y[i] = tanhf(3 * y[i]) * 0.8f;
        filter(y, *m, 0, 1500);
        return y;
    case 12: /* Kid */
        return pitch(x, n, 1.35);
    case 13: /* Bathroom: short dense echoes */
        y = copy(x, n);
        echo(y, n, 23, 0.5f);
        echo(y, n, 31, 0.4f);
        for (int i = 0; i < n; i++) y[i] *= 2.5f;
        return y;
    case 14: { /* Old radio: narrow band, clipped, crackling */
        unsigned seed = 12345;
        y = copy(x, n);
        filter(y, n, 1, 500);
        filter(y, n, 0, 2500);
        for (int i = 0; i < n; i++) {
            seed = seed * 1103515245 + 12345;
            y[i] = (y[i] > 0.3f ? 0.3f : y[i] < -0.3f ? -0.3f : y[i]) * 2.5f + ((seed >> 16) % 1000 - 500) / 20000.0f;
        }
        return y;
    }
    case 15: /* Death: two thirds speed with a dark echo */
        y = resample(x, n, 2.0 / 3, m);
        echo(y, *m, 120, 0.4f);
        return y;
    case 16: /* Smurf */
        return pitch(x, n, 1.6);
    case 17: /* Chorus: two more voices, each a little late and wandering */
        y = swing(x, n, 20, 5, 0.8, 0.5f, 0.35f);
        t = swing(x, n, 25, 6, 1.1, 0, 0.35f);
        for (int i = 0; i < n; i++) y[i] += t[i];
        free(t);
        return y;
    case 18: /* Underwater: muffled and slowly wavering */
        y = swing(x, n, 10, 8, 1.5, 0, 1);
        filter(y, n, 0, 500);
        filter(y, n, 0, 500);
        return y;
    case 19: /* Fast */
        return resample(x, n, 2, m);
    case 20: { /* Wolf: a higher howl echoing over a second length */
        float *p = pitch(x, n, 1.2);
        *m = 2 * n;
        y = calloc(*m + 1, sizeof *y);
        for (int k = 0; k < 5; k++)
            for (int i = 0; i < n && i + k * n / 4 < *m; i++) y[i + k * n / 4] += p[i] * powf(0.5f, k);
        free(p);
        return y;
    }
    case 21: /* Bee: faster, buzzing */
        y = resample(x, n, 1.8, m);
        modulate(y, *m, 40, 0.7f);
        return y;
    case 22: /* Fan: chopped by the blades */
        y = copy(x, n);
        modulate(y, n, 15, 0.8f);
        return y;
    case 23: /* Space: flanged with a long echo */
        y = swing(x, n, 3, 2, 0.3, 0.6f, 0.6f);
        echo(y, n, 350, 0.45f);
        return y;
    default: /* Normal */
        return copy(x, n);
    }
}

static void stop_playing(void) {
    free(play_buf);
    play_buf = NULL;
    play_n = 0;
    play_effect = -1;
}

JNIEXPORT void JNICALL FN(main)(JNIEnv *env, jobject self, jstring recordFile, jlong time) {
    const char *path = (*env)->GetStringUTFChars(env, recordFile, NULL);
    pthread_mutex_lock(&lock);
    stop_playing();
    if (!load_wav(path)) rec_n = 0;
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, recordFile, path);
}

/* A second call for the effect that is playing stops it. */
JNIEXPORT void JNICALL FN(playSound)(JNIEnv *env, jobject self, jint sound) {
    pthread_mutex_lock(&lock);
    if (play_effect == sound) {
        stop_playing();
    } else {
        stop_playing();
        play_buf = render(sound, &play_n);
        play_effect = sound;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(releaseSound)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    stop_playing();
    pthread_mutex_unlock(&lock);
}

/* The low-battery render already steps its frequency down, so the steps need nothing here. */
JNIEXPORT void JNICALL FN(updateFreq)(JNIEnv *env, jobject self, jint freq) {
}

/* sound is 100 + the effect. */
JNIEXPORT void JNICALL FN(saveSound)(JNIEnv *env, jobject self, jint sound, jstring fileName) {
    const char *path = (*env)->GetStringUTFChars(env, fileName, NULL);
    int m;
    pthread_mutex_lock(&lock);
    float *y = render(sound - 100, &m);
    write_wav(path, y, m);
    free(y);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, fileName, path);
}

JNIEXPORT void JNICALL FN(updateFreqSave)(JNIEnv *env, jobject self, jint freq) {
}

JNIEXPORT void JNICALL FN(releaseSave)(JNIEnv *env, jobject self) {
}

JNIEXPORT void JNICALL FN(release)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    stop_playing();
    free(rec);
    rec = NULL;
    rec_n = 0;
    pthread_mutex_unlock(&lock);
}
