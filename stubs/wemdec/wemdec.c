/*
 * Stand-in for the native library wemdec (see README). The real library decodes a Wwise stream
 * into Ogg, which needs Wwise's own codebooks; this one does not convert anything. It finds the
 * stream fileId in the Wwise AKPK pack and moves its bytes, as they are, to ogg, through a working
 * file in the folder cacheDir.
 *
 * AKPK: the tag "AKPK", then little-endian 32-bit words: the size of the header that follows, the
 * version, the byte sizes of the language map, the sound bank table and the stream table; then
 * those three parts. A table is a count followed by entries of five words: id, block size, file
 * size, start block, language id. An entry's data starts at start block times block size.
 *
 * make returns 0, or -1 when the pack can't be read, -2 when it isn't an AKPK, -3 when fileId is
 * not in it, -4 when writing fails.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>

static uint32_t word(const unsigned char *p)
{
    return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t) p[3] << 24;
}

/* Copies size bytes; 0 when all were read and written. */
static int copy(FILE *in, FILE *out, uint64_t size)
{
    char buffer[65536];
    while (size > 0) {
        size_t n = size < sizeof buffer ? (size_t) size : sizeof buffer;
        if (fread(buffer, 1, n, in) != n || fwrite(buffer, 1, n, out) != n) return -1;
        size -= n;
    }
    return 0;
}

static int extract(const char *pck, uint32_t id, const char *target, const char *dir)
{
    unsigned char head[24], entry[20];
    FILE *in = fopen(pck, "rb");
    if (!in) return -1;
    if (fread(head, 1, sizeof head, in) != sizeof head) { fclose(in); return -1; }
    if (memcmp(head, "AKPK", 4) != 0) { fclose(in); return -2; }
    uint32_t count;
    if (fseek(in, 24L + word(head + 12) + word(head + 16), SEEK_SET) != 0
            || fread(entry, 1, 4, in) != 4) { fclose(in); return -1; }
    for (count = word(entry); count > 0; count--) {
        if (fread(entry, 1, sizeof entry, in) != sizeof entry) { fclose(in); return -1; }
        if (word(entry) == id) break;
    }
    if (count == 0) { fclose(in); return -3; }
    if (fseek(in, (long) ((uint64_t) word(entry + 12) * word(entry + 4)), SEEK_SET) != 0) {
        fclose(in);
        return -1;
    }

    char work[4096];
    snprintf(work, sizeof work, "%s/launcher-music.ogg.part", dir);
    FILE *out = fopen(work, "wb");
    int result = out && copy(in, out, word(entry + 8)) == 0 ? 0 : -4;
    if (out && fclose(out) != 0) result = -4;
    fclose(in);
    /* A move across file systems is a copy. */
    if (result == 0 && rename(work, target) != 0) {
        in = fopen(work, "rb");
        out = fopen(target, "wb");
        if (!in || !out || copy(in, out, word(entry + 8)) != 0) result = -4;
        if (in) fclose(in);
        if (out && fclose(out) != 0) result = -4;
        if (result != 0) remove(target);
    }
    remove(work);
    return result;
}

JNIEXPORT jint JNICALL Java_com_dranetec_borderlands2vr_MusicMaker_make(
        JNIEnv *env, jclass type, jstring pck, jlong fileId, jstring ogg, jstring cacheDir)
{
    const char *pack = (*env)->GetStringUTFChars(env, pck, NULL);
    const char *target = (*env)->GetStringUTFChars(env, ogg, NULL);
    const char *dir = (*env)->GetStringUTFChars(env, cacheDir, NULL);
    int result = extract(pack, (uint32_t) fileId, target, dir);
    (*env)->ReleaseStringUTFChars(env, pck, pack);
    (*env)->ReleaseStringUTFChars(env, ogg, target);
    (*env)->ReleaseStringUTFChars(env, cacheDir, dir);
    return result;
}
