package server;

public class GroupNamesLangGrammar extends GroupNamesGrammar
// A grammar for all the group names at a single site in a single language.
{
   private String sLang; // e.g. "en_US"
   
   public GroupNamesLangGrammar(int iPartition, String sSiteName, String sLang)
   // Constructor
   // Precondition: sLang != null
   {
      // The name joins site, partition and language. For example, site "east", partition 2 and
      // "en_US" give "groupnames-east-2-en_US".
      super("groupnames-"+sSiteName+"-"+iPartition+"-"+sLang);
      
      initVariables(iPartition, sSiteName);
      
      this.sLang = sLang;
   }
   
   protected String getLanguageID()
   {
      return sLang;
   }
   
   protected String getOutTag(String sGroupName)
   {
      return "out.snName = \""+sGroupName+"\"; out.snLang = \""+sLang+"\";";
   }

}
