/*
 * Serves monitoring charts as JPEG images through the mx4j HTTP adaptor. writeResponse reads the
 * mbean, width, height and refresh request variables and sends image headers. It then builds the
 * JVM, CPU or memory chart named by mbean, and either resets that chart's data or draws it.
 * writeError writes a body only for HttpException. preProcess and notFoundElement map the root
 * path and reject unknown paths.
 */
package com.evvodex.jmx.management;

import mx4j.log.Log;
import mx4j.log.Logger;
import mx4j.tools.adaptor.http.HttpException;
import mx4j.tools.adaptor.http.HttpInputStream;
import mx4j.tools.adaptor.http.HttpOutputStream;
import mx4j.tools.adaptor.http.ProcessorMBean;
import com.evvodex.jmx.management.chart.CpuMonitorChart;
import com.evvodex.jmx.management.chart.JvmMonitorChart;
import com.evvodex.jmx.management.chart.MbeanChart;
import com.evvodex.jmx.management.chart.MemoryMonitorChart;

import java.io.IOException;
import java.util.LinkedList;

import org.jfree.chart.ChartUtilities;
import org.w3c.dom.Document;

/**
 * Http图象处理器
 */
public class ImageProcessor implements ProcessorMBean {

	static LinkedList requestQueue = new LinkedList();
	
	static LinkedList historyQueue = new LinkedList();
	
	/**
	 * Upper bound in pixels for the requested width and height.
	 */
	private static final int MAX_DIMENSION = 1000;
	
    public ImageProcessor() {
    	
    }
    
    Logger logger = createLogger();
    
    public String getName(){ 
        return("SynchroESB Image XML Processor");
    }
    
    private Logger createLogger(){
        return Log.getLogger(getClass().getName());
    }

    /**
     * Synchronized, so only one chart is drawn at a time. Headers go out before the chart is
     * chosen, so later paths cannot change the status. Without the mbean variable the request is
     * handled like an unknown chart.
     */
    public synchronized void writeResponse(HttpOutputStream oStream, HttpInputStream iStream, Document doc) throws IOException{
    	
        String mbean = null;
        // Used when the request gives no width or height.
        int width = 400,height = 300;

		MbeanChart chart = null;
		
		mbean = iStream.getVariable("mbean"); 
		String swidth = iStream.getVariable("width");
		String sheight = iStream.getVariable("height");
		// Values are clamped: width=1500 gives 1000, and width=800 stays 800. Text that is not a
		// number throws NumberFormatException before any header is sent.
		if(swidth != null)
			width = Math.min(Integer.parseInt(swidth), MAX_DIMENSION);
		if(sheight != null)
			height = Math.min(Integer.parseInt(sheight), MAX_DIMENSION);
		String refresh = iStream.getVariable("refresh");

		oStream.setCode(200);
		oStream.setHeader("Content-Type", "image/jpeg");
		oStream.setHeader("Pragma", "No-cache");
		oStream.setHeader("Cache-Control", "no-cache");
		oStream.setHeader("Expires", "0");
		oStream.sendHeaders();

        // Names are matched exactly, case included.
        if ("JvmMonitor".equals(mbean)){
			  chart = new JvmMonitorChart();
        }else if ("CpuMonitor".equals(mbean)){
            chart = new CpuMonitorChart();
        }else if ("MemoryMonitor".equals(mbean)){
            chart = new MemoryMonitorChart();
        }else{
            // With no mbean variable the message reads "nullMBean has not been found."; writeError
            // ignores plain exceptions, so no body is written.
            Exception e = new Exception((new StringBuffer()).append(mbean).append("MBean has not been found.").toString());
            writeError(oStream, iStream, e);
            return;
        }
        
        if (chart != null){
            // refresh=true, in any case, resets the chart data and returns without drawing an
            // image.
            if(refresh != null && refresh.equalsIgnoreCase("true")){
				chart.refresh();
				Exception e = new Exception("The chart data has been renew.");
				writeError(oStream, iStream, e);
				return;
            }
            
			// Once the chart holds more points than Util.maxSize it is reset instead of drawn, so
			// this request gets no image.
			if(chart.getDataNum() > Util.maxSize){
				chart.refresh();
				Exception e = new Exception("The chart data has been renew.");
				writeError(oStream, iStream, e);
				return;
			}
			
            // Draws at full JPEG quality and the clamped size, building the chart from a fresh
            // data set.
            ChartUtilities.writeChartAsJPEG(oStream, 1.0F, chart.createChart(chart.createDataSet()), width, height, null);
        }
    }
    
    /**
     * Only an HttpException sets its own status and writes "error:" plus its message as HTML;
     * other exceptions write nothing.
     */
    public void writeError(HttpOutputStream oStream, HttpInputStream iStream, Exception e) throws IOException{
		if(e instanceof HttpException) {
		    oStream.setCode(((HttpException)e).getCode());
		    oStream.setHeader("Content-Type", "text/html");
		    oStream.setHeader("Pragma", "No-cache");
		    oStream.setHeader("Cache-Control", "no-cache");
		    oStream.setHeader("Expires", "0");
		    oStream.sendHeaders();
		    oStream.write((new StringBuffer()).append("error:").append(e.getMessage()).toString());
		}
	}

    public String preProcess(String path){
        // Maps the root path to /image and leaves every other path as given.
        if(path.equals("/")) path = "/image";
        return path;
    }

    public String notFoundElement(String path, HttpOutputStream oStream, HttpInputStream iStream) throws IOException, HttpException{
        // Always fails with a 404 that names the path.
        throw(new HttpException(404, (new StringBuffer()).append("Path ").append(path).append(" not found").toString()));
    }
}
