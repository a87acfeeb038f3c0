/*
 * Stand-in for the native library "silib" that
 * com.evvodex.jmx.management.capability.cpu.SystemInformation loads with System.loadLibrary("silib").
 * The original library is not available; this one implements the same native methods on Linux by
 * reading /proc. Units are the ones the callers expect: CPU time in milliseconds, CPU usage as a
 * fraction, memory in KB. A value < 0 means the figure cannot be read.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>
#include <sys/utsname.h>

#define FN(name) Java_com_evvodex_jmx_management_capability_cpu_SystemInformation_##name

/* the process that is read: 0 = this one, else the pid given to setPid */
static int attached = 0;

static void proc_path(char *buf, size_t len, const char *file)
{
	if (attached > 0)
		snprintf(buf, len, "/proc/%d/%s", attached, file);
	else
		snprintf(buf, len, "/proc/self/%s", file);
}

/* utime+stime and starttime of the process, in clock ticks; 0 on success */
static int read_stat(unsigned long long *cpu, unsigned long long *start)
{
	char path[64], buf[1024], *p;
	unsigned long long utime, stime;
	FILE *f;
	size_t n;

	proc_path(path, sizeof path, "stat");
	if ((f = fopen(path, "r")) == NULL)
		return -1;
	n = fread(buf, 1, sizeof buf - 1, f);
	fclose(f);
	buf[n] = '\0';
	/* the command name may hold spaces and ')', so fields are counted from the last ')' */
	if ((p = strrchr(buf, ')')) == NULL)
		return -1;
	/* fields 3..22: state ... utime(14) stime(15) ... starttime(22) */
	if (sscanf(p + 2, "%*c %*d %*d %*d %*d %*d %*llu %*llu %*llu %*llu %*llu %llu %llu %*d %*d %*d %*d %*d %*d %llu",
	           &utime, &stime, start) != 3)
		return -1;
	*cpu = utime + stime;
	return 0;
}

static long long cpu_time_ms(void)
{
	unsigned long long cpu, start;

	if (read_stat(&cpu, &start) != 0)
		return -1;
	return (long long)(cpu * 1000 / sysconf(_SC_CLK_TCK));
}

/* fraction of one CPU used since the process started, or -1 */
static double cpu_since_start(void)
{
	unsigned long long cpu, start;
	double uptime, elapsed;
	FILE *f;
	long tck = sysconf(_SC_CLK_TCK);

	if (read_stat(&cpu, &start) != 0 || (f = fopen("/proc/uptime", "r")) == NULL)
		return -1;
	if (fscanf(f, "%lf", &uptime) != 1)
		uptime = 0;
	fclose(f);
	elapsed = uptime - (double)start / tck;
	if (elapsed <= 0)
		return -1;
	return ((double)cpu / tck) / elapsed;
}

/* the number after "key" in a "key: value kB" file, or -1 */
static long long read_kb(const char *path, const char *key)
{
	char line[256];
	long long value = -1;
	size_t len = strlen(key);
	FILE *f = fopen(path, "r");

	if (f == NULL)
		return -1;
	while (fgets(line, sizeof line, f) != NULL) {
		if (strncmp(line, key, len) == 0 && line[len] == ':') {
			sscanf(line + len + 1, "%lld", &value);
			break;
		}
	}
	fclose(f);
	return value;
}

static long long status_kb(const char *key)
{
	char path[64];

	proc_path(path, sizeof path, "status");
	return read_kb(path, key);
}

JNIEXPORT jint JNICALL FN(getProcessID)(JNIEnv *env, jclass cls)
{
	return attached > 0 ? attached : (jint)getpid();
}

JNIEXPORT jint JNICALL FN(getCPUs)(JNIEnv *env, jclass cls)
{
	return (jint)sysconf(_SC_NPROCESSORS_ONLN);
}

JNIEXPORT jlong JNICALL FN(getProcessCPUTime)(JNIEnv *env, jclass cls)
{
	return (jlong)cpu_time_ms();
}

/* percent of one CPU since the process started, as ps reports it */
JNIEXPORT jdouble JNICALL FN(getProcessCPUPercentage)(JNIEnv *env, jclass cls)
{
	double used = cpu_since_start();

	return used < 0 ? -1 : used * 100;
}

/* fraction of all CPUs since the process started */
JNIEXPORT jdouble JNICALL FN(getProcessCPUUsage)(JNIEnv *env, jclass cls)
{
	double used = cpu_since_start();

	return used < 0 ? -1 : used / sysconf(_SC_NPROCESSORS_ONLN);
}

JNIEXPORT jlong JNICALL FN(getMaxMem)(JNIEnv *env, jclass cls)
{
	return (jlong)read_kb("/proc/meminfo", "MemTotal");
}

JNIEXPORT jlong JNICALL FN(getFreeMem)(JNIEnv *env, jclass cls)
{
	return (jlong)read_kb("/proc/meminfo", "MemAvailable");
}

JNIEXPORT jlong JNICALL FN(getMemoryUsage)(JNIEnv *env, jclass cls)
{
	return (jlong)status_kb("VmSize");
}

JNIEXPORT jlong JNICALL FN(getMemoryResident)(JNIEnv *env, jclass cls)
{
	return (jlong)status_kb("VmRSS");
}

/* "<system> <release> (<version>), on <node> (<machine>)" */
JNIEXPORT jstring JNICALL FN(getSysInfo)(JNIEnv *env, jclass cls)
{
	struct utsname u;
	char buf[5 * sizeof u.sysname + 16];

	if (uname(&u) != 0)
		return (*env)->NewStringUTF(env, "");
	snprintf(buf, sizeof buf, "%s %s (%s), on %s (%s)", u.sysname, u.release, u.version, u.nodename, u.machine);
	return (*env)->NewStringUTF(env, buf);
}

/* reads the given process from now on; 0 on success, -1 if it does not exist */
JNIEXPORT jint JNICALL FN(setPid)(JNIEnv *env, jclass cls, jint pid)
{
	char path[32];

	snprintf(path, sizeof path, "/proc/%d", (int)pid);
	if (access(path, F_OK) != 0)
		return -1;
	attached = pid;
	return 0;
}

JNIEXPORT jint JNICALL FN(detachProcess)(JNIEnv *env, jclass cls)
{
	attached = 0;
	return 0;
}
