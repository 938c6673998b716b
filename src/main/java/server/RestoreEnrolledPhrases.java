/*
 * Holds one user's enrolled phrase for restoring: a username and phrase ID, both empty until set,
 * and a growing list of pronunciation strings.
 */
package server;

import java.util.ArrayList;

public class RestoreEnrolledPhrases {
    
    private String enrolledUsername = "";
    private String enrolledPhraseID = "";
    private ArrayList<String> pronounciations = new ArrayList<String>();

    public String getEnrolledUsername() {
        return enrolledUsername;
    }

    public void setEnrolledUsername(String enrolledUsername) {
        this.enrolledUsername = enrolledUsername;
    }

    public String getEnrolledPhraseID() {
        return enrolledPhraseID;
    }

    public void setEnrolledPhraseID(String enrolledPhraseID) {
        this.enrolledPhraseID = enrolledPhraseID;
    }

    public ArrayList<String> getPronounciations() {
        return pronounciations;
    }

    /**
     * Appends rather than replaces, so two calls leave two entries. getPronounciations returns
     * this same list, not a copy.
     */
    public void setPronounciations(String pronounciation) {
        this.pronounciations.add(pronounciation);
    }
    
    
}
