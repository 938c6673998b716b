package server;

import com.syvario.voice.server.call.manager.state.ConfirmResult;
import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.Prompt;

abstract class PhoneNumberResult extends ConfirmResult
{
  protected PhoneNumber pn;

  /**
   * Public constructor for the phone number result.
   *
   * @param r        recognizer
   * @param iInterp  interpretation #
   */
  public PhoneNumberResult(Recognizer r, int iInterp)
  {
    super(r, iInterp);
    Party p = r.getParty();
    String sType = getValue("snPhoneNumberType");
    String sExtension = getValue("snExtension");
    String sArea = getValue("snArea");
    String sSubscriber = getValue("snSubscriber");
    // Extension types are resolved against the party's connected site and all other types against
    // its local site. The PIN always comes from the party.
    Site sit = (isExtensionType(sType) ? p.getConnectedSite() : p.getLocalSite());
    this.pn = PhoneNumber.create(sit, sType, sExtension, sArea, sSubscriber, p.getPIN());
    r.logDetail("Constructing PhoneNumberResult. pn=", this.pn);
  }

  /**
   * Indicates whether the given phone number type is an extension type, which is
   * resolved against the party's connected site rather than its local site.
   * @param sType phone number type
   * @return true if the phone number is an {@link PhoneNumber#pntExtension} or {@link PhoneNumber#pntNullExtension}
   * type, or false otherwise
   */
  private boolean isExtensionType(String sType)
  {
    // These strings must match entries of PhoneNumber.saTypes, or the chosen site will not agree
    // with the type that create builds.
    return (sType.equals("Extension") || sType.equals("NullExtension"));
  }

  /**
   * Returns the phone number portion of this recognized result.
   * @return the recognized phone number
   */
  protected PhoneNumber getPhoneNumber()
  {
    return pn;
  }

  /**
   * Gets the prompt to read the phone number.
   *
   * @return the phone number's prompt
   */
  public Prompt getPrompt()
  {
    return pn.getPrompt();
  }

  /**
   * Returns a confirm prompt for this phone number, reading the digits of the number.
   * @param cm the call manager
   * @return the confirmation prompt
   */
  @Override
  public Prompt getConfirmPrompt(CallMan cm)
  {
    // The confirmation plays a fixed prompt followed by the number's digits read one by one.
    return new FatPrompt("P.itys,1", pn.getPrompt());
  }

  @Override
  public String toString()
  {
    return "PhoneNumber,\"" + pn + "\"";
  }
}
