/*
 * Declares the JNI bridge to the native library "silib", which is loaded once when the class is
 * first initialized, plus Java helpers for measuring process CPU time. sample() pairs the
 * wall-clock time with the native process CPU time. cpuUsageBetween turns two such samples into a
 * ratio, and callers must space the samples at least MIN_INTERVAL_MS apart. The class is abstract
 * and its constructor is private, so all use goes through its static methods.
 */
package com.evvodex.jmx.management.capability.cpu;

/**
 * native 本地方法类
 */
public abstract class SystemInformation {
    /**设置测试线程的最小间隔时间*/
    public static final int MIN_INTERVAL_MS = 100;
	
	private static final String LIBRARY_NAME = "silib";

	static{
		try{
			System.loadLibrary(LIBRARY_NAME);
		}
		catch(UnsatisfiedLinkError e){
			System.out.println("本地的动态链接库'"+LIBRARY_NAME
				+ "'在以下位置不存在'java.library.path': "
				+ System.getProperty("java.library.path"));
			// Rethrowing after printing the search path leaves the class uninitialized, so later
			// uses of SystemInformation fail with NoClassDefFoundError instead of reaching
			// unlinked native methods.
			throw e;
		}
	}

	/**
     * 操作系统不支持获取CPU运行时间，抛出此异常。
     */
    public static final class CpuTimeException extends Exception {
       
		private static final long serialVersionUID = -456754466273320155L;
    }

    /**采集cpu性能数据样本。*/
    public static final class CpuSample {
        /**采集样本的机器时间戳（方法执行时间）**/
        public final long timeMillis;
        /**CPU执行的时间戳（方法执行所耗的时间）**/
        public final long cpuTimeNanos;

        private CpuSample(long timeMillis, long cpuTimeNanos) {
            this.timeMillis = timeMillis;
            this.cpuTimeNanos = cpuTimeNanos;
        }
    }

    /**
     * 取样，返回新的一个CPU性能样本
     * @throws CpuTimeException 如果操作系统不支持查询CPU时间。
     */
    public static CpuSample sample() throws CpuTimeException {
        // A negative CPU time is treated as the OS not supporting the query; the sample then reads
        // the CPU time again, so the check and the stored value come from separate native calls.
        if(getProcessCPUTime() < 0){
            throw new CpuTimeException();
        }
        return new CpuSample(System.currentTimeMillis(), getProcessCPUTime());
    }

    /**
     * 计算执行方法的间平均CPU使用率。
     *
     * @param start 开始计算的时间戳
     * @param end 计算结束的时间戳
     * @throws java.lang.IllegalArgumentException 如果其中一个输入参数为null或两样本时间少于100毫秒
     */
    public static double cpuUsageBetween(CpuSample start, CpuSample end) {
        if (start == null) {
            throw new IllegalArgumentException("null input: start");
        }
        if (end == null) {
            throw new IllegalArgumentException("null input: end");
        }
        // For example, a start at 1000 ms needs an end at 1100 ms or later; an end at 1099 ms
        // throws.
        if (end.timeMillis < (start.timeMillis + MIN_INTERVAL_MS)) {
            throw new IllegalArgumentException("结束时间应至少晚于开始时间 " + MIN_INTERVAL_MS + "毫秒");
        }
        // Divides the CPU nanoseconds consumed by the wall-clock milliseconds elapsed. For
        // example, 50,000,000 ns over 100 ms gives 500000.0.
        return (double)(end.cpuTimeNanos - start.cpuTimeNanos) / (end.timeMillis - start.timeMillis);
    }


    public static native int getProcessID();
	public static native int getCPUs();
	public static native long getProcessCPUTime();
	public static native double getProcessCPUPercentage();
    public static native long getMaxMem();
    public static native long getFreeMem();
    public static native String getSysInfo();
    public static native double getProcessCPUUsage();
    public static native long getMemoryUsage();
    public static native long getMemoryResident();

	public static native int setPid(int pid);
	public static native int detachProcess();

    private SystemInformation() {
    }
}
