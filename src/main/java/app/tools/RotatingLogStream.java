/*
 * A PrintStream that also copies every written byte to a console stream and counts the bytes. When
 * the count passes the limit, it resets the count and rotates. Rotation copies xsl/system.txt into
 * a timestamped file under xsl/log and reopens xsl/system.txt as the new output.
 */
package app.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RotatingLogStream extends PrintStream {
	
	PrintStream console = null;
	/**
	 * 2097152 bytes is 2 × 1024 × 1024, i.e. 2 MiB.
	 */
	long rotationLimit = 2097152;
	long bytesWritten = 0;
	
	public RotatingLogStream(PrintStream con, OutputStream out) {
		super(out);
		this.console = con;
	}
	
	public void write(byte[] chrs, int startPos, int length) {
		super.write(chrs, startPos, length);
		this.console.write(chrs, startPos, length);
		this.bytesWritten+=length;
		if (this.bytesWritten>this.rotationLimit) { 
			// The count is reset before rotate runs, so a failed rotation still starts counting
			// again from zero.
			this.bytesWritten = 0; 
			this.rotate();
		}
	}
	
	public void write(int val) {
		super.write(val);
		this.console.write(val);
		this.bytesWritten++;
		if (this.bytesWritten>this.rotationLimit) { 
			this.bytesWritten = 0; 
			this.rotate(); 
		}
	}
	
	private void rotate() {
		try {
			File logFile = new File("xsl/system.txt");
			FileInputStream fis = new FileInputStream(logFile);
			byte[] buffer = new byte[fis.available()]; 
			fis.read(buffer);
			fis.close();
			File rotationDir = new File("xsl/log");
			if (!rotationDir.exists()) rotationDir.mkdir();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
			// The name carries a yyyyMMdd_HHmmss stamp, for example system20240101_120000.txt.
			File rotatedFile = new File("xsl/log/system"+dateFormat.format(new Date())+".txt");
			if (!rotatedFile.exists()) rotatedFile.createNewFile();
			FileOutputStream fos = new FileOutputStream(rotatedFile);
			fos.write(buffer);
			fos.flush();
			fos.close();
			// The current stream is closed and replaced by a new one on xsl/system.txt, which
			// starts that file empty. Any exception is printed and leaves out as it was when the
			// exception occurred.
			this.out.close();
			this.out = new FileOutputStream("xsl/system.txt");
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
}
