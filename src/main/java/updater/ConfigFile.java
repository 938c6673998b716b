/*
 * Writes two "name value" lines, the device title and the updater version in hex, into the file
 * the device names as its config file.
 */
package updater;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes a device's metadata config file (metadata\config.txt) before the file list hashes and
 * lists it. Lines take the badge.properties form "name value": the device title and the updater's
 * version word in hex.
 */
class ConfigFile {
    /**
     * Private because the class is used only through its static create.
     */
    private ConfigFile() {
    }//()

    //**************************************************************
    static void create(Device d) throws IOException {
        PrintWriter pw = new PrintWriter(FU.newFileWriter(d.getConfigFileName()));
        pw.println("DeviceTitle " + d.getDeviceTitle());
        pw.println("UpdaterVersion " + FU.toHexFromInt(Updater.get().getVersion()));
        // close flushes both lines to the file.
        pw.close();
    }//create()

}//ConfigFile{}
