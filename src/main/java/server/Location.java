/*
 * Entity for a named location whose site, external name, description and spoken or spelled names
 * all come from the LocationInfo it holds. The name is the key for neighbor checks, the prompt
 * file and LocationData. setLocationInfo swaps that info, and later getters and getLocationData
 * read the new one.
 */
package server;

import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.FilePrompt;
import com.syvario.voice.server.prompt.Prompt;

public class Location extends Entity {

    private LocationInfo li;

    public Location(Server s, String sName, LocationInfo li) {
        super(4, s, sName);

        this.li = li;
    }

    public String getLocationName() {
        return sName;
    }

    @Override
	public String getSiteName() {
        return li.p.sSite;
    }

    @Override
	public String getExtName() {
        return li.p.sExtName;
    }

	@Override
	public String getQualDisplayName() {
		// Locations on the global site are described without a site name.
		if (getSite().isGlobal())
			return Text.format("T.Location %1", getDisplayName());
		return Text.format("T.Location %1 in %2", getDisplayName(), getSite().getExtName());
 	}

    public String getDescription() {
        return li.p.sDescription;
    }

    @Override
    public String getSpokenName() {
        return getExtName();
    }

    @Override
    public StringSet getSpokenNames() {
        return li.p.getSpokenNames();
    }

    public StringSet getSpelledNames() {
        return li.p.getSpelledNames();
    }

    public boolean hasNeighbor(Location l) {
        // Checks only this location's neighbor list, so a neighbor listed on one side holds only
        // in that direction.
        return li.ssNeighbors.contains(l.getLocationName());
    }

    public LocationInfo getLocationInfo() {
        return li;
   }

    public void setLocationInfo(LocationInfo li) {
    		this.li = li;
    }

    @Override
    public Prompt getNamePrompt() {
    		return new FilePrompt(sName, getNamePromptText());
    }

    public String getNamePromptText() {
    		return getSpokenName();
    }

    public String getPromptFile() {
    		// The prompt file is the location name plus ".wav" in the system's prompts directory.
    		return (s.getSystemInfo().getPromptsDir() + "/" + sName + ".wav");
    }

    @Override
    public void getFileNames(StringSet ssFileNames) {
    		ssFileNames.addMulti(getPromptFile());
    }

    @Override
    public Prompt getIdentPrompt() {
    		return new FatPrompt("P.location,1", getNamePrompt());
    }

    @Override
    public String getIdentPromptText() {
    		return Text.format("T.location %1", getNamePromptText());
    }

    @Override
    public EntityData getEntityData() {
    		return getLocationData();
    }

    public LocationData getLocationData() {
    		// Built from the current name and info on each call.
    		return new LocationData(sName, li);
    }

    @Override
    public String toString() {
        return getExtName();
    }

}
