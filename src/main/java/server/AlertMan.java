/*
 * Keeps a map from alert client IDs to session numbers. Delivery acknowledgements, read
 * acknowledgements and responses are forwarded to the server stream, tagged with the session of
 * the message's client.
 */
package server;

import java.util.Hashtable;

public class AlertMan
{
   public final static int acDelivered = 0;  // alert access - delivered only
   public final static int acRead = 1;  // alert access - delivered and read

   private Server s;
   private Hashtable htClient;   // map clientID (application-defined string) to integer session

   public AlertMan(Server s) {
      this.s = s;
      htClient = new Hashtable();
   }


   public void registerAlertClient (int iSession, String sClientID, boolean bRegister) {
      // Registering the same client ID again replaces its session, and unregistering removes it.
      if (bRegister)
         htClient.put(sClientID, new Integer(iSession));
      else
         htClient.remove(sClientID);
   }



   public void notifyDelivered(TMessage m, User u) {
      // Delivered and read notices differ only in the ack code sent.
      notifyAck(m, u, acDelivered);
   }

   public void notifyRead(TMessage m, User u) {
      notifyAck(m, u, acRead);
   }


   public void sendResponse(TMessage m, User u, String sResponse) {
      String sClientID = m.getClientID();
      s.getServerStream().notifyAlertResponse(getSession(sClientID), sClientID, m.getMessageID(), u.getName(), sResponse);
   }

   private int getSession(String sClientID) {
      Integer i = (Integer)htClient.get (sClientID);
      // Clients that were never registered, or have since been unregistered, get session 0.
      return i == null ? 0 : i .intValue();
   }



   private void notifyAck(TMessage m, User u, int iAckCode) {
      String sClientID = m.getClientID();
      s.getServerStream().notifyAlertAck(getSession(sClientID), sClientID, m.getMessageID(), u.getName(), iAckCode);
   }

}
