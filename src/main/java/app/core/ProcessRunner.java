/*
 * Runs an external command through Runtime.exec and collects its standard output as lines, keeping
 * at most one child process in a field shared by the start, stop and read methods.
 */
package app.core;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

public class ProcessRunner {

    Process process;

    public ProcessRunner() {

    }

    // run the command and return its output, one line per element
    public Vector execAndReadLines(String cmd) {

        try {
            // startProcess swallows its own failures, leaving process null, so the getErrorStream
            // call below throws and the method returns null.
            this.startProcess(cmd);
        } catch (Exception e) {
            return null;
        }

        Vector ret = new Vector();

        try {
            final InputStream err = process.getErrorStream();
            // Draining stderr on its own thread stops a child that writes a lot there from filling
            // the pipe and stalling while stdout is read; as a daemon it does not keep the JVM
            // running.
            Thread drain = new Thread() {
                public void run() {
                    try {
                        byte[] buf = new byte[4096];
                        while (err.read(buf) != -1) { }
                        err.close();
                    } catch (Exception e) {
                    }
                }
            };
            drain.setDaemon(true);
            drain.start();
            DataInputStream in = new DataInputStream(process.getInputStream());
            BufferedReader d = new BufferedReader(new InputStreamReader(in));
            // The loop ends only when the child closes its standard output.
            for (String l = d.readLine(); l!= null; l = d.readLine()) {
                ret.addElement(l);
            }

            d.close();
        } catch (Exception e) {
            return null;
        }


        return ret;
    }

    public void startProcess(String cmd){
        try {
            if (process != null) {
                this.stopProcess();
            }
            // Any earlier child is destroyed first, so the field never loses track of a running
            // process.
            process = Runtime.getRuntime().exec(cmd);
        } catch (Exception e) {
            System.out.println(e.toString());
        }
     
    }

    public void stopProcess() {
        if (process != null) {
            process.destroy();
            process = null;
        }
    }
}
