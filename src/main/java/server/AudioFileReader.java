package server;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.apache.commons.codec.binary.Base64;

/**
 *
 * Reads an audio file into base 64 mu-law encoded blocks.
 *
 */

public class AudioFileReader
{
    private String sFileName;
    private AudioInputStream is;
    private Base64 b64;

    // intermediate in memory data

    private byte[] byaBlock;
    private byte[] byaSample;

    private static final int nBytesPerSample = 2;
    /**
     * 6000 samples at 8000 samples/s is 750 ms. Each sample becomes one mu-law byte, so a block is
     * 6000 bytes.
     */
    private static final int cMaxSamplesPerBlock = 6000; // = 750 ms

    public AudioFileReader(String sFileName) {
        this.sFileName = sFileName;
        this.byaBlock = new byte[cMaxSamplesPerBlock];
        this.byaSample = new byte[nBytesPerSample];
        this.b64 = new Base64();
    }

    /**
     *
     * Read .wav file and return array of base 64 encoded mu-law encoded 750 ms
     * blocks.
     */

    public List<String> readBase64Blocks() {
        try {
            this.is = AudioSystem.getAudioInputStream(new File(this.sFileName));
            checkFileFormat();

            // now read in blocks

            List<String> ssBlocks = new ArrayList<String>();
            // Stops at the first read that yields no samples. An empty file gives an empty list.
            while (readBlock(ssBlocks))
                ;

            return ssBlocks;
        } catch (Exception e) {
            Debug.fail("Could not open .wav file " + this.sFileName + ": " + e);
            return null;
        }
    }

    private void checkFileFormat() throws Exception {
        // check that file is 8K 16 bit signed

        AudioFormat af = this.is.getFormat();
        // Only 8000 Hz, mono, 16-bit signed PCM is accepted. readBlock combines each pair of bytes
        // low byte first.
        if (af.getSampleRate() != 8000 || af.getSampleSizeInBits() != 16 || af.getChannels() != 1
                || af.getEncoding() != AudioFormat.Encoding.PCM_SIGNED)

        {
            throw new Exception("Error reading .wave file " + this.sFileName
                    + ".  " + "Must be signed PCM single channel " + "with 8K sample rate and 16 bits per sample");
        }
    }

    private boolean readBlock(List<String> ssBlocks)
            throws Exception {
        // read till block complete or end of file (which ever is
        // first

        int cRead = 0;
        while (cRead < cMaxSamplesPerBlock && this.is.read(this.byaSample) != -1) {
            // toInt stops the low byte from sign-extending. For example, bytes 0x34, 0x12 give
            // 0x1234, and 0xFF, 0x00 give 255 rather than -1.
            short iSample = (short) (toInt(this.byaSample[0]) | (toInt(this.byaSample[1]) << 8));
            this.byaBlock[cRead] = toMuLaw(iSample);
            cRead++;
        }

        if (cRead == 0) {
            return false;
        }

        byte[] byaRead = new byte[cRead];
        System.arraycopy(this.byaBlock, 0, byaRead, 0, cRead);
        // Commons Codec chunked output inserts line breaks every 76 characters.
        byte[] byaBase64 = this.b64.encodeBase64(byaRead, true);
        ssBlocks.add(new String(byaBase64));
        return true;
    }

    private int toInt(byte by) {
        // Maps -128..-1 to 128..255. For example, -1 becomes 255.
        return by >= 0 ? by : 256 + by;
    }

    /**
     * Converts a 16 bit linear sample to mu-law.
     */

    public static byte toMuLaw(short iSample) {
        // The clip keeps magnitude plus bias within a short: 32635 + 132 (0x84) = 32767.
        short iBias = 0x84; /* Bias for linear code. */
        short iClip = 32635;

        short iTemp;
        int iSign;
        int iExp;
        byte byMu;
        int iMantissa;

        /* Get the sample into sign-magnitude. */
        iSign = (iSample >> 8) & 0x80; /* set aside the sign */
        if (iSign != 0) {
            iSample = (short) -iSample; /* get magnitude */
        }
        if (iSample > iClip) {
            iSample = iClip; /* clip the magnitude */
        }

        /* Convert from 16 bit linear to ulaw. */
        iSample = (short) (iSample + iBias);
        iTemp = (short) (iSample << 1);
        iExp = 7;
        // The segment number is the position of the highest set bit of the biased magnitude.
        // Worked example: sample 0 becomes 132, giving segment 0, mantissa 0 and an encoded byte
        // of 0xFF after inversion.
        while (iExp > 0 && (iTemp & 0x8000) == 0) {
            iTemp <<= 1;
            iExp--;
        }
        iTemp = (short) (iSample >> (iExp + 3));
        iMantissa = iTemp & 0xf;
        byMu = (byte) (iSign | (iExp << 4) | (iMantissa));
        return (byte) ~byMu;
    }
}
