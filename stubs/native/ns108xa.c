/*
 * Stand-in for the vendor's native accessory library (libns108xa, the JNI side of
 * com.qualerex.ns108xalib) and for the device behind it: an AOA accessory holding a memory card.
 *
 * The card is a folder on this machine, named by the Java system property "ns108xa.root" or,
 * failing that, the environment variable NS108XA_ROOT. Its password is kept in the file
 * "<folder>.pwd" beside it. Nothing is sent over the accessory's streams, but every call needs
 * them open: with no accessory opened, or no folder named, the device is absent (fsInit adds no
 * partition, isCurrentFsValid is false, the other calls fail).
 *
 * Records of listDir/searchFile are 538 bytes: [0] attributes (0x10 folder, 0x20 file),
 * [1..8] size, [9..16] creation and [17..24] modification time in seconds (little-endian),
 * [25] name length in UTF-16 units, [26..] the name in UTF-16LE.
 * Capacity is in 512-byte sectors: [0] total, [1] free.
 */
#define _FILE_OFFSET_BITS 64
#include <jni.h>
#include <dirent.h>
#include <pthread.h>
#include <limits.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/statvfs.h>
#include <unistd.h>

#define FS(name) JNICALL Java_com_qualerex_ns108xalib_NS108XFSManager_##name
#define ACC(name) JNICALL Java_com_qualerex_ns108xalib_NS108XAccDevice_##name

#define REC 538
#define MAX_FILES 64
#define MAX_PWD 64
#define FS_FAT32 1
#define FS_INVALID 2
#define FS_EXFAT 5
#define FS_NTFS 6
/* Model.StorageState and Model.CardStatus ordinals */
enum { READY, NOT_READY, NO_MEDIA };
enum { NOT_EXIST, CLEARED, EXIST_UNLOCKED, EXIST_LOCKED };

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static jweak g_mounted;  /* the input stream the file system was mounted over */
static jweak g_unlocked; /* the input stream over which the right password was given */
static int g_fstype = FS_EXFAT;
static char g_label[16] = "PhotoCube";
static struct { FILE *f; char path[PATH_MAX + 256]; } g_files[MAX_FILES];

/* Java string to UTF-8 (not JNI's modified UTF-8); 0 when it does not fit. */
static int jutf8(JNIEnv *env, jstring s, char *out, size_t cap) {
    if (!s) return 0;
    jsize n = (*env)->GetStringLength(env, s);
    const jchar *c = (*env)->GetStringChars(env, s, NULL);
    size_t o = 0;
    int ok = 1;
    for (jsize i = 0; i < n && ok; i++) {
        unsigned long u = c[i];
        if (u >= 0xD800 && u < 0xDC00 && i + 1 < n && c[i + 1] >= 0xDC00 && c[i + 1] < 0xE000)
            u = 0x10000 + ((u - 0xD800) << 10) + (c[++i] - 0xDC00);
        if (o + 5 > cap) ok = 0;
        else if (u < 0x80) out[o++] = (char) u;
        else if (u < 0x800) { out[o++] = (char) (0xC0 | u >> 6); out[o++] = (char) (0x80 | (u & 0x3F)); }
        else if (u < 0x10000) {
            out[o++] = (char) (0xE0 | u >> 12);
            out[o++] = (char) (0x80 | (u >> 6 & 0x3F));
            out[o++] = (char) (0x80 | (u & 0x3F));
        } else {
            out[o++] = (char) (0xF0 | u >> 18);
            out[o++] = (char) (0x80 | (u >> 12 & 0x3F));
            out[o++] = (char) (0x80 | (u >> 6 & 0x3F));
            out[o++] = (char) (0x80 | (u & 0x3F));
        }
    }
    out[o] = 0;
    (*env)->ReleaseStringChars(env, s, c);
    return ok;
}

/* UTF-8 name to at most max UTF-16LE units at out; returns the unit count. */
static int utf16le(const char *s, unsigned char *out, int max) {
    const unsigned char *p = (const unsigned char *) s;
    int n = 0;
    while (*p) {
        unsigned long u = *p++;
        int more = u >= 0xF0 ? 3 : u >= 0xE0 ? 2 : u >= 0xC0 ? 1 : 0;
        if (more) u &= 0x3F >> more;
        while (more-- > 0 && (*p & 0xC0) == 0x80) u = u << 6 | (*p++ & 0x3F);
        unsigned long units[2] = { u, 0 };
        int k = 1;
        if (u >= 0x10000) { units[0] = 0xD800 + ((u - 0x10000) >> 10); units[1] = 0xDC00 + (u & 0x3FF); k = 2; }
        if (n + k > max) break;
        for (int i = 0; i < k; i++, n++) { out[2 * n] = units[i] & 0xFF; out[2 * n + 1] = units[i] >> 8; }
    }
    return n;
}

static void put64(unsigned char *p, unsigned long long v) {
    for (int i = 0; i < 8; i++, v >>= 8) p[i] = (unsigned char) v;
}

/* The card's folder without a trailing '/'; 0 when none is named or it is not a folder. */
static int root_dir(JNIEnv *env, char *out) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, "ns108xa.root");
    jstring js = (*env)->CallStaticObjectMethod(env, sys, get, key);
    const char *env_root = getenv("NS108XA_ROOT");
    struct stat st;
    int ok;
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); js = NULL; }
    if (js) ok = jutf8(env, js, out, PATH_MAX);
    else if ((ok = env_root && strlen(env_root) < PATH_MAX)) strcpy(out, env_root);
    (*env)->DeleteLocalRef(env, key);
    (*env)->DeleteLocalRef(env, sys);
    if (js) (*env)->DeleteLocalRef(env, js);
    size_t n = ok ? strlen(out) : 0;
    while (n > 1 && out[n - 1] == '/') out[--n] = 0;
    return n > 0 && stat(out, &st) == 0 && S_ISDIR(st.st_mode);
}

/* The folder plus a card path such as "/Backup/a.jpg"; 0 without a card. */
static int card_path(JNIEnv *env, jstring path, char *out) {
    char rel[PATH_MAX];
    if (!root_dir(env, out) || !jutf8(env, path, rel, sizeof rel) || strlen(out) + strlen(rel) + 2 > PATH_MAX) return 0;
    if (rel[0] != '/') strcat(out, "/");
    strcat(out, rel);
    return 1;
}

/* As card_path, for a path below the card's top folder only. */
static int sub_path(JNIEnv *env, jstring path, char *out) {
    char rel[PATH_MAX];
    return jutf8(env, path, rel, sizeof rel) && strspn(rel, "/") < strlen(rel) && card_path(env, path, out);
}

static int stream_ok(JNIEnv *env, jobject in) {
    if (!in) return 0;
    jmethodID getFD = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, in), "getFD", "()Ljava/io/FileDescriptor;");
    jobject fd = (*env)->CallObjectMethod(env, in, getFD);
    if ((*env)->ExceptionCheck(env) || !fd) { (*env)->ExceptionClear(env); return 0; }
    return (*env)->CallBooleanMethod(env, fd, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, fd), "valid", "()Z"));
}

/* The accessory is open and its card is there. */
static int device_ok(JNIEnv *env, jobject in) {
    char root[PATH_MAX];
    return stream_ok(env, in) && root_dir(env, root);
}

static void remember(JNIEnv *env, jweak *slot, jobject obj) {
    pthread_mutex_lock(&g_lock);
    if (*slot) (*env)->DeleteWeakGlobalRef(env, *slot);
    *slot = obj ? (*env)->NewWeakGlobalRef(env, obj) : NULL;
    pthread_mutex_unlock(&g_lock);
}

static int same(JNIEnv *env, jweak *slot, jobject obj) {
    pthread_mutex_lock(&g_lock);
    int r = obj && *slot && (*env)->IsSameObject(env, *slot, obj);
    pthread_mutex_unlock(&g_lock);
    return r;
}

static int read_pwd(JNIEnv *env, char *pwd) {
    char path[PATH_MAX + 8];
    FILE *f;
    int n = 0;
    if (root_dir(env, path) && (f = fopen(strcat(path, ".pwd"), "rb"))) {
        n = (int) fread(pwd, 1, MAX_PWD, f);
        fclose(f);
    }
    return n;
}

static int pwd_matches(JNIEnv *env, jbyteArray given) {
    char pwd[MAX_PWD];
    jbyte buf[MAX_PWD];
    int n = read_pwd(env, pwd);
    if (!given || (*env)->GetArrayLength(env, given) != n) return 0;
    (*env)->GetByteArrayRegion(env, given, 0, n, buf);
    return memcmp(buf, pwd, n) == 0;
}

static int locked(JNIEnv *env, jobject in) {
    char pwd[MAX_PWD];
    return read_pwd(env, pwd) > 0 && !same(env, &g_unlocked, in);
}

/* Mounted by fsInit over this still open stream. */
static int mounted(JNIEnv *env, jobject in) {
    return same(env, &g_mounted, in) && device_ok(env, in);
}

static jobject fin_of(JNIEnv *env, jobject self) {
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "fin", "Ljava/io/FileInputStream;");
    return (*env)->GetObjectField(env, self, f);
}

static void close_all(void) {
    for (int i = 0; i < MAX_FILES; i++)
        if (g_files[i].f) { fclose(g_files[i].f); g_files[i].f = NULL; }
}

static FILE *file_of(jlong handle) {
    return handle > 0 && handle <= MAX_FILES ? g_files[handle - 1].f : NULL;
}

/* Removes path and all below it; keep_top leaves path itself (an emptied folder). */
static int remove_tree(const char *path, int keep_top) {
    struct stat st;
    if (lstat(path, &st)) return -1;
    if (S_ISDIR(st.st_mode)) {
        char child[PATH_MAX + 256];
        struct dirent *e;
        DIR *d = opendir(path);
        if (!d) return -1;
        while ((e = readdir(d)))
            if (strcmp(e->d_name, ".") && strcmp(e->d_name, "..")) {
                snprintf(child, sizeof child, "%s/%s", path, e->d_name);
                remove_tree(child, 0);
            }
        closedir(d);
        return keep_top ? 0 : rmdir(path);
    }
    return keep_top ? 0 : unlink(path);
}

/* The records of dir's entries whose names contain filter (all when NULL) into buf; the byte
 * count, or the count needed when buf is NULL; -1 when dir can't be read. */
static jint list_records(JNIEnv *env, jobject in, jstring dir, const char *filter, jbyteArray buf) {
    char path[PATH_MAX], child[PATH_MAX + 256];
    struct dirent *e;
    DIR *d;
    if (!mounted(env, in) || !card_path(env, dir, path) || !(d = opendir(path))) return -1;
    jsize cap = buf ? (*env)->GetArrayLength(env, buf) / REC : 0;
    jint count = 0;
    while ((e = readdir(d))) {
        struct stat st;
        if (!strcmp(e->d_name, ".") || !strcmp(e->d_name, "..") || (filter && !strstr(e->d_name, filter))) continue;
        snprintf(child, sizeof child, "%s/%s", path, e->d_name);
        if (stat(child, &st)) continue;
        if (buf) {
            unsigned char r[REC] = { 0 };
            if (count >= cap) break;
            r[0] = S_ISDIR(st.st_mode) ? 0x10 : 0x20;
            put64(r + 1, S_ISDIR(st.st_mode) ? 0 : (unsigned long long) st.st_size);
            put64(r + 9, (unsigned long long) st.st_ctime);
            put64(r + 17, (unsigned long long) st.st_mtime);
            r[25] = (unsigned char) utf16le(e->d_name, r + 26, 255);
            (*env)->SetByteArrayRegion(env, buf, count * REC, REC, (const jbyte *) r);
        }
        count++;
    }
    closedir(d);
    return count * REC;
}

static jboolean format(JNIEnv *env, jobject in, jstring name, int type) {
    char root[PATH_MAX], label[sizeof g_label];
    if (!device_ok(env, in) || locked(env, in) || !jutf8(env, name, label, sizeof label) || !root_dir(env, root)) return JNI_FALSE;
    close_all();
    remove_tree(root, 1);
    strcpy(g_label, label);
    g_fstype = type;
    return JNI_TRUE;
}

/* ---- NS108XFSManager ---- */

JNIEXPORT jint FS(FsInit)(JNIEnv *env, jobject self, jobject in, jobject out, jint lun, jobject list) {
    char root[PATH_MAX];
    struct statvfs vs;
    remember(env, &g_mounted, NULL);
    if (!stream_ok(env, in) || !root_dir(env, root) || locked(env, in) || statvfs(root, &vs)) return 0;
    jclass pc = (*env)->FindClass(env, "com/qualerex/ns108xalib/Model/PartitionInfo");
    jobject p = (*env)->NewObject(env, pc, (*env)->GetMethodID(env, pc, "<init>", "(IIZBJJ)V"), lun, 0, JNI_TRUE,
                                  (jbyte) g_fstype, (jlong) ((unsigned long long) vs.f_blocks * vs.f_frsize / 512), (jlong) 0);
    jmethodID add = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, list), "add", "(Ljava/lang/Object;)Z");
    (*env)->CallBooleanMethod(env, list, add, p);
    remember(env, &g_mounted, in);
    return 1;
}

JNIEXPORT void FS(FsFree)(JNIEnv *env, jobject self) {
    remember(env, &g_mounted, NULL);
    close_all();
}

JNIEXPORT jboolean FS(SelectLun)(JNIEnv *env, jobject self, jobject in, jobject out, jint lun, jint part) {
    return mounted(env, in) && part == 0;
}

JNIEXPORT jboolean FS(GetFsCapacity)(JNIEnv *env, jobject self, jobject in, jobject out, jlongArray blocks) {
    char root[PATH_MAX];
    struct statvfs vs;
    if (!mounted(env, in) || !root_dir(env, root) || statvfs(root, &vs) || (*env)->GetArrayLength(env, blocks) < 2) return JNI_FALSE;
    jlong v[2] = { (jlong) ((unsigned long long) vs.f_blocks * vs.f_frsize / 512),
                   (jlong) ((unsigned long long) vs.f_bavail * vs.f_frsize / 512) };
    (*env)->SetLongArrayRegion(env, blocks, 0, 2, v);
    return JNI_TRUE;
}

JNIEXPORT jstring FS(GetVolumnLabel)(JNIEnv *env, jobject self, jobject in, jobject out) {
    return mounted(env, in) ? (*env)->NewStringUTF(env, g_label) : NULL;
}

JNIEXPORT jint FS(SearchFile)(JNIEnv *env, jobject self, jobject in, jobject out, jstring name, jstring dir, jbyteArray buf) {
    char filter[PATH_MAX];
    return jutf8(env, name, filter, sizeof filter) ? list_records(env, in, dir, filter, buf) : -1;
}

JNIEXPORT jbyte FS(GetCurrentFsType)(JNIEnv *env, jobject self) {
    return (jbyte) (mounted(env, fin_of(env, self)) ? g_fstype : FS_INVALID);
}

JNIEXPORT jboolean FS(IsCurrentFsValid)(JNIEnv *env, jobject self) {
    return (jboolean) mounted(env, fin_of(env, self));
}

JNIEXPORT jint FS(ListDir)(JNIEnv *env, jobject self, jobject in, jobject out, jstring dir, jbyteArray buf) {
    return list_records(env, in, dir, NULL, buf);
}

JNIEXPORT jboolean FS(CreateDir)(JNIEnv *env, jobject self, jobject in, jobject out, jstring dir, jstring name) {
    char path[PATH_MAX], leaf[PATH_MAX];
    if (!mounted(env, in) || !card_path(env, dir, path) || !jutf8(env, name, leaf, sizeof leaf)
        || strlen(path) + strlen(leaf) + 2 > PATH_MAX) return JNI_FALSE;
    strcat(strcat(path, "/"), leaf);
    return mkdir(path, 0777) == 0;
}

JNIEXPORT jboolean FS(DeleteDir)(JNIEnv *env, jobject self, jobject in, jobject out, jstring dir) {
    char path[PATH_MAX];
    return mounted(env, in) && sub_path(env, dir, path) && rmdir(path) == 0;
}

JNIEXPORT jboolean FS(ForceDeleteDir)(JNIEnv *env, jobject self, jobject in, jobject out, jstring dir) {
    char path[PATH_MAX];
    return mounted(env, in) && sub_path(env, dir, path) && remove_tree(path, 0) == 0;
}

/* newdir is a card path ("/mytest") or a new name in dir's folder. */
JNIEXPORT jboolean FS(RenameDir)(JNIEnv *env, jobject self, jobject in, jobject out, jstring dir, jstring newdir) {
    char from[PATH_MAX], to[PATH_MAX], leaf[PATH_MAX];
    if (!mounted(env, in) || !sub_path(env, dir, from) || !jutf8(env, newdir, leaf, sizeof leaf)) return JNI_FALSE;
    if (leaf[0] == '/') {
        if (!card_path(env, newdir, to)) return JNI_FALSE;
    } else {
        strcpy(to, from);
        size_t n = strlen(to);
        while (n > 1 && to[n - 1] == '/') to[--n] = 0;
        *strrchr(to, '/') = 0;
        if (strlen(to) + strlen(leaf) + 2 > PATH_MAX) return JNI_FALSE;
        strcat(strcat(to, "/"), leaf);
    }
    return rename(from, to) == 0;
}

/* Modes as the vendor's: any 'w' creates or empties, 'a' appends, '+' reads and writes. */
JNIEXPORT jlong FS(OpenFile)(JNIEnv *env, jobject self, jobject in, jobject out, jstring name, jbyteArray mode) {
    char path[PATH_MAX], m[16] = { 0 };
    jsize len = (*env)->GetArrayLength(env, mode);
    if (!mounted(env, in) || !card_path(env, name, path)) return 0;
    (*env)->GetByteArrayRegion(env, mode, 0, len < 15 ? len : 15, (jbyte *) m);
    const char *how = strchr(m, 'w') ? "w+b" : strchr(m, 'a') ? "a+b" : strchr(m, '+') ? "r+b" : "rb";
    for (int i = 0; i < MAX_FILES; i++)
        if (!g_files[i].f) {
            if (!(g_files[i].f = fopen(path, how))) return 0;
            strcpy(g_files[i].path, path);
            return i + 1;
        }
    return 0;
}

JNIEXPORT void FS(CloseFile)(JNIEnv *env, jobject self, jlong handle) {
    FILE *f = file_of(handle);
    if (f) { fclose(f); g_files[handle - 1].f = NULL; }
}

/* The count read, or -1 at the end of the file or on failure. */
JNIEXPORT jint FS(ReadFile)(JNIEnv *env, jobject self, jobject in, jobject out, jlong handle, jbyteArray buf, jint size) {
    FILE *f = file_of(handle);
    if (!f || !buf || size <= 0 || !stream_ok(env, in)) return -1;
    if (size > (*env)->GetArrayLength(env, buf)) size = (*env)->GetArrayLength(env, buf);
    jbyte *b = (*env)->GetByteArrayElements(env, buf, NULL);
    size_t n = fread(b, 1, (size_t) size, f);
    (*env)->ReleaseByteArrayElements(env, buf, b, 0);
    return n > 0 ? (jint) n : -1;
}

JNIEXPORT jint FS(WriteFile)(JNIEnv *env, jobject self, jobject in, jobject out, jlong handle, jbyteArray buf, jint size) {
    FILE *f = file_of(handle);
    if (!f || !buf || size < 0 || !stream_ok(env, in)) return -1;
    if (size > (*env)->GetArrayLength(env, buf)) size = (*env)->GetArrayLength(env, buf);
    jbyte *b = (*env)->GetByteArrayElements(env, buf, NULL);
    size_t n = fwrite(b, 1, (size_t) size, f);
    (*env)->ReleaseByteArrayElements(env, buf, b, JNI_ABORT);
    return (jint) n;
}

/* base: 0 from the start, 1 from the pointer, 2 from the end, as SEEK_SET/CUR/END. */
JNIEXPORT jint FS(Seek)(JNIEnv *env, jobject self, jlong handle, jlong offset, jint base) {
    FILE *f = file_of(handle);
    if (!f || fseeko(f, (off_t) offset, base == 1 ? SEEK_CUR : base == 2 ? SEEK_END : SEEK_SET)) return -1;
    return (jint) ftello(f);
}

static int stat_of(jlong handle, struct stat *st) {
    FILE *f = file_of(handle);
    return f && fflush(f) == 0 && fstat(fileno(f), st) == 0;
}

JNIEXPORT jbyte FS(GetFileAttribute)(JNIEnv *env, jobject self, jlong handle) {
    return (jbyte) (file_of(handle) ? 0 : 7);
}

JNIEXPORT jlong FS(GetFileSize)(JNIEnv *env, jobject self, jlong handle) {
    struct stat st;
    return stat_of(handle, &st) ? (jlong) st.st_size : -1;
}

JNIEXPORT jlong FS(GetFileCreateTime)(JNIEnv *env, jobject self, jlong handle) {
    struct stat st;
    return stat_of(handle, &st) ? (jlong) st.st_ctime : 0;
}

JNIEXPORT jlong FS(GetFileLastModifyTime)(JNIEnv *env, jobject self, jlong handle) {
    struct stat st;
    return stat_of(handle, &st) ? (jlong) st.st_mtime : 0;
}

JNIEXPORT jboolean FS(DeleteFile)(JNIEnv *env, jobject self, jobject in, jobject out, jlong handle) {
    return file_of(handle) && mounted(env, in) && unlink(g_files[handle - 1].path) == 0;
}

JNIEXPORT jboolean FS(RenameFile)(JNIEnv *env, jobject self, jobject in, jobject out, jlong handle, jstring name) {
    char to[PATH_MAX + 256], leaf[PATH_MAX];
    if (!file_of(handle) || !mounted(env, in) || !jutf8(env, name, leaf, sizeof leaf)) return JNI_FALSE;
    strcpy(to, g_files[handle - 1].path);
    *strrchr(to, '/') = 0;
    if (strlen(to) + strlen(leaf) + 2 > PATH_MAX) return JNI_FALSE;
    strcat(strcat(to, "/"), leaf);
    if (rename(g_files[handle - 1].path, to)) return JNI_FALSE;
    strcpy(g_files[handle - 1].path, to);
    return JNI_TRUE;
}

/* Moves the file srcPath into the folder dstPath. */
JNIEXPORT jboolean FS(MoveFile)(JNIEnv *env, jobject self, jobject in, jobject out, jstring dstPath, jstring srcPath) {
    char from[PATH_MAX], to[PATH_MAX];
    if (!mounted(env, in) || !card_path(env, srcPath, from) || !card_path(env, dstPath, to)) return JNI_FALSE;
    const char *leaf = strrchr(from, '/');
    if (strlen(to) + strlen(leaf) + 1 > PATH_MAX) return JNI_FALSE;
    strcat(to, leaf);
    return rename(from, to) == 0;
}

JNIEXPORT jboolean FS(Fat32Format)(JNIEnv *env, jobject self, jobject in, jobject out, jstring name, jint lun, jint part) {
    return format(env, in, name, FS_FAT32);
}

JNIEXPORT jboolean FS(ExfatFormat)(JNIEnv *env, jobject self, jobject in, jobject out, jstring name, jint lun, jint part) {
    return format(env, in, name, FS_EXFAT);
}

JNIEXPORT jboolean FS(NTFSFormat)(JNIEnv *env, jobject self, jobject in, jobject out, jstring name, jint lun, jint part) {
    return format(env, in, name, FS_NTFS);
}

/* ---- NS108XAccDevice: the card ---- */

JNIEXPORT jint ACC(TestUnitReady)(JNIEnv *env, jobject self, jobject in, jobject out, jbyte lun) {
    if (!stream_ok(env, in)) return NOT_READY;
    if (!device_ok(env, in)) return NO_MEDIA;
    return locked(env, in) ? NOT_READY : READY;
}

JNIEXPORT jint ACC(CheckCardStatus)(JNIEnv *env, jobject self, jobject in, jobject out, jbyte lun) {
    char pwd[MAX_PWD];
    if (!device_ok(env, in)) return NOT_EXIST;
    if (read_pwd(env, pwd) == 0) return CLEARED;
    return locked(env, in) ? EXIST_LOCKED : EXIST_UNLOCKED;
}

JNIEXPORT jlong ACC(ReadCapacity)(JNIEnv *env, jobject self, jobject in, jobject out, jbyte lun) {
    char root[PATH_MAX];
    struct statvfs vs;
    if (!stream_ok(env, in) || !root_dir(env, root) || statvfs(root, &vs)) return -1;
    return (jlong) ((unsigned long long) vs.f_blocks * vs.f_frsize / 512);
}

/* A password already set must be given as oldPwd. The card stays unlocked for this connection. */
JNIEXPORT jboolean ACC(SetPWD)(JNIEnv *env, jobject self, jobject in, jobject out, jbyte lun, jbyteArray oldPwd, jbyteArray newPwd) {
    char path[PATH_MAX + 8], pwd[MAX_PWD];
    jbyte buf[MAX_PWD];
    FILE *f;
    jsize n = newPwd ? (*env)->GetArrayLength(env, newPwd) : 0;
    if (!device_ok(env, in) || n <= 0 || n > MAX_PWD || (read_pwd(env, pwd) > 0 && !pwd_matches(env, oldPwd))
        || !root_dir(env, path) || !(f = fopen(strcat(path, ".pwd"), "wb"))) return JNI_FALSE;
    (*env)->GetByteArrayRegion(env, newPwd, 0, n, buf);
    int ok = fwrite(buf, 1, (size_t) n, f) == (size_t) n;
    ok = fclose(f) == 0 && ok;
    if (ok) remember(env, &g_unlocked, in);
    return (jboolean) ok;
}

JNIEXPORT jboolean ACC(ClrPWD)(JNIEnv *env, jobject self, jobject in, jobject out, jbyte lun, jbyteArray pwd) {
    char path[PATH_MAX + 8], stored[MAX_PWD];
    return device_ok(env, in) && read_pwd(env, stored) > 0 && pwd_matches(env, pwd)
           && root_dir(env, path) && unlink(strcat(path, ".pwd")) == 0;
}

/* A card without a password counts as unlocked. */
JNIEXPORT jboolean ACC(UnlockCard)(JNIEnv *env, jobject self, jobject in, jobject out, jbyte lun, jbyteArray pwd) {
    char stored[MAX_PWD];
    if (!device_ok(env, in) || (read_pwd(env, stored) > 0 && !pwd_matches(env, pwd))) return JNI_FALSE;
    remember(env, &g_unlocked, in);
    return JNI_TRUE;
}

/* Drops the password without it, and the card's data with it. */
JNIEXPORT jboolean ACC(ErasePWD)(JNIEnv *env, jobject self, jobject in, jobject out, jbyte lun) {
    char root[PATH_MAX], path[PATH_MAX + 8];
    if (!device_ok(env, in) || !root_dir(env, root)) return JNI_FALSE;
    close_all();
    remove_tree(root, 1);
    strcat(strcpy(path, root), ".pwd");
    unlink(path);
    return JNI_TRUE;
}
