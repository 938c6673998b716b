/*
 * Plays and records audio files on a fixed pool of 64 numbered channels through native methods.
 * start must run before anything else, because it loads the library, initializes the native side
 * and builds the Channel array. open hands out the first free channel index, and callers pass that
 * index to play, record, rewind, stop and close. Each Channel keeps its own sample position in
 * Java, taken from the native stop call and used as the starting point of the next play or record.
 * A background thread waits in a native loop, and playComplete posts an event onto the server
 * queue, where the channel's listener is called.
 */
package server;

/**
 * Plays and records audio files on numbered channels through the native
 * audio recorder library.
 */

public class AudioRecorder {
    public static final int cMaxAudioChannels = 64;
    public static final int cSamplesPerSec = 8000;

    private Server s;
    private int iBaseAudioPort; // audio ports are incremented per
    // channel starting here

    private Channel[] cha; // audio channels

    private native static boolean _init(String sHostName, int iBaseAudioPort);



    private native boolean _open(int iChannel, String sFileName,
            String sIPAddr,
            int iPort, boolean bReadOnly, boolean bCreate);

    private native void _close(int iChannel);

    private native boolean _start(int iChannel, boolean bRecord, int iSample);

    private native int _stop(int iChannel);

    private native String _getError();

    private native void _checkPlayCompleteLoop();

    public AudioRecorder(Server s) {
        this.s = s;
    }

    public void start() {
        NetworkMan.getHostName();
        String sLibFile = ServerConfig.getSyvarioHome() + "/server/lib/audiorecorder.dll";
        try {
            System.load(sLibFile);
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.iBaseAudioPort = this.s.getConfig().getBaseAudioRecorderPortNo();
        // The native side is initialized with this host's name and the base port, and a failure is
        // reported with the native error text.
        if (!_init(NetworkMan.getHostName(), this.iBaseAudioPort)) {
            Debug.fail("Error intializing audio recorder: " + _getError());
        }

        this.cha = new Channel[cMaxAudioChannels];
        // Channels are created once, one per index, and are reused through the bInUse flag.
        for (int iChannel = 0; iChannel < cMaxAudioChannels; iChannel++) {
            this.cha[iChannel] = new Channel(iChannel);
        }

        // This thread stays inside the native loop for as long as it runs.
        new CheckPlayCompleteThread().start();
    }

    public int getPortNo(int iChannel) {
        // Each channel's port is offset from the base, so with a base of 6000, channel 3 uses
        // 6003.
        return this.iBaseAudioPort + iChannel;
    }

    /**
     * @return the channel or -1 if none available
     */

    public int open(String sFileName, String sIPAddr, int iPort,
            boolean bReadOnly, boolean bCreate) {

        // Scans from index 0 and returns the first free channel, or -1 when all 64 are open.
        int iChannel = findUnusedChannel();
        if (iChannel == -1)
            return -1;

        this.cha[iChannel].open(sFileName, sIPAddr, iPort, bReadOnly, bCreate);
        return iChannel;
    }

    private int findUnusedChannel() {
        for (int i = 0; i < cMaxAudioChannels; i++) {
            if (!this.cha[i].bInUse) {
                return i;
            }
        }

        return -1;
    }

    /**
     * These pass-through methods do no range check; the index must come from open, and a value
     * outside 0 to 63 throws ArrayIndexOutOfBoundsException.
     */
    public void close(int iChannel) {
        this.cha[iChannel].close();
    }

    public void play(int iChannel, Listener l) {
        this.cha[iChannel].play(l);
    }

    public void record(int iChannel) {
        this.cha[iChannel].record();
    }

    public void rewind(int iChannel, int cMillis) {
        this.cha[iChannel].rewind(cMillis);
    }

    public void stop(int iChannel) {
        this.cha[iChannel].stop();
    }

    public int getRecordingLength(int iChannel) {
        return this.cha[iChannel].getRecordingLength();
    }

    /**
     * @param iChannel
     *            0 indexed channel
     */

    public void playComplete(int iChannel) {
        class PlayCompleteEvent extends Q.Event {
            private int iChannel;

            public PlayCompleteEvent(int iChannel) {
                this.iChannel = iChannel;
            }

            @Override
            public void log() {
            }

            @Override
            public void dispatch() {
                // The listener is set only by play, so a channel that has never been played has
                // none. Otherwise the listener from its last play is used.
                if (AudioRecorder.this.cha[this.iChannel].l != null) {
                    AudioRecorder.this.cha[this.iChannel].l.playComplete();
                }
            }

        }
        // The event is posted rather than dispatched here, so the listener runs on the server
        // queue, as the Listener contract states.
        this.s.post(new PlayCompleteEvent(iChannel));
    }

    /**
     * constantly waits for audio recorder service to report on play complete
     * events
     *
     */

    private class CheckPlayCompleteThread extends Thread {
        public CheckPlayCompleteThread() {
            super("CheckPlayComplete");
        }

        public void run() {
            _checkPlayCompleteLoop();
        }
    }

    private class Channel {
        private int iChannel;

        private String sFileName;
        private String sIPAddr;
        private int iPort;
        /**
         * Holds the position in samples where the next play or record starts; stop updates it, and
         * open and rewind reset or move it.
         */
        private int iSample; // sample pointer

        private boolean bRunning; // playing or recording?
        private boolean bInUse; // channel in use?
        private Listener l; // non-null if playback and non-null
        // listener

        public Channel(int iChannel) {
            this.iChannel = iChannel;
        }

        public void open(String sFileName, String sIPAddr, int iPort,
                boolean bReadOnly, boolean bCreate) {
            this.sFileName = sFileName;
            this.sIPAddr = sIPAddr;
            this.iPort = iPort;
            this.iSample = 0;

            // The channel is marked taken before the native open, so findUnusedChannel will not
            // hand it out again.
            this.bInUse = true;

            if (!_open(this.iChannel, sFileName, sIPAddr, iPort,
                    bReadOnly, bCreate))

            {
                Debug.fail(_getError());
            }
        }

        public void close() {
            // Stopping first saves the position and halts native playback before the channel is
            // freed.
            stop();
            this.bInUse = false;
            _close(this.iChannel);
        }

        public void play(Listener l) {
            this.l = l;
            playOrRecord(false);
        }

        public void record() {
            playOrRecord(true);
        }

        public void rewind(int cMillis) {
            stop();
            // -1 rewinds to the start. Otherwise 8 samples are taken off per millisecond and the
            // result is clamped at 0, so from 16000 a 500 ms rewind gives 12000.
            if (cMillis == -1) {
                this.iSample = 0; // rewind all
            } else {
                this.iSample = Math.max(0, this.iSample
                        - (cSamplesPerSec / 1000) * cMillis);
            }
        }

        public void stop() {
            if (this.bRunning) {
                // The native stop returns the current sample position, which becomes the resume
                // point.
                this.iSample = _stop(this.iChannel);
                this.bRunning = false;
            }
        }

        public int getRecordingLength() {
            // return length of recording in ms

            return this.iSample * 1000 / cSamplesPerSec;
        }

        private void playOrRecord(boolean bRecord) {
            // Any run in progress is stopped first, so its position is saved before the restart.
            stop();
            if (!_start(this.iChannel, bRecord, this.iSample)) {
                Debug.fail("Error starting channel " + this.iChannel + " for record:" + _getError());
            }
            this.bRunning = true;
        }

    }

    public interface Listener {
        /**
         * this gets called on Q by AudioRecorder
         */

        public void playComplete();
    }

}
