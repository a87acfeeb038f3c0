/*
 * Static helpers that turn an exception's stack trace into a string and copy files or directory
 * trees. copyRecursively walks a tree and passes each plain file to copyFile, which does the byte
 * copy.
 */
package app.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;

public class FileUtils {
  public static String stackTraceToString(Exception x) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    PrintWriter writer = new PrintWriter(baos);

    // The trace is printed into an in-memory buffer, and the flush pushes any text still held by
    // the writer into it before it is read back.
    x.printStackTrace(writer);
    writer.flush();

    String trace = baos.toString();

    // cut the trace off at the first mx4j frame
    int index = trace.indexOf("mx4j");

    if (index != -1) {
      trace = trace.substring(0, index) + "...";
    }

    return trace;
  }

  public static void copyRecursively(File source, File target) throws Exception {
    String pathSeparator = File.separator;

    // If the target directory cannot be created, the call returns without copying anything.
    if (!target.exists()) {
      if (!target.mkdirs()) {
        return;
      }
    }

    if (source.isFile()) {
      File targetFile = new File(target.getPath() + pathSeparator + source.getName());
      copyFile(source, targetFile);
    } else if (source.isDirectory()) {
      File[] files = source.listFiles();
      for (int i = 0; i < files.length; i++) {
        File nextSource = files[i];
        // Each child goes under target/<source directory name>, so copying directory "a" into
        // "out" puts a/f at out/a/f and a/b/g at out/a/b/g.
        File nextTarget = new File(target.getPath() + pathSeparator + source.getName());
        copyRecursively(nextSource, nextTarget);
      }
    }
  }

	public static void copyFile(File source, File target) throws Exception {
		FileInputStream sourceStream = new FileInputStream(source);
		// The whole source is read into one buffer, sized from available(), before the target is
		// touched.
		byte[] buffer = new byte[sourceStream.available()];
		sourceStream.read(buffer);
		sourceStream.close();
		// An existing target is deleted before a new stream writes the buffer, and the finally
		// block closes that stream even if the write fails.
		if (target.exists())
			target.delete();
		FileOutputStream targetStream = new FileOutputStream(target);
		try {
			targetStream.write(buffer);
			targetStream.flush();
		} finally {
			targetStream.close();
		}
	}

}
