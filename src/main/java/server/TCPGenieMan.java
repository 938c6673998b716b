/*
 * Accepts TCP genie connections on the configured port, with 5100 as the default. It starts
 * listening only when the config marks this server as a TCP audio provider. Each accepted socket
 * becomes an RTPStream keyed by the peer's dotted IP. Speech ports are registered under the same
 * IP through setIPAddr, whichever arrives first. When both exist, the stream receives the speech
 * port's Nuance address and port. Accept handling is posted to the server queue, so the map
 * updates happen in dispatch rather than on the accepting thread.
 */
package server;

import com.syvario.voice.speech.api.ISpeechPort;

import java.net.Socket;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TCPGenieMan extends SocketMan {
    private static final Logger log = LoggerFactory.getLogger(TCPGenieMan.class);

    private Server s;
    private Hashtable htSpeechPort;
    private Hashtable htRTPStream;
    private static final int iDefaultPort = 5100;

    public TCPGenieMan(Server s) {
        super("TCPGenieMan", s.getConfig().getTCPGenieListeningPort(iDefaultPort));

        this.s = s;
        htSpeechPort = new Hashtable();
        htRTPStream = new Hashtable();
    }

    public void start() {
        if (s.getConfig().isTCPAudioProvider()) {
            super.start();
        }
    }

    public void accept(final Socket so) {
        class AcceptEvent extends Q.Event {
            private Socket so;

            public AcceptEvent(Socket so) {
                this.so = so;
            }

            public void dispatch() {
                RTPStream rs = new RTPStream(s, TCPGenieMan.this);
                // The key is the literal address string, so it must match the IP later given to
                // setIPAddr.
                String sIPAddr = so.getInetAddress().getHostAddress(); // without DNS lookup
                log.info("Accepted TCP genie connection from " + sIPAddr);
                // Could close an existing one for this IP if there
                // is one at this point.
                putStream(sIPAddr, rs);
                ISpeechPort sp;
                // Covers a speech port that was registered before this connection arrived.
                if ((sp = getSpeechPort(sIPAddr)) != null) {
                    bindSpeechPort(sp, rs);
                }
                rs.start(so);
            }

        }

        s.post(new AcceptEvent(so));
    }

    public void setIPAddr(ISpeechPort sp, String sIPAddr) {
        ISpeechPort spE = getSpeechPort(sIPAddr);
        // Identity comparison: registering the same port again for the IP does nothing, and a null
        // port removes the registration.
        if (spE != sp) {
            putSpeechPort(sIPAddr, sp);
            RTPStream rs = getStream(sIPAddr);
            if (rs != null && sp != null) {
                // This happens when a TCP genie
                // connects before the Speech port is
                // registered.
                bindSpeechPort(sp, rs);
            }
        }
    }

    public void handleStreamFailed(RTPStream rs) {
        log.info("TCP genie connection closed for " + rs.getIPAddr());
        // Removal is by IP, so the stream's getIPAddr must return the same string used when it was
        // stored.
        putStream(rs.getIPAddr(), null);
    }

    private void bindSpeechPort(ISpeechPort sp, RTPStream rs) {
        rs.setNuanceIPAddr(sp.getNuanceIPAddr(), sp.getNuancePortNo());
    }

    private ISpeechPort getSpeechPort(String sIPAddr) {
        return (ISpeechPort) htSpeechPort.get(sIPAddr);
    }

    private void putSpeechPort(String sIPAddr, ISpeechPort sp) {
        if (sp == null) {
            htSpeechPort.remove(sIPAddr);
        } else {
            htSpeechPort.put(sIPAddr, sp);
        }
    }

    private RTPStream getStream(String sIPAddr) {
        return (RTPStream) htRTPStream.get(sIPAddr);
    }

    private void putStream(String sIPAddr, RTPStream rs) {
        if (rs == null) {
            htRTPStream.remove(sIPAddr);
        } else {
            htRTPStream.put(sIPAddr, rs);
        }
    }


}
