/*
 * Builds an SRGS grammar of buddy names for one site. write brackets writeRules with start and
 * end; writeRules walks the site's ordinary name info and, for each user with buddies, writes a
 * personal rule whose alternatives are the spoken forms of the non-group buddies, each tagged to
 * output the buddy's name. When spelled names are on, a parallel rule named with a _sp suffix
 * holds spelled forms and is referenced from the spoken rule, so either way the result is the
 * buddy name. If no user has buddies a dummy void rule is written instead.
 */
package server;

/**
 * Give all names of buddies of all users of a site to the speech recognizer.
 *
 * One rule per user that has buddies. Dummy rule if there are none.
 */
public class BuddyNamesGrammar extends EntityNamesGrammar {

    private String sSiteName;

    public BuddyNamesGrammar(String sSiteName_) {
        super("buddynames-" + sSiteName_);
        sSiteName = sSiteName_;
    }

    public void write(SRGSWriter w) {
        int cLines = 0;
        UserMan um = s.getUserMan();
        NameInfoSet nis = s.getNameInfoMan().getCache().getOrdinaryNameInfo(sSiteName);

        w.start(getSpeechLanguageID());
        writeRules(w);
        w.end();
    }

    /**
     * Write the rules for the buddies of all users.
     */
    private void writeRules(SRGSWriter w) {
        int cLines = 0;
        UserMan um = s.getUserMan();
        NameInfoSet nis = s.getNameInfoMan().getCache().getOrdinaryNameInfo(sSiteName);
        User u;
        BuddySet bs;
        PreparedNameWriter pw = new PreparedNameWriter(w);
        
        for (int i = 0; i < nis.size(); i++) {
            u = um.getUser(nis.elementAt(i).getName());
            bs = u.getUserBuddySet();
            // Users with no buddies get no rule and do not count toward cLines.
            if (bs.size() != 0) {
                cLines++;
                String sRule = makePersonalRuleName(u.getName());
                writeSpokenRule(w, pw, sRule, bs);
                if (isSpelledNames())
                     writeSpelledRule(w, pw, sRule, bs);
            }
        }
        
        // With no personal rules the grammar would hold no rule at all, so a void rule is written
        // to give it one.
        if (cLines == 0) {
            w.startRule("DummyRule", true);
            w.writeVoid();
            w.endRule();
        }
    }

    /**
     * Write the spoken rule for all the given names. Group buddies are skipped.
     *
     * Rule is <rule>
     */
    private void writeSpokenRule(SRGSWriter w, PreparedNameWriter pw, String sRule, BuddySet bs) {
        StringSet ssNames;
        Buddy b;
        int c, j, k;
    
        w.startRule(sRule, true);
        w.startOneOf(false);
        // Refers to the _sp rule written later for this user and passes its result on as this
        // rule's output.
        if (isSpelledNames())
            w.writeRuleRefItem("#" + sRule + "_sp", 1.0, "out = rules.latest();");
        
        for (j = 0; j < bs.size(); j++) {
            b = bs.elementAt(j); 
            if (!Entity.isGroupName(b.getName())) {
                ssNames = b.getSpokenNames(s);
                c = ssNames.size();
                w.startItem(false);
                // Several names for one buddy become a nested one-of; a single name is written
                // directly. For a nickname plus two spoken user names, c is 3 and three items
                // share one tag.
                if (c > 1) {
                    w.startOneOf(false);
                    for (k = 0; k < c; k++) {
                        w.startItem(false);
                        pw.write(prepareSpokenName(ssNames.elementAt(k)));
                        w.endItem();
                    }
                    w.endOneOf();
                } else
                    pw.write(prepareSpokenName(ssNames.elementAt(0)));
                // Whichever alternative matched, the rule outputs the buddy's own name.
                w.writeTag("out = \"" + b.getName() + "\";");
                w.endItem();
            }    
        }
    
        w.endOneOf();
        w.endRule();
    }
    
    /**
     * Write the spellings of the given names, including nicknames. Group buddies are skipped.
     *
     * Rule is <rule>_sp
     */
    private void writeSpelledRule(SRGSWriter w, PreparedNameWriter pw, String sRule, BuddySet bs) {
        StringSet ssNames;
        Buddy b;
        int j, k, c;

        w.startRule(sRule + "_sp", true);
        w.startOneOf(false);
        
        for (j = 0; j < bs.size(); j++) {
            b = bs.elementAt(j); 
            if (!Entity.isGroupName(b.getName())) {
                // Includes the nickname, so a nickname can be spelled too.
                ssNames = b.getSpelledNames(s);
                c = ssNames.size();
                w.startItem(false);
                if (c > 1) {
                    w.startOneOf(false);
                    for (k = 0; k < c; k++) {
                        w.startItem(false);
                        pw.write(prepareSpelledName(ssNames.elementAt(k)));
                        w.endItem();
                    }
                    w.endOneOf();
                } else
                    pw.write(prepareSpelledName(ssNames.elementAt(0)));
                w.writeTag("out = \"" + b.getName() + "\";");
                w.endItem();
            }
        }
        
        w.endOneOf();
        w.endRule();
    }
}
