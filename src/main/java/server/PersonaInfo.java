/*
 * Holds the descriptive fields of one persona (name, language, secondary flag and three audio file
 * names) and moves them to and from a binary stream. read and write use the same fixed field
 * order, so a stream written by one can be read back by the other.
 */
package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** 
 * Persona information
 */
public class PersonaInfo
{
  public String sPersona = "";
  public String sLanguageName = "";
  public boolean bIsSecondary = false;
  public String sIntroFileName = "";
  public String sEarconFileName = "";
  public String sGenieFileName = "";

  public PersonaInfo(String sPersona, String sLanguageName, boolean bIsSecondary
    , String sIntroFileName, String sEarconFileName, String sGenieFileName)
  {
    this.sPersona = sPersona;
    this.sLanguageName = sLanguageName;
    this.bIsSecondary = bIsSecondary;
    this.sIntroFileName = sIntroFileName;
    this.sEarconFileName = sEarconFileName;
    this.sGenieFileName = sGenieFileName;
  }

  public String makePersonaName()
  {
    return sPersona;
  }

  /**
   * Reads the six fields in exactly the order write emits them. A stream that is cut short ends
   * with an IOException from the underlying reads.
   */
  public static PersonaInfo read(DataInputStream s) throws IOException
  {
    String sPersona = s.readUTF();
    String sLanguageName = s.readUTF();
    boolean bIsSecondary = s.readBoolean();
    String sIntroFileName = s.readUTF();
    String sEarconFileName = s.readUTF();
    String sGenieFileName = s.readUTF();    
    return new PersonaInfo(sPersona, sLanguageName, bIsSecondary, sIntroFileName, sEarconFileName, sGenieFileName);
  }

  /**
   * Each string goes through writeUTF, so a null field makes this throw. A string over 65535
   * encoded bytes fails with UTFDataFormatException.
   */
  public void write(DataOutputStream s) throws IOException
  {
    s.writeUTF(sPersona);
    s.writeUTF(sLanguageName);
    s.writeBoolean(bIsSecondary);
    s.writeUTF(sIntroFileName);
    s.writeUTF(sEarconFileName);
    s.writeUTF(sGenieFileName);
  }

  public String toString()
  {
    return "Persona: " + sPersona + " LanguageName: " + sLanguageName + " Secondary: " + bIsSecondary
      + " Intro .WAV File Name: " + sIntroFileName
      + " Earcon .WAV File Name: " + sEarconFileName
      + " Genie .WAV File Name: "+ sGenieFileName;    
  }
}
