/*
 * Plain stand-in for the native emulator core (libgba): the JNI methods of Console and Link,
 * written so that the Java front end runs. It is no GBA emulator. A console counts frames and
 * keeps its keys, addon values, cheat codes and 32 KiB of SRAM; its "game" writes a counter into
 * SRAM and saves the battery when Start goes down, and its picture is drawn from the ROM title,
 * frame count, keys, addon values, SRAM counter and cheats that are on.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define SRAM_SIZE 32768
#define BIOS_SIZE 16384
#define MAX_CHEATS 256
#define STATE_VERSION 1
/* magic "GBAS", version, BIOS flag, ROM key (40), frame, keys, SRAM */
#define STATE_SIZE (57 + SRAM_SIZE)

typedef struct Rom {
    struct Rom *next;
    uint8_t *data;
    int len;
    char key[41];
} Rom;

typedef struct Option {
    struct Option *next;
    char *key, *value;
} Option;

struct LinkData;

typedef struct Core {
    struct Core *next;
    struct LinkData *link;
    Rom *rom;
    jobject console, screen;
    char *batteryPath;
    Option *options;
    uint8_t sram[SRAM_SIZE];
    uint32_t frame, phase;
    int keys, lastKeys;
    int sound, rumble, rumbleDue;
    int gyro, tiltX, tiltY, solar;
    int cheatCount;
    uint8_t cheatOn[MAX_CHEATS];
} Core;

typedef struct LinkData {
    Rom *roms;
    Core *cores;
    uint8_t bios[BIOS_SIZE];
    int hasBios;
} LinkData;

/* Buffers made by allocateBuffer, freed by deallocateBuffer or when loadRom takes them over. */
typedef struct Block {
    struct Block *next;
    void *data;
} Block;

static Block *blocks;
static jfieldID consoleField;
static jmethodID onGameSaved;
static jobject saveListener;

#define LINK(type, name) JNIEXPORT type JNICALL Java_com_zalvevik_gba_Link_##name
#define CONSOLE(type, name) JNIEXPORT type JNICALL Java_com_zalvevik_gba_Console_##name

static void put32(uint8_t *p, uint32_t v) {
    for (int i = 0; i < 4; i++) p[i] = (uint8_t) (v >> (8 * i));
}

static uint32_t get32(const uint8_t *p) {
    return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t) p[3] << 24;
}

#define ROL(v, n) ((v) << (n) | (v) >> (32 - (n)))

static void sha1(const uint8_t *msg, size_t len, char out[41]) {
    uint32_t h[5] = {0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476, 0xC3D2E1F0};
    size_t total = ((len + 8) / 64 + 1) * 64;
    for (size_t off = 0; off < total; off += 64) {
        uint8_t block[64];
        uint32_t w[80];
        for (int i = 0; i < 64; i++) {
            size_t p = off + i;
            block[i] = p < len ? msg[p] : p == len ? 0x80 : 0;
        }
        if (off + 64 == total) {
            for (int i = 0; i < 8; i++) block[63 - i] = (uint8_t) ((uint64_t) len * 8 >> (8 * i));
        }
        for (int i = 0; i < 16; i++) {
            w[i] = (uint32_t) block[4 * i] << 24 | block[4 * i + 1] << 16 | block[4 * i + 2] << 8 | block[4 * i + 3];
        }
        for (int i = 16; i < 80; i++) w[i] = ROL(w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16], 1);
        uint32_t a = h[0], b = h[1], c = h[2], d = h[3], e = h[4];
        for (int i = 0; i < 80; i++) {
            uint32_t f, k;
            if (i < 20) { f = (b & c) | (~b & d); k = 0x5A827999; }
            else if (i < 40) { f = b ^ c ^ d; k = 0x6ED9EBA1; }
            else if (i < 60) { f = (b & c) | (b & d) | (c & d); k = 0x8F1BBCDC; }
            else { f = b ^ c ^ d; k = 0xCA62C1D6; }
            uint32_t t = ROL(a, 5) + f + e + k + w[i];
            e = d; d = c; c = ROL(b, 30); b = a; a = t;
        }
        h[0] += a; h[1] += b; h[2] += c; h[3] += d; h[4] += e;
    }
    for (int i = 0; i < 5; i++) sprintf(out + 8 * i, "%08x", h[i]);
}

/* Whole file into a new buffer, or NULL when it cannot be read. */
static uint8_t *readFile(const char *path, long *size) {
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    uint8_t *data = NULL;
    if (fseek(f, 0, SEEK_END) == 0 && (*size = ftell(f)) >= 0 && fseek(f, 0, SEEK_SET) == 0) {
        data = malloc(*size + 1);
        if (data && fread(data, 1, *size, f) != (size_t) *size) {
            free(data);
            data = NULL;
        }
    }
    fclose(f);
    return data;
}

static int writeFile(const char *path, const void *data, size_t size) {
    FILE *f = fopen(path, "wb");
    if (!f) return 0;
    int ok = fwrite(data, 1, size, f) == size;
    return fclose(f) == 0 && ok;
}

/*
 * IPS: "PATCH", records of a 3-byte offset and 2-byte size followed by the bytes (size 0: a
 * 2-byte count and one byte repeated), "EOF", then an optional 3-byte length to truncate to.
 * The patch is checked whole before the ROM is touched. Returns the new length or -3.
 */
static int applyIps(uint8_t *rom, int len, long capacity, const uint8_t *ips, long n) {
    if (n < 8 || memcmp(ips, "PATCH", 5) != 0) return -3;
    int size = len;
    for (int write = 0; write < 2; write++) {
        long p = 5;
        size = len;
        for (;;) {
            if (p + 3 > n) return -3;
            long offset = ips[p] << 16 | ips[p + 1] << 8 | ips[p + 2];
            p += 3;
            if (offset == 0x454F46) break;
            if (p + 2 > n) return -3;
            long count = ips[p] << 8 | ips[p + 1];
            p += 2;
            int rle = count == 0;
            if (rle) {
                if (p + 3 > n) return -3;
                count = ips[p] << 8 | ips[p + 1];
                p += 2;
            } else if (p + count > n) {
                return -3;
            }
            if (offset + count > capacity) return -3;
            if (write) {
                if (rle) memset(rom + offset, ips[p], count);
                else memcpy(rom + offset, ips + p, count);
            }
            p += rle ? 1 : count;
            if (offset + count > size) size = (int) (offset + count);
        }
        if (p + 3 <= n) {
            size = ips[p] << 16 | ips[p + 1] << 8 | ips[p + 2];
            if (size > capacity) return -3;
        }
    }
    return size;
}

static LinkData *linkOf(JNIEnv *env, jobject link) {
    jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, link), "nativeLink", "J");
    return (LinkData *) (intptr_t) (*env)->GetLongField(env, link, field);
}

/* NULL once the console was removed or its Link released. */
static Core *coreOf(JNIEnv *env, jobject console) {
    return console ? (Core *) (intptr_t) (*env)->GetLongField(env, console, consoleField) : NULL;
}

static Rom *findRom(LinkData *link, const char *key) {
    for (Rom *r = link->roms; r; r = r->next) {
        if (strcmp(r->key, key) == 0) return r;
    }
    return NULL;
}

static int releaseBlock(void *data) {
    for (Block **b = &blocks; *b; b = &(*b)->next) {
        if ((*b)->data == data) {
            Block *found = *b;
            *b = found->next;
            free(found->data);
            free(found);
            return 1;
        }
    }
    return 0;
}

static void freeCore(JNIEnv *env, Core *core) {
    for (Core **c = &core->link->cores; *c; c = &(*c)->next) {
        if (*c == core) {
            *c = core->next;
            break;
        }
    }
    (*env)->SetLongField(env, core->console, consoleField, 0);
    (*env)->DeleteGlobalRef(env, core->console);
    if (core->screen) (*env)->DeleteGlobalRef(env, core->screen);
    while (core->options) {
        Option *o = core->options;
        core->options = o->next;
        free(o->key);
        free(o->value);
        free(o);
    }
    free(core->batteryPath);
    free(core);
}

static void freeRom(LinkData *link, Rom *rom) {
    for (Rom **r = &link->roms; *r; r = &(*r)->next) {
        if (*r == rom) {
            *r = rom->next;
            break;
        }
    }
    free(rom->data);
    free(rom);
}

static int saveBattery(Core *c) {
    return c->batteryPath && writeFile(c->batteryPath, c->sram, SRAM_SIZE);
}

static void fillRect(uint16_t *px, int x, int y, int w, int h, uint16_t color) {
    for (int j = y < 0 ? 0 : y; j < y + h && j < 160; j++) {
        for (int i = x < 0 ? 0 : x; i < x + w && i < 240; i++) px[j * 240 + i] = color;
    }
}

static void draw(Core *c, uint16_t *px) {
    uint32_t hash = 2166136261u;
    for (int i = 0xA0; i < 0xAC; i++) hash = (hash ^ c->rom->data[i]) * 16777619u;
    fillRect(px, 0, 0, 240, 160, (uint16_t) (hash & 0x7BEF));
    /* the frame count sweeps a line across the screen */
    fillRect(px, c->frame % 240, 0, 1, 160, 0xFFFF);
    /* the bits of the SRAM counter, then one square per cheat code that is on */
    uint32_t counter = get32(c->sram);
    for (int i = 0; i < 16; i++) fillRect(px, 4 + i * 6, 4, 4, 4, counter >> i & 1 ? 0xFFE0 : 0x0000);
    int on = 0;
    for (int i = 0; i < c->cheatCount; i++) on += c->cheatOn[i];
    for (int i = 0; i < on && i < 20; i++) fillRect(px, 232 - i * 6, 4, 4, 4, 0xF800);
    /* addon values: gyro and solar as bars from the middle and the left, tilt as a dot */
    int gyro = c->gyro * 116 / 2048;
    fillRect(px, gyro < 0 ? 120 + gyro : 120, 14, gyro < 0 ? -gyro : gyro, 4, 0x07E0);
    fillRect(px, 4, 22, c->solar * 232 / 256, 4, 0xFFE0);
    fillRect(px, 117 + c->tiltX * 100 / 150, 77 + c->tiltY * 50 / 150, 6, 6, 0x001F);
    /* one box per key, white while pressed */
    for (int i = 0; i < 10; i++) fillRect(px, 4 + i * 23, 142, 20, 12, c->keys >> i & 1 ? 0xFFFF : 0x2104);
}

static void step(JNIEnv *env, Core *c) {
    int down = c->keys & ~c->lastKeys;
    c->lastKeys = c->keys;
    c->frame++;
    if ((down & 1) && c->rumble) c->rumbleDue = 1;
    if (down & 8) {
        put32(c->sram, get32(c->sram) + 1);
        jboolean saved = (jboolean) saveBattery(c);
        if (saveListener) (*env)->CallVoidMethod(env, saveListener, onGameSaved, saved);
    }
}

static void throwIo(JNIEnv *env, const char *message) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), message);
}

LINK(jlong, nativeCreate)(JNIEnv *env, jclass cls) {
    return (jlong) (intptr_t) calloc(1, sizeof(LinkData));
}

LINK(void, loadBios)(JNIEnv *env, jobject thiz, jbyteArray bios) {
    LinkData *link = linkOf(env, thiz);
    link->hasBios = bios != NULL;
    if (bios) {
        jsize n = (*env)->GetArrayLength(env, bios);
        memset(link->bios, 0, BIOS_SIZE);
        (*env)->GetByteArrayRegion(env, bios, 0, n < BIOS_SIZE ? n : BIOS_SIZE, (jbyte *) link->bios);
    }
}

LINK(jstring, loadRom)(JNIEnv *env, jobject thiz, jobject buffer, jint len) {
    LinkData *link = linkOf(env, thiz);
    uint8_t *data = (*env)->GetDirectBufferAddress(env, buffer);
    if (!data || len < 0xC0 || len > (*env)->GetDirectBufferCapacity(env, buffer) || data[0xB2] != 0x96) {
        releaseBlock(data);
        throwIo(env, "not a GBA ROM");
        return NULL;
    }
    char key[41];
    sha1(data, len, key);
    if (!findRom(link, key)) {
        Rom *rom = calloc(1, sizeof(Rom));
        rom->data = malloc(len);
        memcpy(rom->data, data, len);
        rom->len = len;
        strcpy(rom->key, key);
        rom->next = link->roms;
        link->roms = rom;
    }
    releaseBlock(data);
    return (*env)->NewStringUTF(env, key);
}

LINK(jobject, createConsole)(JNIEnv *env, jobject thiz, jint mode, jstring romKey) {
    LinkData *link = linkOf(env, thiz);
    if (!romKey) return NULL;
    const char *key = (*env)->GetStringUTFChars(env, romKey, NULL);
    Rom *rom = findRom(link, key);
    (*env)->ReleaseStringUTFChars(env, romKey, key);
    if (!rom) return NULL;
    jclass cls = (*env)->FindClass(env, "com/zalvevik/gba/Console");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(JLcom/zalvevik/gba/Link;)V");
    Core *core = calloc(1, sizeof(Core));
    core->link = link;
    core->rom = rom;
    jobject console = (*env)->NewObject(env, cls, init, (jlong) (intptr_t) core, thiz);
    if (!console) {
        free(core);
        return NULL;
    }
    core->console = (*env)->NewGlobalRef(env, console);
    Core **last = &link->cores;
    while (*last) last = &(*last)->next;
    *last = core;
    return console;
}

LINK(void, nativeRemoveConsole)(JNIEnv *env, jobject thiz, jobject console) {
    Core *core = coreOf(env, console);
    if (core) freeCore(env, core);
}

LINK(void, unloadRom)(JNIEnv *env, jobject thiz, jstring romKey) {
    LinkData *link = linkOf(env, thiz);
    const char *key = (*env)->GetStringUTFChars(env, romKey, NULL);
    Rom *rom = findRom(link, key);
    (*env)->ReleaseStringUTFChars(env, romKey, key);
    for (Core *c = link->cores; rom && c; c = c->next) {
        if (c->rom == rom) return;
    }
    if (rom) freeRom(link, rom);
}

LINK(void, nativeRelease)(JNIEnv *env, jobject thiz) {
    LinkData *link = linkOf(env, thiz);
    while (link->cores) freeCore(env, link->cores);
    while (link->roms) freeRom(link, link->roms);
    link->hasBios = 0;
}

LINK(jobject, allocateBuffer)(JNIEnv *env, jclass cls, jint capacity) {
    Block *block = malloc(sizeof(Block));
    block->data = calloc(1, capacity);
    block->next = blocks;
    blocks = block;
    return (*env)->NewDirectByteBuffer(env, block->data, capacity);
}

LINK(void, deallocateBuffer)(JNIEnv *env, jclass cls, jobject buffer) {
    releaseBlock((*env)->GetDirectBufferAddress(env, buffer));
}

LINK(jint, patch)(JNIEnv *env, jclass cls, jobject buffer, jint len, jbyteArray ips) {
    jsize n = (*env)->GetArrayLength(env, ips);
    jbyte *patch = (*env)->GetByteArrayElements(env, ips, NULL);
    int result = applyIps((*env)->GetDirectBufferAddress(env, buffer), len,
            (*env)->GetDirectBufferCapacity(env, buffer), (uint8_t *) patch, n);
    (*env)->ReleaseByteArrayElements(env, ips, patch, JNI_ABORT);
    return result;
}

CONSOLE(void, nativeInitIds)(JNIEnv *env, jclass cls) {
    consoleField = (*env)->GetFieldID(env, cls, "nativeConsole", "J");
    jclass listener = (*env)->FindClass(env, "com/zalvevik/gba/Console$GameSaveListener");
    onGameSaved = (*env)->GetMethodID(env, listener, "onGameSaved", "(Z)V");
}

CONSOLE(void, setGameSaveListener)(JNIEnv *env, jclass cls, jobject listener) {
    if (saveListener) (*env)->DeleteGlobalRef(env, saveListener);
    saveListener = listener ? (*env)->NewGlobalRef(env, listener) : NULL;
}

CONSOLE(jint, patchRom)(JNIEnv *env, jclass cls, jstring outPath, jstring romPath) {
    const char *out = (*env)->GetStringUTFChars(env, outPath, NULL);
    const char *path = (*env)->GetStringUTFChars(env, romPath, NULL);
    const char *dot = strrchr(path, '.');
    size_t base = dot ? (size_t) (dot - path) : strlen(path);
    char *ipsPath = malloc(base + 5);
    memcpy(ipsPath, path, base);
    strcpy(ipsPath + base, ".ips");
    long romLen, ipsLen, capacity = 0x2000000;
    uint8_t *ips = readFile(ipsPath, &ipsLen), *rom = NULL, *patched = NULL;
    int result = -1;
    if (ips) {
        result = -2;
        rom = readFile(path, &romLen);
        if (rom && romLen <= capacity && (patched = calloc(1, capacity))) {
            memcpy(patched, rom, romLen);
            result = applyIps(patched, (int) romLen, capacity, ips, ipsLen);
            if (result >= 0) result = writeFile(out, patched, result) ? 0 : -2;
        }
    }
    free(ips);
    free(rom);
    free(patched);
    free(ipsPath);
    (*env)->ReleaseStringUTFChars(env, outPath, out);
    (*env)->ReleaseStringUTFChars(env, romPath, path);
    return result;
}

static int cheatShape(const char *code, const char *type) {
    size_t n = strlen(code);
    if (n < 10 || code[8] != ' ') return 0;
    for (size_t i = 0; i < n; i++) {
        char ch = code[i];
        if (i != 8 && !((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'F') || (ch >= 'a' && ch <= 'f'))) return 0;
    }
    n -= 9;
    if (strcmp(type, "raw") == 0) return n == 2 || n == 4 || n == 8;
    if (strcmp(type, "gs1") == 0 || strcmp(type, "gs3") == 0) return n == 8;
    return strcmp(type, "cb") == 0 && n == 4;
}

/* Bit 0 of the result: the code does not fit this ROM (here: not the shape of its type). */
CONSOLE(jint, addCheat)(JNIEnv *env, jobject thiz, jstring code, jstring type, jboolean enabled) {
    Core *c = coreOf(env, thiz);
    if (!c || c->cheatCount == MAX_CHEATS) return 1;
    const char *codeChars = (*env)->GetStringUTFChars(env, code, NULL);
    const char *typeChars = (*env)->GetStringUTFChars(env, type, NULL);
    int fits = cheatShape(codeChars, typeChars);
    (*env)->ReleaseStringUTFChars(env, code, codeChars);
    (*env)->ReleaseStringUTFChars(env, type, typeChars);
    c->cheatOn[c->cheatCount++] = enabled;
    return fits ? 0 : 1;
}

CONSOLE(void, clearCheats)(JNIEnv *env, jobject thiz) {
    Core *c = coreOf(env, thiz);
    if (c) c->cheatCount = 0;
}

CONSOLE(void, enableCheat)(JNIEnv *env, jobject thiz, jint index, jboolean enable) {
    Core *c = coreOf(env, thiz);
    if (c && index >= 0 && index < c->cheatCount) c->cheatOn[index] = enable;
}

CONSOLE(void, enableRumble)(JNIEnv *env, jobject thiz, jboolean enable) {
    Core *c = coreOf(env, thiz);
    if (c) c->rumble = enable;
}

CONSOLE(void, enableSound)(JNIEnv *env, jobject thiz, jboolean enable) {
    Core *c = coreOf(env, thiz);
    if (c) c->sound = enable;
}

/* A square-wave tone, interleaved stereo, at most one 60th of a second at 44100 Hz. */
CONSOLE(jint, getAudioSamples)(JNIEnv *env, jobject thiz, jshortArray samples, jint max) {
    Core *c = coreOf(env, thiz);
    if (!c || !c->sound) return 0;
    jsize n = (*env)->GetArrayLength(env, samples);
    if (n > max) n = max;
    if (n > 1470) n = 1470;
    n &= ~1;
    jshort tone[1470];
    for (int i = 0; i < n; i += 2) tone[i] = tone[i + 1] = (c->phase++ / 50) & 1 ? 2000 : -2000;
    (*env)->SetShortArrayRegion(env, samples, 0, n, tone);
    return n;
}

CONSOLE(jbyteArray, getRomCode)(JNIEnv *env, jobject thiz) {
    Core *c = coreOf(env, thiz);
    if (!c) return NULL;
    jbyteArray code = (*env)->NewByteArray(env, 4);
    (*env)->SetByteArrayRegion(env, code, 0, 4, (jbyte *) c->rom->data + 0xAC);
    return code;
}

CONSOLE(jstring, getRomHash)(JNIEnv *env, jobject thiz) {
    Core *c = coreOf(env, thiz);
    return c ? (*env)->NewStringUTF(env, c->rom->key) : NULL;
}

/* After A went down with rumble on: a 32-entry off/on pattern with one short pulse. */
CONSOLE(jboolean, getRumblePattern)(JNIEnv *env, jobject thiz, jlongArray pattern) {
    Core *c = coreOf(env, thiz);
    if (!c || !c->rumbleDue) return JNI_FALSE;
    c->rumbleDue = 0;
    jlong values[32] = {0, 80};
    jsize n = (*env)->GetArrayLength(env, pattern);
    (*env)->SetLongArrayRegion(env, pattern, 0, n < 32 ? n : 32, values);
    return JNI_TRUE;
}

/* A missing or short file leaves the rest of the SRAM blank. */
CONSOLE(void, loadBattery)(JNIEnv *env, jobject thiz, jstring fileName) {
    Core *c = coreOf(env, thiz);
    if (!c) return;
    const char *path = (*env)->GetStringUTFChars(env, fileName, NULL);
    free(c->batteryPath);
    c->batteryPath = strdup(path);
    (*env)->ReleaseStringUTFChars(env, fileName, path);
    memset(c->sram, 0, SRAM_SIZE);
    FILE *f = fopen(c->batteryPath, "rb");
    if (f) {
        fread(c->sram, 1, SRAM_SIZE, f);
        fclose(f);
    }
}

CONSOLE(void, saveBattery)(JNIEnv *env, jobject thiz) {
    Core *c = coreOf(env, thiz);
    if (c) saveBattery(c);
}

static void writeState(Core *c, uint8_t *s) {
    memcpy(s, "GBAS", 4);
    put32(s + 4, STATE_VERSION);
    s[8] = (uint8_t) c->link->hasBios;
    memcpy(s + 9, c->rom->key, 40);
    put32(s + 49, c->frame);
    put32(s + 53, (uint32_t) c->keys);
    memcpy(s + 57, c->sram, SRAM_SIZE);
}

/* 0, -1 unreadable, -3 other version, -4 other ROM, -5 made with a BIOS and none is loaded. */
static int readState(Core *c, const uint8_t *s, long n) {
    if (!s || n < 9 || memcmp(s, "GBAS", 4) != 0) return -1;
    if (get32(s + 4) != STATE_VERSION) return -3;
    if (n != STATE_SIZE) return -1;
    if (memcmp(s + 9, c->rom->key, 40) != 0) return -4;
    if (s[8] && !c->link->hasBios) return -5;
    c->frame = get32(s + 49);
    c->keys = c->lastKeys = (int) get32(s + 53);
    memcpy(c->sram, s + 57, SRAM_SIZE);
    return 0;
}

CONSOLE(jint, saveState)(JNIEnv *env, jobject thiz, jstring fileName) {
    Core *c = coreOf(env, thiz);
    if (!c) return -1;
    uint8_t *state = malloc(STATE_SIZE);
    writeState(c, state);
    const char *path = (*env)->GetStringUTFChars(env, fileName, NULL);
    int ok = writeFile(path, state, STATE_SIZE);
    (*env)->ReleaseStringUTFChars(env, fileName, path);
    free(state);
    return ok ? 0 : -1;
}

CONSOLE(jint, loadState)(JNIEnv *env, jobject thiz, jstring fileName) {
    Core *c = coreOf(env, thiz);
    if (!c) return -1;
    const char *path = (*env)->GetStringUTFChars(env, fileName, NULL);
    long n = 0;
    uint8_t *state = readFile(path, &n);
    (*env)->ReleaseStringUTFChars(env, fileName, path);
    int result = readState(c, state, n);
    free(state);
    return result;
}

CONSOLE(jbyteArray, saveStateToMemory)(JNIEnv *env, jobject thiz) {
    Core *c = coreOf(env, thiz);
    if (!c) return NULL;
    uint8_t *state = malloc(STATE_SIZE);
    writeState(c, state);
    jbyteArray array = (*env)->NewByteArray(env, STATE_SIZE);
    (*env)->SetByteArrayRegion(env, array, 0, STATE_SIZE, (jbyte *) state);
    free(state);
    return array;
}

CONSOLE(jint, loadStateFromMemory)(JNIEnv *env, jobject thiz, jbyteArray data) {
    Core *c = coreOf(env, thiz);
    if (!c || !data) return -1;
    jsize n = (*env)->GetArrayLength(env, data);
    jbyte *state = (*env)->GetByteArrayElements(env, data, NULL);
    int result = readState(c, (uint8_t *) state, n);
    (*env)->ReleaseByteArrayElements(env, data, state, JNI_ABORT);
    return result;
}

CONSOLE(void, reset)(JNIEnv *env, jobject thiz, jboolean bootBios) {
    Core *c = coreOf(env, thiz);
    if (c) c->frame = 0;
}

CONSOLE(void, setGyroValue)(JNIEnv *env, jobject thiz, jint value) {
    Core *c = coreOf(env, thiz);
    if (c) c->gyro = value;
}

CONSOLE(void, setKeys)(JNIEnv *env, jobject thiz, jint keys) {
    Core *c = coreOf(env, thiz);
    if (c) c->keys = keys;
}

CONSOLE(void, setOption)(JNIEnv *env, jobject thiz, jstring key, jstring value) {
    Core *c = coreOf(env, thiz);
    if (!c) return;
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    const char *v = (*env)->GetStringUTFChars(env, value, NULL);
    Option *o = c->options;
    while (o && strcmp(o->key, k) != 0) o = o->next;
    if (!o) {
        o = calloc(1, sizeof(Option));
        o->key = strdup(k);
        o->next = c->options;
        c->options = o;
    }
    free(o->value);
    o->value = strdup(v);
    (*env)->ReleaseStringUTFChars(env, key, k);
    (*env)->ReleaseStringUTFChars(env, value, v);
}

CONSOLE(void, setScreenBuffer)(JNIEnv *env, jobject thiz, jobject buffer) {
    Core *c = coreOf(env, thiz);
    if (!c) return;
    if (c->screen) (*env)->DeleteGlobalRef(env, c->screen);
    c->screen = buffer ? (*env)->NewGlobalRef(env, buffer) : NULL;
}

CONSOLE(void, setSolarValue)(JNIEnv *env, jobject thiz, jint value) {
    Core *c = coreOf(env, thiz);
    if (c) c->solar = value;
}

CONSOLE(void, setTiltValue)(JNIEnv *env, jobject thiz, jint x, jint y) {
    Core *c = coreOf(env, thiz);
    if (c) {
        c->tiltX = x;
        c->tiltY = y;
    }
}

static void drawInto(JNIEnv *env, Core *c, jobject buffer) {
    uint16_t *px = (*env)->GetDirectBufferAddress(env, buffer);
    if (px && (*env)->GetDirectBufferCapacity(env, buffer) >= 240 * 160 * 2) draw(c, px);
}

/*
 * Every console of the Link runs one frame, this one with these keys; each console with a
 * screen buffer is drawn into it, and this one into pixels too.
 */
CONSOLE(void, runFrame)(JNIEnv *env, jobject thiz, jobject pixels, jint keys) {
    Core *c = coreOf(env, thiz);
    if (!c) return;
    c->keys = keys;
    for (Core *o = c->link->cores; o; o = o->next) {
        step(env, o);
        if ((*env)->ExceptionCheck(env)) return;
        if (o->screen) drawInto(env, o, o->screen);
    }
    if (pixels) drawInto(env, c, pixels);
}
