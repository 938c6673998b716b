package server;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;

/**
 * Simple class to read a mono 16-bit 8kHz canonical format WAVE file.
 */
public class WaveReader extends Thread {

    private String sFileName;
    private FileInputStream fis;
    private BufferedInputStream bis;
    private WaveFileHeader h;
    private short[] iSamples;
    private String sError;

    public WaveReader(String sFileName) {
        super("WaveReader");
        this.sFileName = sFileName;
    }

    /**
     * Returns an array with the file names of all type .wav
     * found in the given directory.
     */
    public static String[] list(String sDir) {
        return list(sDir, new WaveFileFilter());
    }

    /**
     * Returns an array with the file names of all type .wav
     * found in the given directory, excluding system prompts.
     */
    public static String[] listNonSystem(String sDir) {
        return list(sDir, new NonSystemWaveFileFilter());
    }

    /**
     * Returns the given file name minus its extension.
     */
    public static String getRootName(String sFileName) {
        File f = new File(sFileName);
        // Assumes a four-character extension such as ".wav": "hello.wav" gives "hello". A name
        // shorter than four characters makes substring throw.
        return f.getName().substring(0, f.getName().length() - 4);
    }

    /**
     * Never returns null: a missing or unlistable directory, or any exception from File.list,
     * yields an empty array.
     */
    private static String[] list(String sDir, FilenameFilter fi) {
        String[] sa;
        try {
            File f = new File(sDir);
            sa = f.list(fi);
        } catch (Exception e) {
            sa = null;
        }
        if (sa == null)
            sa = new String[0];
        // sDir is prepended as given, with no separator added, so it must already end in one for
        // the results to be usable paths.
        for (int i = 0; i < sa.length; i++)
            sa[i] = sDir + sa[i];
        return sa;
    }

    // ------------------------------------------------------------------
    // Attributes
    // ------------------------------------------------------------------

    /**
     * Look at the file name and return true if it names
     * a system prompt (starts with '$').
     **/

    public static boolean isSystemPrompt(String sPrompt) {
        // The empty string is not a system prompt; a null argument throws.
        return sPrompt.length() > 0 && sPrompt.charAt(0) == '$';
    }

    // ------------------------------------------------------------------
    // Thread Interface
    // ------------------------------------------------------------------

    public void start() {
        // Overrides Thread.start without calling super, so the read runs in the calling thread and
        // is finished when this returns. Afterwards getError() is null on success.
        try {
            h = new WaveFileHeader();
            fis = new FileInputStream(new File(sFileName));
            bis = new BufferedInputStream(fis);
            // On a bad header, read() has already recorded the error and closed the stream, so
            // return here without a second signalDone.
            if (!h.read()) {
                return;
            }
            readSamples();
        } catch (IOException e) {
            signalDone("Error opening or reading prompt file " + sFileName);
        }
        // Success is reported only when no earlier step recorded an error; otherwise the first
        // message would be overwritten with null.
        if (sError == null)
            signalDone(null);
    }

    // ------------------------------------------------------------------

    public short[] getSamples() {
        return iSamples;
    }

    public String getError() {
        return sError;
    }

    // ------------------------------------------------------------------

    private void readSamples() throws IOException {
        int cSamples = h.getCountSamples();
        iSamples = new short[cSamples];
        for (int i = 0; i < cSamples; i++)
            iSamples[i] = readShort();
    }

    // ------------------------------------------------------------------

    private void signalDone(String sError) {
        class PromptReadEvent extends Q.Event {
            private String sError;

            public PromptReadEvent(String sError) {
                this.sError = sError;
            }

            public void log() {
            }

            public void dispatch() {
            }
        }
        // Stores the outcome for getError(), where null means success. Closing bis also closes fis
        // beneath it.
        this.sError = sError;
        if (fis != null)
            try {
                bis.close();
            } catch (IOException e2) {
                // A failure while closing is ignored; the recorded read outcome stands.
                ;
            }
    }

    // ------------------------------------------------------------------
    // Implementation of WAVE format
    // ------------------------------------------------------------------

    private class WaveFileHeader {

        // Header information
        String sRIFF; // if this is not "RIFF" then this isn't a wave file
        int nFileLength; // length not counting the first 8 bytes
        String sWave; // if this is not "WAVE" then this isn't a wave file
        String sFmt; // if this is not "fmt<space>" it's not a wave file
        int nFmtLength; // number of bytes in this section
        short iFormat; // if this isn't 1, then we don't support it
        short cChannels; // we only support 1 channel
        int iSampleRate; // only 8000 is supported
        int iBytesPerSec;
        short iBlockAlign;
        short cBitsPerSample; // only 16 bits is supported
        String sData; // if this is not "data" it's not a wave file
        int nData; // number of bytes of data

        /**
         * Fields are read in the fixed order of the canonical 44-byte header. nFmtLength is not
         * used to skip anything, so a file with extra chunks before "data" fails the checks.
         */
        public boolean read() throws IOException {
            sRIFF = readString();
            nFileLength = readInt();
            sWave = readString();
            sFmt = readString();
            nFmtLength = readInt();
            iFormat = readShort();
            cChannels = readShort();
            iSampleRate = readInt();
            iBytesPerSec = readInt();
            iBlockAlign = readShort();
            cBitsPerSample = readShort();
            sData = readString();
            nData = readInt();
            if (!checkIsWave()) {
                signalDone("File " + sFileName + " is not a WAVE file in canonical form.");
                return false;
            }
            if (!checkIsMonoPCM()) {
                signalDone("File " + sFileName + " is not a mono 16-bit 8K samples/sec PCM file.");
                return false;
            }
            return true;
        }

        public boolean checkIsWave() {
            // File not a wave file?
            if (!sRIFF.equals("RIFF"))
                return false;
            if (!sWave.equals("WAVE"))
                return false;
            // The trailing space is part of the four-byte tag.
            if (!sFmt.equals("fmt "))
                return false;
            return true;
        }

        public boolean checkIsMonoPCM() {
            if (iFormat != 1) // not PCM?
                return false;
            if (cChannels != 1) // this one not mono?
                return false;
            if (iSampleRate != 8000) // not 8kHZ?
                return false;
            if (cBitsPerSample != 16)
                return false;
            // This field needs to be meaningful for this to be a WAVE file.
            if (!sData.equals("data"))
                return false;
            return true;
        }

        public int getCountSamples() {
            // Two bytes per 16-bit sample: nData 40000 gives 20000, capped at cMaxSamples (16000),
            // which is two seconds at 8000 samples per second.
            return Math.min(h.nData / (cBitsPerSample / 8), cMaxSamples);
        }

    }

    // ------------------------------------------------------------------
    // Utility - To filter out the list of WAVE files.
    // ------------------------------------------------------------------

    private static class WaveFileFilter implements FilenameFilter {
        public boolean accept(File fDir, String sFileName) {
            // Needs at least one character before the extension, so ".wav" alone is rejected. Case
            // is ignored, so "A.WAV" passes.
            return (sFileName.length() > 4 && sFileName.substring(sFileName.length() - 4).equalsIgnoreCase(".wav"));
        }
    }

    private static class NonSystemWaveFileFilter extends WaveFileFilter {
        public boolean accept(File fDir, String sFileName) {
            // isSystemPrompt sees the bare file name here, not a path.
            return (super.accept(fDir, sFileName) && !isSystemPrompt(sFileName));
        }
    }

    // ------------------------------------------------------------------
    // Low-level I/O operations
    // ------------------------------------------------------------------

    private String readString() throws IOException {
        byte[] byFour = new byte[4];
        bis.read(byFour);
        return new String(byFour);
    }

    private int readInt() throws IOException {
        byte[] byFour = new byte[4];
        bis.read(byFour);
        // Little-endian: bytes 0x40 0x1F 0x00 0x00 give 8000.
        return toInt(byFour[0]) | (toInt(byFour[1]) << 8) | (toInt(byFour[2]) << 16) | (toInt(byFour[3]) << 24);
    }

    private short readShort() throws IOException {
        byte[] byTwo = new byte[2];
        bis.read(byTwo);
        // Little-endian and signed: 0xFF 0x7F gives 32767, and 0x00 0x80 gives -32768.
        return (short) (toInt(byTwo[0]) | (toInt(byTwo[1]) << 8));
    }

    private int toInt(byte by) {
        // Maps a signed byte to 0..255 so that OR-ing does not spread sign bits: -1 becomes 255.
        return (by < 0 ? 256 + by : by);
    }

    // ------------------------------------------------------------------

    // Upper bound on the number of samples read from a file
    public static final int cMaxSamples = 16000; 
}
