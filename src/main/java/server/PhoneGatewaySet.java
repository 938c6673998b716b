/*
 * Holds the telephony gateways connected for one site and fans work out to them. Membership is by
 * object identity and lookups are by dotted IP address. Totals such as licenses and free lines are
 * sums over all gateways. Dials and the no-lines prompt both go through getBestAllocChoice.
 */
package server;

import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.Prompt;

import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PhoneGatewaySet {

    private static final Logger log = LoggerFactory.getLogger(PhoneGatewaySet.class);

    private Vector vGateways;
    private Site sit;

    public PhoneGatewaySet(Site sit) {
        vGateways = new Vector();
        this.sit = sit;
    }

    public PhoneGateway elementAt(int i) {
        Debug.assertx(0 <= i && i < size());
        return (PhoneGateway) vGateways.elementAt(i);
    }

    /**
     * Adding the same gateway twice returns false and leaves a single entry.
     */
    public boolean add(PhoneGateway g) {
        if (contains(g)) {
            return false;
        }
        vGateways.addElement(g);
        return true;
    }

    public void remove(PhoneGateway g) {
        vGateways.removeElement(g);
    }

    public int size() {
        return vGateways.size();
    }

    public boolean contains(PhoneGateway g) {
        int i = 0;
        while (i < size()) {
            if (g == elementAt(i)) {
                return true;
            }
            i++;
        }
        return false;
    }

    /**
     * Returns the first gateway with that address, or null. PhoneGateway relies on this to spot
     * reconnects and stale connections.
     */
    public PhoneGateway find(String sIPAddr) {
        int i = 0;
        while (i < size()) {
            if (elementAt(i).getDottedIPAddr().equals(sIPAddr)) {
                return elementAt(i);
            }
            i++;
        }
        return null;
    }

    public void updateTelephonyInfo(TelephonyInfo tiNew) {
        int i = 0;
        while (i < size()) {
            elementAt(i).updateTelephonyInfo(tiNew);
            i++;
        }
    }

    public void updateClusterInfo() {
        int i = 0;
        while (i < size()) {
            elementAt(i).updateClusterInfo();
            i++;
        }
    }

    /**
     * When no gateway in the site has a free line, the dial fails through PhoneMan with result 6.
     */
    public void dial(PhoneMan.DialEvent ev) {
        PhoneGateway g = getBestAllocChoice();
        if (g == null) {
            sit.getServer().getPhoneMan().allocFailed(ev);
        } else {
            g.dial(ev);
        }
    }

    /**
     * Returns null when the summed free lines are zero. Otherwise it scans from the first gateway
     * and replaces the current best whenever its isBetterChoice returns false for the next
     * gateway.
     */
    private PhoneGateway getBestAllocChoice() {
        if (getCountLinesAvailable() == 0) {
            return null;
        }
        PhoneGateway gBest = elementAt(0);
        int i = 1;
        while (i < size()) {
            if (!gBest.isBetterChoice(elementAt(i))) {
                gBest = elementAt(i);
            }
            i++;
        }
        return gBest;
    }

    public void startDChannelTrace() {
        int i = 0;
        while (i < size()) {
            elementAt(i).startDChannelTrace();
            i++;
        }
    }

    public int getCountLicenses() {
        int cLicenses = 0;
        int i = 0;
        while (i < size()) {
            cLicenses += elementAt(i).getCountLicenses();
            i++;
        }
        return cLicenses;
    }

    public int getCountLinesAvailable() {
        int cLines = 0;
        int i = 0;
        while (i < size()) {
            cLines += elementAt(i).getCountLinesAvailable();
            i++;
        }
        return cLines;
    }

    /**
     * With no gateways at all, the not-started prompt is used. When no line is free, the first
     * gateway explains why; otherwise the best choice does.
     */
    public Prompt getNoLinesAvailablePrompt() {
        if (size() == 0) {
            log.info("No telephony server started for site " + sit.getExtName());
            return new AtomPrompt("P.telephony_server_not_started");
        }
        PhoneGateway g = getBestAllocChoice();
        if (g == null) {
            return elementAt(0).getNoLinesAvailablePrompt();
        }
        return g.getNoLinesAvailablePrompt();
    }

    public TelStatusSet getTelStatusSet() {
        TelStatusSet tss = new TelStatusSet();
        int i = 0;
        while (i < size()) {
            tss.addMulti(elementAt(i).getTelStatus());
            i++;
        }
        return tss;
    }

    public StringSet getIPAddrs() {
        StringSet ssIP = new StringSet();
        int i = 0;
        while (i < size()) {
            ssIP.add(elementAt(i).getDottedIPAddr());
            i++;
        }
        return ssIP;
    }
}
