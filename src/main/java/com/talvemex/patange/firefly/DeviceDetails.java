/*
 * Holds one device's settings and live state as a serializable object, with field initialisers
 * supplying values until callers set them. The constructor records the identity values it is
 * given, then derives a room type code and a list of switch entries from the model string. Later
 * setters change the scalar fields, but the switch list is filled only in the constructor. Fields
 * are public and also exposed through getters and setters, so both paths read and write the same
 * state.
 */
package com.talvemex.patange.firefly;

import java.io.Serializable;
import java.util.ArrayList;

public class DeviceDetails implements Serializable {

    /**
     * Fixed serialization version; changing it makes previously serialized instances fail to
     * deserialize with an InvalidClassException.
     */
    private static final long serialVersionUID = -7783574204701316531L;
    public String deviceID = "firefly-aabbccxxyyzz";
    public String roomName = "Room Name";
    public boolean roomFav = false;
    public boolean roomNow = false;
    public String mac = "00:00:00:00:00:00";
    public boolean staticIP = false;
    public boolean devOptions = false;
    public String ipAddress = "";
    public boolean online = false;
    public boolean sendingRequest = false;
    public String externalPort = "";
    /**
     * Status starts as the text "offline" while online starts false, so the two agree until a
     * caller sets one of them.
     */
    public String switchStatus = "offline";
    public boolean internetConnected = false;
    public int admin = 0;
    public int roomType = 0;

    public String model = "";
    public String batch = "";
    public String thingId = "";
    public String version = "";
    public String owner = "";

    //Array list of SwitchDetails
    ArrayList<SwitchDetails> switches = new ArrayList<>();

    /**
     * The remaining arguments are stored as given, but md must be non-null, because switching on a
     * null String throws a NullPointerException before any case is tested.
     */
    public DeviceDetails(String dID, String rName, String md, String ver, String mac, int adm, String bat) {
        deviceID = dID;
        roomName = rName;
        model = md;

        batch = bat;
        version = ver;
        this.mac = mac;
        admin = adm;

        // Stays null when no case matches, and the null check after the switch relies on that to
        // leave the switch list empty.
        SwitchDetails[] newRoom = null;

        // Each model family maps to one roomType and a fixed set of entries, and suffixed variants
        // fall through to share their base model's layout. For example, "v2_1_1-32" falls through
        // to the "v2_1_1" case. It sets roomType 21 and yields three entries with ids s1, s2 and
        // f1; the last is built with 1 as its second argument where the others use 0.
        switch (md) {
            case "v1_0_1":
            case "v1_0_1-32":
            case "v1_0_1-low": {
                roomType = 10;
                newRoom = new SwitchDetails[]{
                        new SwitchDetails("Switch", 0, 0, "s1")
                };
            }
            break;
            case "v1_0_1-bulb": {
                roomType = 11;
                newRoom = new SwitchDetails[]{
                        new SwitchDetails("Bulb", 0, 0, "s1")
                };
            }
            break;
            case "v2_0_1":
            case "v2_0_1-32": {
                roomType = 20;
                newRoom = new SwitchDetails[]{
                        new SwitchDetails("Light 1", 0, 0, "s1"),
                        new SwitchDetails("Light 2", 0, 0, "s2")
                };
            }
            break;
            case "v3_0_1":
            case "v3_0_1-32": {
                roomType = 30;
                newRoom = new SwitchDetails[]{
                        new SwitchDetails("Plug 1", 0, 0, "s1"),
                        new SwitchDetails("Plug 2", 0, 0, "s2"),
                        new SwitchDetails("Plug 3", 0, 0, "s3")
                };
            }
            break;
            case "v2_1_1":
            case "v2_1_1-32": {
                roomType = 21;
                newRoom = new SwitchDetails[]{
                        new SwitchDetails("Light 1", 0, 0, "s1"),
                        new SwitchDetails("Light 2", 0, 0, "s2"),
                        new SwitchDetails("Fan", 1, 0, "f1"),
                };
            }
            break;
            case "v4_0_1":
            case "v4_0_1-32": {
                roomType = 40;
                newRoom = new SwitchDetails[]{
                        new SwitchDetails("Light 1", 0, 0, "s1"),
                        new SwitchDetails("Light 2", 0, 0, "s2"),
                        new SwitchDetails("Light 3", 0, 0, "s3"),
                        new SwitchDetails("Light 4", 0, 0, "s4")
                };
            }
            break;
            // An unknown model keeps roomType 0 and an empty switch list. Matching is exact and
            // case-sensitive, so a model such as "V2_0_1" ends up here.
            default: {
                roomType = 0;
            }
        }

        // Entries are appended in array order, so the list order follows the ids s1, s2 and so on.
        if (newRoom != null) {
            for (int i = 0; i < newRoom.length; i++) {
                switches.add(newRoom[i]);
            }
        }

    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String id) {
        deviceID = id;
    }

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String name) {
        roomName = name;
    }

    public boolean getRoomFav() {
        return roomFav;
    }

    public void setRoomFav(boolean fav) {
        roomFav = fav;
    }

    public boolean getRoomNow() {
        return roomNow;
    }

    public void setRoomNow(boolean now) {
        roomNow = now;
    }

    public String getMAC() {
        return mac;
    }

    public void setMAC(String macAddress) {
        mac = macAddress;
    }

    public boolean getStaticIP() {
        return staticIP;
    }

    public void setStaticIP(boolean isStatic) {
        staticIP = isStatic;
    }

    public boolean getDevOptions() {
        return devOptions;
    }

    public void setDevOptions(boolean isDev) {
        devOptions = isDev;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ip) {
        ipAddress = ip;
    }

    public boolean getOnline() {
        return online;
    }

    public void setOnline(boolean isOnline) {
        online = isOnline;
    }

    public boolean getSendingRequest() {
        return sendingRequest;
    }

    public void setSendingRequest(boolean isSendingRequest) {
        sendingRequest = isSendingRequest;
    }

    public boolean getInternetConnected() {
        return internetConnected;
    }

    public void setInternetConnected(boolean isInternetConnected) {
        internetConnected = isInternetConnected;
    }

    public String getExternalPort() {
        return externalPort;
    }

    public void setExternalPort(String port) {
        externalPort = port;
    }

    public String getSwitchStatus() {
        return switchStatus;
    }

    public void setSwitchStatus(String status) {
        switchStatus = status;
    }

    public String getModel() {
        return model;
    }

    /**
     * Setting a new model does not recompute roomType or the switch list; both still reflect the
     * model passed to the constructor.
     */
    public void setModel(String mod) {
        model = mod;
    }

    public String getBatch() {
        return batch;
    }

    public void setBatch(String bat) {
        batch = bat;
    }

    public String getThingId() {
        return thingId;
    }

    public void setThingId(String id) {
        thingId = id;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String user) {
        owner = user;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String ver) {
        version = ver;
    }

    public int getAdmin() {
        return admin;
    }

    public void setAdmin(int adm) {
        admin = adm;
    }

    public int getRoomType() {
        return roomType;
    }

    /**
     * Changing the type does not rebuild the switch list, which keeps the entries created for the
     * constructor's model.
     */
    public void setRoomType(int type) {
        roomType = type;
    }


}
