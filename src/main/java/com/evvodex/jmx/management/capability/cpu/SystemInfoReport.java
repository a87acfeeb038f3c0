/*
 * Prints a console report of CPU, memory, process and operating-system figures, all gathered
 * through the native SystemInformation methods. main first calls attachToProcess, which passes the
 * current process ID to the native side and registers a shutdown hook to detach again. It then
 * prints the four sections in a fixed order. The CPU section takes one CPU sample, busy-loops for
 * MIN_INTERVAL_MS, takes a second sample and reports the usage between the two. A CpuTimeException
 * from sampling propagates out of main and ends the report before the memory section.
 */
package com.evvodex.jmx.management.capability.cpu;

import com.evvodex.jmx.management.capability.cpu.SystemInformation.CpuSample;
import com.evvodex.jmx.management.capability.cpu.SystemInformation.CpuTimeException;

/**
 * 测试CPU & 内存 & 进程  & 系统
 */
public class SystemInfoReport {
    /**运行CPU的线程
     * 小于 100毫秒结果不能保证
     * */
    private static void spinCpu() {
    	long nStart = System.currentTimeMillis();
    	
        // Loops on the wall clock instead of sleeping so the thread actually consumes CPU; the
        // discarded division only gives each pass some work.
        while (System.currentTimeMillis() - nStart < SystemInformation.MIN_INTERVAL_MS) {
            @SuppressWarnings("unused")
			float f = (float)67 / (float)56;
        }
    }
    
    public static void attachToProcess() {
        int pid = SystemInformation.getProcessID();
        // A process ID of -1 is treated as unavailable, in which case nothing is attached and no
        // hook is registered.
        if (pid != -1) {
            int result = SystemInformation.setPid(pid);
            // The detach hook is registered only when setPid returned 0, so detachProcess runs at
            // JVM shutdown only after that call reported 0.
            if (result == 0) {
                Thread thread = new Thread() {
                    @Override
					public void run() {
                        SystemInformation.detachProcess();
                    }
                };
                Runtime.getRuntime().addShutdownHook(thread);
            }
        }
    }
    
    public static void printCpuInfo() throws CpuTimeException{
    	printLine("/*******************CPU**********************/");
    	//CPU数量
    	printLine("CPU数量:" + SystemInformation.getCPUs()+"颗");
    	//当前CPU使用率
    	printLine("（本进程创建到目前）CPU使用率:" + 100 * SystemInformation.getProcessCPUUsage() +"%");
    	//CPU使用率
    	if(!(SystemInformation.getProcessCPUPercentage() < 0)){
    		// Printed only when the native percentage is not negative; the value is fetched a
    		// second time for the message.
    		printLine("CPU使用率（操作系统提供）:" + SystemInformation.getProcessCPUPercentage());
    	}
    	//执行方法CPU使用率
    	CpuSample sampleStart = SystemInformation.sample();
    	// The spin runs between the two samples, so their timestamps are at least MIN_INTERVAL_MS
    	// apart; without that gap, cpuUsageBetween throws IllegalArgumentException.
    	spinCpu();
    	CpuSample sampleEnd = SystemInformation.sample();
    	double util = 100 * SystemInformation.cpuUsageBetween(sampleStart, sampleEnd);
    	printLine("执行方法testFloat的CPU使用率：" + util +"%");
    }

    public static void printMemoryInfo(){
    	printLine("/*******************内存**********************/");
    	printLine("系统可用的最大物理内存(KB):" + SystemInformation.getMaxMem());
    	printLine("系统当前可用内存(KB) :" + SystemInformation.getFreeMem());
    	printLine("分配给进程的空间（这些页面文件可能在内存里，也有可能不在内存里）(KB):" + SystemInformation.getMemoryUsage());
    	printLine("当前进程驻留在内存里的空间(KB):" + SystemInformation.getMemoryResident());
    }

    public static void printProcessInfo() {
    	printLine("/*******************进程**********************/");
    	printLine("PID（进程号）:" + SystemInformation.getProcessID());
    }
    
    public static void printSystemInfo(){
    	printLine("/****************操作系统等*******************/");
    	printLine("操作系统及补丁版本（内部版本），在机器名（CPU类型）");
    	printLine(SystemInformation.getSysInfo());
    }

    private static void printLine(String content){
    	System.out.println(content);
    }
    
    public static void main(String[] args) throws CpuTimeException {
        // Runs before the reports, so setPid has already been called with this process ID when the
        // native queries below execute.
        attachToProcess();
        
        printCpuInfo();
        printMemoryInfo();
        printProcessInfo();
        printSystemInfo();        
    }
  
}
