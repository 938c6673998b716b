/*
 * Builds a speech grammar that recognizes the address names of one site's users in one partition
 * and returns the matching user's name. The user list is gathered once in the constructor, and the
 * rule set is built from it. The phrase classes read that list when the grammar is written out.
 * AddressName is the root and picks the spoken-name rule or, when spelled names are on, the
 * spelled-name rule.
 */
package server;

public class AddressNamesGrammar extends EntityNamesGrammar
{
   private int iPartition;
   private String sSiteName;
   private UserSet us;

   public AddressNamesGrammar(int iPartition, String sSiteName) {
      // The grammar name joins site and partition, so site east with partition 2 gives
      // addressnames-east-2.
      super("addressnames-"+ sSiteName + "-"+ iPartition);
      this.iPartition = iPartition;
      this.sSiteName = sSiteName;
      // This must run after the fields are set, because getUsers filters by site and partition. It
      // must also run before makeRuleSet, which checks the list size.
      us = getUsers();
      makeRuleSet();
   }


   public String getRoot () {
      return "AddressName";
   }



   private UserSet getUsers() {
      UserMan um = s.getUserMan();
      NameInfoSet nis = s.getNameInfoMan().getCache().getAddressNameInfo (sSiteName);
      UserSet us = new UserSet();
      for (int i = 0; i < nis.size(); i++) {
         User u = um.getUser( nis.elementAt(i).getName());
         // Users from other partitions who share the address name are dropped.
         if (u.getPartition() == iPartition)
            us.addMulti(u);
      }
      return us;
   }


   private void makeRuleSet() {
      if (us.size() > 0) {
         rs.add(new DynamicGrammar.Rule("AddressName", new AddressNames(), true));
         rs.add(new DynamicGrammar.Rule("SpokenAddressName", new SpokenAddressNames(), true));
         // The spelled rule is added only when spelled names are on, which matches AddressNames
         // referring to it only in that case.
         if (isSpelledNames()) {
            rs.add(new DynamicGrammar.Rule("SpelledAddressName", new SpelledAddressNames(), true));
         }
      }
      else {
         // With no users, all three rules are still defined as empty phrases, so the rule names
         // exist even when there is nothing to match.
         rs.add(new DynamicGrammar.Rule("AddressName", new DynamicGrammar.VoidPhrase(), true));
         rs.add(new DynamicGrammar.Rule("SpokenAddressName", new DynamicGrammar.VoidPhrase(), true));
         rs.add(new DynamicGrammar.Rule("SpelledAddressName", new DynamicGrammar.VoidPhrase(), true));
      }
   }




   private class AddressNames extends DynamicGrammar.Phrase
   {
      public void write(SRGSWriter w) {
         w.startOneOf(true);
         if (isSpelledNames()) {
            // The weights split between the two forms, so a spelling probability of 0.2 gives 0.8
            // spoken and 0.2 spelled.
            w.writeRuleRefItem("#SpokenAddressName", 1.0-getProbSpelling(), "");
            w.writeRuleRefItem("#SpelledAddressName", getProbSpelling(), "");
         }
         else
            w.writeRuleRefItem( "#SpokenAddressName");
         w.endOneOf();
         // The result of whichever sub-rule matched is passed up as this rule's result.
         w.writeTag("out = rules.latest();");
      }
   }


   private class SpokenAddressNames extends DynamicGrammar.Phrase
   {
      public void write(SRGSWriter w) {
         PreparedNameWriter pw = new PreparedNameWriter(w);

         w.startOneOf(true);
         for (int i = 0; i < us.size(); i++) {
            User u = us.elementAt(i);
            StringSet ssNames = u.getSpokenNames();

            int c = ssNames.size();
            w.startItem(false);
            // Several spoken forms go into a nested choice, so any of them yields the same user
            // tag. A single form is written directly.
            if (c > 1) {
               w.startOneOf(false);
               for (int j = 0; j < c; j++) {
                  w.startItem(false);
                  pw.write(prepareSpokenName(ssNames.elementAt(j)));
                  w.endItem();
               }
               w.endOneOf();
            }
            else {
               pw.write(prepareSpokenName(ssNames.elementAt(0)));
            }

            // Write out tag; its value is the user's name
            w.writeTag("out = \"" + u.getName() + "\";");

            w.endItem();
         }
         w.endOneOf();
      }
   }


   private class SpelledAddressNames extends DynamicGrammar.Phrase
   {
      public void write(SRGSWriter w) {
         PreparedNameWriter pw = new PreparedNameWriter(w);

         w.startOneOf(true);
         for (int i = 0; i < us.size(); i++) {
            User u = us.elementAt(i);
            StringSet ssNames = u.getSpelledNames();

            int c = ssNames.size();
            w.startItem(false);
            // This uses the same layout as the spoken rule, but builds it from spelled forms.
            if (c > 1) {
               w.startOneOf(false);
               for (int j = 0; j < c; j++) {
                  w.startItem(false);
                  pw.write(prepareSpelledName(ssNames.elementAt(j)));
                  w.endItem();
               }
               w.endOneOf();
            }
            else {
               pw.write(prepareSpelledName(ssNames.elementAt(0)));
            }
            // Write out tag; its value is the user's name
            w.writeTag("out = \"" + u.getName() + "\";");
            w.endItem();
         }
         w.endOneOf();
      }
   }
}
