/*
 * Thread subclass that declares no members, so it has only the behavior of Thread.
 */
package updater;

public class PeerServers extends Thread {
}//PeerServers{}
