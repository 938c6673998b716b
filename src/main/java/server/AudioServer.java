/*
 * Wraps a native audio server library behind a class whose methods pass a channel index straight
 * through to native calls for TCP connections, silence playback and file playback. init loads the
 * library and initializes it, and only when that succeeds does it start a thread that waits in the
 * native prompt-played loop. Subclasses supply promptPlayed; the Test subclass just prints the
 * channel, and main uses it to play one file.
 */
package server;

public abstract class AudioServer {
    public static final int cMaxAudioChannels = 100;

    private native static boolean _init(String sLocalIPAddr);

    private native boolean _establishTCPConnection(int iChannel, String sIPAddr,
            int iPort);

    private native boolean _startTCPSilencePlay(int iChannel);

    private native boolean _startPlay(int iChannel, String sFileName,
            String sIPAddr, int iPort);

    private native boolean _startTCPPlay(int iChannel, String sFileName);

    private native void _endPlay(int iChannel);

    private native void _endTCPSilencePlay(int iChannel);

    private native void _closeTCPConnection(int iChannel);

    private native void _checkPromptPlayedLoop();

    public boolean init() {
        // The no-argument form passes an empty local IP address to the native init.
        return init("");
    }

    public boolean init(String sLocalIPAddr) {
        String sLibFile = ServerConfig.getSyvarioHome() + "/server/lib/audioserver.dll";
        try {
            System.load(sLibFile);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // When the native init fails, false is returned and the prompt-played thread is never
        // started.
        if (!_init(sLocalIPAddr))
            return false;

        new PromptPlayedThread().start();
        return true;

    }

    public boolean establishTCPConnection(int iChannel, String sIPAddr,
            int iPort) {
        return _establishTCPConnection(iChannel, sIPAddr, iPort);
    }

    public boolean startTCPSilencePlay(int iChannel) {
        return _startTCPSilencePlay(iChannel);
    }

    public boolean startPlay(int iChannel, String sFileName, String sIPAddr,
            int iPort) {
        return _startPlay(iChannel, sFileName, sIPAddr, iPort);
    }

    public boolean startTCPPlay(int iChannel, String sFileName) {
        return _startTCPPlay(iChannel, sFileName);
    }

    public void endPlay(int iChannel) {
        _endPlay(iChannel);
    }

    public void endTCPSilencePlay(int iChannel) {
        _endTCPSilencePlay(iChannel);
    }

    public void closeTCPConnection(int iChannel) {
        _closeTCPConnection(iChannel);
    }

    abstract public void promptPlayed(int iChannel);

    private class PromptPlayedThread extends Thread {
        public PromptPlayedThread() {
            super("PromptPlayed");
        }

        @Override
        public void run() {
            // This thread is blocked inside the native loop for its whole life.
            _checkPromptPlayedLoop();
        }
    }

    public static class Test extends AudioServer {
        @Override
        public void promptPlayed(int iChannel) {
            System.out.println("Prompt played channel " + iChannel);
        }

    }

    public static void main(String[] saArgs) {
        try {
            Test t = new Test();
            t.init("");
            t.startPlay(0, "v:/syvario/ab/WhatTimeIsIt.wav", "192.168.1.16",
                    5000);
            // The sleep keeps the process alive for 30 seconds so playback can run, since main
            // returns right after starting it.
            Thread.sleep(30000);
        } catch (Exception e) {
            Debug.fail(e);
        }

    }

}
