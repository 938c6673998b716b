package server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class consumes stdout or stderr from an OS-native process.
 */
class StreamGobbler extends Thread {

    /**
     * Runs as its own thread so a native process's output is drained while the process runs. A
     * process writing to a full, unread pipe blocks.
     */
    private static final Logger log = LoggerFactory.getLogger(StreamGobbler.class);

    InputStream is;
    String sType;

    /**
     * Instantiates a new stream gobbler.
     *
     * @param is the stream to consume
     * @param sType the prefix for each logged line, may be null or empty
     */
    StreamGobbler(InputStream is, String sType) {
        this.is = is;
        this.sType = sType;
    }

        /**
         * {@inheritDoc}
         *
         * Read streams from the OS-native process and log each non-empty line
         */

    @Override
        public void run() {
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String sLine = null;
                // A null or empty sType logs lines with no prefix.
                String sPrefix = (sType != null && sType.length() > 0) ? sType + ": " : "";
                while ( (sLine = br.readLine()) != null)
                {
                  // Blank lines are skipped. An IOException ends reading silently.
                  if (!sLine.isEmpty()) {
                    log.info(sPrefix + sLine);
                  }
                }
                br.close();
            } catch (IOException ioe) {}
        }

}
