/*
 * Stand-in for leaflib, the native credential library that WlTransaction loads: the phone's side
 * of the reader exchange, carried in BLE notifications (central) and inside NFC APDUs (slave).
 *
 *   phone HELLO(duid) -> reader CHALLENGE(16 bytes) -> phone PROOF(HMAC-SHA256(kmd, challenge||duid))
 *   -> reader AUTH_OK (state 1) or FAIL -> phone CREDENTIAL(cp) -> reader DONE (state 3) or FAIL
 *
 * A message is one type byte and its payload. On NFC the reader's messages come as APDUs
 * 80 10 00 00 Lc <message>, after SELECT AID F222222222; each answer ends with 90 00. A bad, short
 * or out-of-order message fails the exchange (-1); an APDU of an unknown class or instruction is
 * answered 6F 00 and changes nothing.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>

enum { HELLO = 1, CHALLENGE = 2, PROOF = 3, AUTH_OK = 4, CREDENTIAL = 5, DONE = 6, FAIL = 0x7F };
enum { ST_IDLE = 0, ST_AUTHENTICATED = 1, ST_FAILED = 2, ST_COMPLETE = 3 };
enum { WAIT_CHALLENGE, WAIT_AUTH, WAIT_DONE, FINISHED };

#define MAX_MSG 420

static uint8_t cp[256], kmd[64], duid[64];
static int cp_len, kmd_len, duid_len;
static int state = ST_IDLE, step = FINISHED, started = 0, selected = 0;
static uint8_t pending[MAX_MSG];
static int pending_len = 0;

/* ---- SHA-256 and HMAC ---- */
static const uint32_t K[64] = {
    0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
    0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
    0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
    0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
    0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
    0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
    0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
    0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2};

#define ROR(x, n) (((x) >> (n)) | ((x) << (32 - (n))))

static void sha256_block(uint32_t h[8], const uint8_t *p) {
    uint32_t w[64], a, b, c, d, e, f, g, k, t1, t2;
    for (int i = 0; i < 16; i++)
        w[i] = (uint32_t)p[4 * i] << 24 | (uint32_t)p[4 * i + 1] << 16 | (uint32_t)p[4 * i + 2] << 8 | p[4 * i + 3];
    for (int i = 16; i < 64; i++) {
        uint32_t s0 = ROR(w[i - 15], 7) ^ ROR(w[i - 15], 18) ^ (w[i - 15] >> 3);
        uint32_t s1 = ROR(w[i - 2], 17) ^ ROR(w[i - 2], 19) ^ (w[i - 2] >> 10);
        w[i] = w[i - 16] + s0 + w[i - 7] + s1;
    }
    a = h[0]; b = h[1]; c = h[2]; d = h[3]; e = h[4]; f = h[5]; g = h[6]; k = h[7];
    for (int i = 0; i < 64; i++) {
        t1 = k + (ROR(e, 6) ^ ROR(e, 11) ^ ROR(e, 25)) + ((e & f) ^ (~e & g)) + K[i] + w[i];
        t2 = (ROR(a, 2) ^ ROR(a, 13) ^ ROR(a, 22)) + ((a & b) ^ (a & c) ^ (b & c));
        k = g; g = f; f = e; e = d + t1; d = c; c = b; b = a; a = t1 + t2;
    }
    h[0] += a; h[1] += b; h[2] += c; h[3] += d; h[4] += e; h[5] += f; h[6] += g; h[7] += k;
}

/* Hashes the concatenation of two buffers. */
static void sha256(const uint8_t *a, size_t alen, const uint8_t *b, size_t blen, uint8_t out[32]) {
    uint32_t h[8] = {0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a, 0x510e527f, 0x9b05688c, 0x1f83d9ab, 0x5be0cd19};
    uint8_t block[64];
    size_t total = alen + blen, used = 0;
    for (size_t i = 0; i < total; i++) {
        block[used++] = i < alen ? a[i] : b[i - alen];
        if (used == 64) { sha256_block(h, block); used = 0; }
    }
    block[used++] = 0x80;
    if (used > 56) { memset(block + used, 0, 64 - used); sha256_block(h, block); used = 0; }
    memset(block + used, 0, 56 - used);
    uint64_t bits = (uint64_t)total * 8;
    for (int i = 0; i < 8; i++) block[56 + i] = (uint8_t)(bits >> (56 - 8 * i));
    sha256_block(h, block);
    for (int i = 0; i < 8; i++) {
        out[4 * i] = h[i] >> 24; out[4 * i + 1] = h[i] >> 16; out[4 * i + 2] = h[i] >> 8; out[4 * i + 3] = h[i];
    }
}

static void hmac_sha256(const uint8_t *key, int key_len, const uint8_t *msg, int msg_len, uint8_t out[32]) {
    uint8_t k[64] = {0}, pad[64], inner[32];
    if (key_len > 64) sha256(key, key_len, NULL, 0, k); else memcpy(k, key, key_len);
    for (int i = 0; i < 64; i++) pad[i] = k[i] ^ 0x36;
    sha256(pad, 64, msg, msg_len, inner);
    for (int i = 0; i < 64; i++) pad[i] = k[i] ^ 0x5c;
    sha256(pad, 64, inner, 32, out);
}

/* ---- the exchange ---- */
static void queue(uint8_t type, const uint8_t *payload, int len) {
    pending[0] = type;
    memcpy(pending + 1, payload, len);
    pending_len = len + 1;
}

static int fail(void) {
    state = ST_FAILED;
    step = FINISHED;
    pending_len = 0;
    return -1;
}

/* Takes one reader message; queues the phone's answer. 0 when accepted, -1 when the exchange fails. */
static int handle(const uint8_t *msg, int len) {
    if (!started || len < 1 || step == FINISHED) return fail();
    switch (msg[0]) {
    case CHALLENGE: {
        if (step != WAIT_CHALLENGE || len != 17) return fail();
        uint8_t data[16 + 64], proof[32];
        memcpy(data, msg + 1, 16);
        memcpy(data + 16, duid, duid_len);
        hmac_sha256(kmd, kmd_len, data, 16 + duid_len, proof);
        queue(PROOF, proof, 32);
        step = WAIT_AUTH;
        return 0;
    }
    case AUTH_OK:
        if (step != WAIT_AUTH || len != 1) return fail();
        state = ST_AUTHENTICATED;
        queue(CREDENTIAL, cp, cp_len);
        step = WAIT_DONE;
        return 0;
    case DONE:
        if (step != WAIT_DONE || len != 1) return fail();
        state = ST_COMPLETE;
        step = FINISHED;
        pending_len = 0;
        return 0;
    default:
        return fail();
    }
}

static int copy_in(JNIEnv *env, jbyteArray array, int len, uint8_t *dest, int cap) {
    if (array == NULL || len < 0 || len > cap) return -1;
    (*env)->GetByteArrayRegion(env, array, 0, len, (jbyte *)dest);
    return len;
}

JNIEXPORT void JNICALL Java_com_galvavel_leafble_WlTransaction_startTransaction(
        JNIEnv *env, jobject self, jboolean nfc, jbyteArray jcp, jint jcp_len, jbyteArray jkmd, jbyteArray jduid, jint option) {
    cp_len = copy_in(env, jcp, jcp_len, cp, sizeof cp);
    kmd_len = copy_in(env, jkmd, jkmd == NULL ? 0 : (*env)->GetArrayLength(env, jkmd), kmd, sizeof kmd);
    duid_len = copy_in(env, jduid, jduid == NULL ? 0 : (*env)->GetArrayLength(env, jduid), duid, sizeof duid);
    state = ST_IDLE;
    selected = 0;
    started = cp_len >= 0 && kmd_len >= 0 && duid_len >= 0;
    step = started ? WAIT_CHALLENGE : FINISHED;
    pending_len = 0;
    if (started && !nfc) queue(HELLO, duid, duid_len);
}

JNIEXPORT jint JNICALL Java_com_galvavel_leafble_WlTransaction_centralHandleMessage(
        JNIEnv *env, jobject self, jbyteArray packet, jint length) {
    uint8_t msg[MAX_MSG];
    if (copy_in(env, packet, length, msg, sizeof msg) < 0) return fail();
    return handle(msg, length);
}

/* The phone's next message for the reader: its length, 0 once complete, -1 when there is none. */
JNIEXPORT jint JNICALL Java_com_galvavel_leafble_WlTransaction_centralNextMessage(
        JNIEnv *env, jobject self, jbyteArray buffer) {
    if (state == ST_COMPLETE) return 0;
    if (pending_len == 0 || buffer == NULL || (*env)->GetArrayLength(env, buffer) < pending_len) return -1;
    (*env)->SetByteArrayRegion(env, buffer, 0, pending_len, (jbyte *)pending);
    int len = pending_len;
    pending_len = 0;
    return len;
}

JNIEXPORT jint JNICALL Java_com_galvavel_leafble_WlTransaction_getState(JNIEnv *env, jobject self) {
    return state;
}

static int answer(JNIEnv *env, jbyteArray response, const uint8_t *data, int len) {
    uint8_t out[MAX_MSG];
    if (len + 2 > MAX_MSG || (*env)->GetArrayLength(env, response) < len + 2) return fail();
    memcpy(out, data, len);
    out[len] = 0x90;
    out[len + 1] = 0x00;
    (*env)->SetByteArrayRegion(env, response, 0, len + 2, (jbyte *)out);
    return len + 2;
}

/* One reader APDU in, the phone's answer out: its length, 0 once complete, -1 on failure. */
JNIEXPORT jint JNICALL Java_com_galvavel_leafble_WlTransaction_nfcSlaveTranseive(
        JNIEnv *env, jobject self, jbyteArray response, jbyteArray command, jint length) {
    static const uint8_t select_aid[] = {0x00, 0xA4, 0x04, 0x00, 0x05, 0xF2, 0x22, 0x22, 0x22, 0x22};
    static const uint8_t sw_error[] = {0x6F, 0x00};
    uint8_t apdu[MAX_MSG];
    if (response == NULL || copy_in(env, command, length, apdu, sizeof apdu) < 0 || length < 4) return fail();
    if (length >= (int)sizeof select_aid && memcmp(apdu, select_aid, sizeof select_aid) == 0) {
        if (!started || selected) return fail();
        selected = 1;
        uint8_t hello[1 + 64];
        hello[0] = HELLO;
        memcpy(hello + 1, duid, duid_len);
        return answer(env, response, hello, duid_len + 1);
    }
    if (apdu[0] != 0x80 || apdu[1] != 0x10) {
        (*env)->SetByteArrayRegion(env, response, 0, 2, (jbyte *)sw_error);
        return 2;
    }
    if (!selected || length < 5 || apdu[4] + 5 > length) return fail();
    if (handle(apdu + 5, apdu[4]) < 0) return -1;
    if (state == ST_COMPLETE) return 0;
    return answer(env, response, pending, pending_len);
}
