/*
 * Holds a result code and a message, which init sets together. A new object starts at code 0 with
 * an empty message, and the getters return the fields unchanged.
 */
package server;

/**
 * Result of one control request: the ack's result code and the message that goes with it. The
 * caller hands one in and the stream fills it when the request ends.
 */
public class ErrorInfo {
  public int iResultCode;
  public String sMessage;

  public ErrorInfo() {
    init(0, "");
  }

  public void init(int iResultCode, String sMessage) {
    this.iResultCode = iResultCode;
    this.sMessage = sMessage;
  }

  public int getResultCode() {
    return iResultCode;
  }

  public String getErrorMessage() {
    return sMessage;
  }
}
