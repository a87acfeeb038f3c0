/*
 * Loads a license from a properties file in the working directory, or from a given stream, and
 * keeps the resulting ConnectionInfo. Checking happens in the LicenseInfo constructor, so a bad
 * date, host or product check surfaces as a LicenseException. initialize builds the one shared
 * instance that getInstance returns, and getInstance gives null until then. On any license failure
 * initialize prints the error and the host id, waits for a key on standard input and ends the
 * process.
 */
package app.core;

import I18N.I18NTools;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;

public final class LicenseManager {

    public static final String LICENSE_FILE_NAME = "evvodexLicense.bin";

    private static LicenseManager instance = null;

    private ConnectionInfo license;
    /**
     * Set when the manager is built and handed to LicenseInfo as the current time, so dates are
     * checked against that moment.
     */
    private long createdTime = new Date().getTime();


    /**
     * Creates the LicenseManager. This will verify that a valid license file
     * exists, and spit an error and quit if one is not found.
     *
     * @throws LicenseException
     */
    public LicenseManager() throws LicenseException {


        FileInputStream fileIn = null;
        try {

            // A relative name, so the file is looked up in the process's working directory.
            fileIn = new FileInputStream(LICENSE_FILE_NAME);
        } catch (FileNotFoundException e) {
            throw  new LicenseException(I18NTools
                    .getString("com.evvodex", "I18N.17"));
        } catch (SecurityException se) {
            throw new LicenseException(I18NTools
                    .getString("com.evvodex", "I18N.171"));
        }

        DataInputStream in = new DataInputStream(fileIn);

        load(in);
        try {
            in.close();
        } catch (IOException ioe) {
            System.err.println(I18NTools
                .getString("com.evvodex", "I18N.172") + ioe);
        }


    }

		
		   /**
        * Creates the LicenseManager from the given stream.
        *
        * @throws LicenseException
        */
   public LicenseManager(InputStream in) throws LicenseException {


			// The caller keeps ownership of this stream; it is not closed here.
			load(in);


		}

    private void load(InputStream in) throws LicenseException {


            try {

                Properties props = new Properties();
                // Reads key=value lines; a read failure becomes a LicenseException, while a
                // missing key reaches LicenseInfo as null.
                props.load(in);
                license = new LicenseInfo(props, createdTime);

            } catch (IOException e) {
                throw new  LicenseException(I18NTools
                    .getString("com.evvodex", "I18N.173"));
            }
        }

    /**
     * getInstance
     *
     * @return LicenseManager
     */
    public static LicenseManager getInstance() {
        return instance;

    }

    /**
     *  returns the current license
     *
     * @return ConnectionInfo
     *
     */
    public ConnectionInfo getLicense() {
        return license;
    }


    public static synchronized void exitWithError(String error) {

          

          System.err.println();
          System.err.println(I18NTools
                    .getString("com.evvodex", "I18N.174") + error);
				System.err.println();
				System.err.println(I18NTools
                    .getString("com.evvodex", "I18N.175") + "[" +LicenseUtil.getHostId()+"],"+
                                 I18NTools
                    .getString("com.evvodex", "I18N.176") );


          // waitAndExit blocks for one byte of standard input and exits with status 0; the exit
          // with status 1 runs only if that read throws.
          waitAndExit();
          System.exit(1);
    }


    public static void initialize() {

        try {

            // A second call counts as a license error, so it also ends the process through
            // exitWithError.
            if (instance != null) {
                throw new LicenseException(I18NTools
                    .getString("com.evvodex", "I18N.177"));

            } else instance = new LicenseManager();

        } catch (LicenseException lice) {
            exitWithError(lice.getMessage());

        }
    }

    private static void waitAndExit() {

        try {
            InputStream in = new BufferedInputStream(System.in);
            in.read();
            System.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
