/*
 * Holds the settings of an audio session and serializes them to a binary stream in one of two
 * layouts. The static factory get picks the layout: AS4 writes each peer address as a 4-byte int,
 * and AS6 writes 16 raw address bytes. Both layouts write the same fields in the same order: mode,
 * vocoder type and peer count, then one address and port per peer, then packets per chunk and the
 * force-speaker flag. toString gives a readable form of the same fields.
 */
package server;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;

public abstract class AudioSettings {
    /**
     * Only ipOthers[0] decides the layout. With cOthers 0 the array is not read and AS6 is chosen.
     * A single IPv4 peer, with a 4-byte address, gives AS4.
     */
    public static AudioSettings get(int iMode, int iVocoderType, int cOthers, InetAddress []ipOthers, int []iPortOthers, int cPacketsPerChunk, boolean bForceSpeaker) {
        if (cOthers != 0 && ipOthers[0].getAddress().length <= 4)
            return new AS4(iMode, iVocoderType, cOthers, ipOthers, iPortOthers, cPacketsPerChunk, bForceSpeaker);
        else
            return new AS6(iMode, iVocoderType, cOthers, ipOthers, iPortOthers, cPacketsPerChunk, bForceSpeaker);
    }
    
    public abstract void write(DataOutputStream dos) throws IOException;
    
    public String toString() {
        String s = "Mode="+iMode + " VocoderType="+iVocoderType+" cOthers=" + cOthers;
        for (int i = 0; i < cOthers; i++) {
            s += " ipOthers["+i+"]="+ipOthers[i].getHostAddress();
            s += " iPortOthers["+i+"]="+iPortOthers[i];
        }
        s += " cPacketsPerChunk="+cPacketsPerChunk + " ForceSpeaker="+bForceSpeaker;
        return s;
    }
    
    public static final int vtMuLaw = 1;
    public static final int vtVoiceAge = 2;
    
    /**
     * Keeps references to the caller's arrays, not copies. Both arrays need at least cOthers
     * entries, because write and toString index them up to cOthers-1.
     */
    protected AudioSettings(int iMode, int iVocoderType, int cOthers, InetAddress []ipOthers, int []iPortOthers, int cPacketsPerChunk, boolean bForceSpeaker) {
        this.iMode = iMode;
        this.iVocoderType = iVocoderType;
        this.cOthers = cOthers;
        this.ipOthers = ipOthers;
        this.iPortOthers = iPortOthers;
        this.cPacketsPerChunk = cPacketsPerChunk;
        this.bForceSpeaker = bForceSpeaker;
    }
    
    public final static int mUnicast = 1;
    public final static int mMulticastTX = 2;
    public final static int mMulticastRX = 3;
    public final static int mMulticastRY = 4;
    
    protected int iMode;
    protected int iVocoderType;
    protected int cOthers;
    protected InetAddress ipOthers[];
    protected int iPortOthers[];
    
    protected int cPacketsPerChunk;
    protected boolean bForceSpeaker;
    
    public static class AS4 extends AudioSettings {
        /**
         * writeShort keeps only the low 16 bits of each int. With one peer this writes
         * 2+2+2+(4+2)+2+1 = 15 bytes.
         */
        public void write(DataOutputStream dos) throws IOException {
            dos.writeShort(iMode);
            dos.writeShort(iVocoderType);
            dos.writeShort(cOthers);
            for (int i = 0; i < cOthers; i++) {
                dos.writeInt(NetworkMan.getIPAddr(ipOthers[i]));
                dos.writeShort(iPortOthers[i]);
            }
            dos.writeShort(cPacketsPerChunk);
            dos.writeBoolean(bForceSpeaker);
        }

        public AS4(int iMode, int iVocoderType, int cOthers, InetAddress[] ipOthers, int[] iPortOthers, int cPacketsPerChunk, boolean bForceSpeaker) {
            super(iMode, iVocoderType, cOthers, ipOthers, iPortOthers, cPacketsPerChunk, bForceSpeaker);
        }
    }
    
    public static class AS6 extends AudioSettings {
        /**
         * With one peer this writes 2+2+2+(16+2)+2+1 = 27 bytes.
         */
        public void write(DataOutputStream dos) throws IOException {
            dos.writeShort(iMode);
            dos.writeShort(iVocoderType);
            dos.writeShort(cOthers);
            for (int i = 0; i < cOthers; i++) {
                // Copies the first 16 bytes of the address array returned by getAddress.
                dos.write(ipOthers[i].getAddress(), 0, 16);
                dos.writeShort(iPortOthers[i]);
            }
            dos.writeShort(cPacketsPerChunk);
            dos.writeBoolean(bForceSpeaker);
        }

        public AS6(int iMode, int iVocoderType, int cOthers, InetAddress[] ipOthers, int[] iPortOthers, int cPacketsPerChunk, boolean bForceSpeaker) {
            super(iMode, iVocoderType, cOthers, ipOthers, iPortOthers, cPacketsPerChunk, bForceSpeaker);
        }
    }
}
