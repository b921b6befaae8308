/*
 * Holds the state of one room in public fields, each instance field also reachable through a plain
 * getter and setter. It is Serializable, so instances can be written and read with Java
 * serialization. The constructor sets only the name, the favourite flag and the ID; every other
 * field keeps its initializer until a setter or a direct assignment changes it.
 */
package com.talvemex.patange.firefly;

import java.io.Serializable;

public class RoomDetails implements Serializable {

    /**
     * This value is fixed, so serialized instances stay readable while the class changes
     * compatibly; changing it makes Java serialization reject objects written earlier.
     */
    private static final long serialVersionUID = -8546439286068627299L;

    public String roomName = "Room Name";
    public boolean roomFav = false;
    public boolean roomNow = false;
    public String roomID = "00:00:00:00:00:00";
    public boolean staticIP = false;
    public String ipAddress = "";
    public boolean online = false;
    public boolean sendingRequest = false;
    public String externalPort = "";
    public boolean internetConnected = false;
    //Any extra data for the room
    public CharSequence extra1 = "";
    public int extra2 = 0;
    public boolean extra3 = false;
    public String currentStatus = "abcdef0&";
    public int roomType = 0;
    public boolean devOptions = false;

    /**
     * Fields not set here keep their defaults, for example online false and ipAddress empty.
     */
    public RoomDetails(String roomName, boolean roomFav, String roomID) {
        this.roomName = roomName;
        this.roomFav = roomFav;
        this.roomID = roomID;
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

    public String getRoomID() {
        return roomID;
    }

    public void setRoomID(String ID) {
        roomID = ID;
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

    public String getExternalPort() {
        return externalPort;
    }

    public void setExternalPort(String port) {
        externalPort = port;
    }

    public boolean getInternetConnected() {
        return internetConnected;
    }

    public void setInternetConnected(boolean isInternetConnected) {
        internetConnected = isInternetConnected;
    }

    /**
     * The value is converted with String.valueOf, so a non-String CharSequence assigned to the
     * field comes back as its toString text, and a null field comes back as the text null.
     */
    public String getExtra1() {
        return String.valueOf(extra1);
    }

    public void setExtra1(String stringExtra) {
        extra1 = stringExtra;
    }

    public int getExtra2() {
        return extra2;
    }

    public void setExtra2(int intExtra) {
        extra2 = intExtra;
    }

    public boolean getExtra3() {
        return extra3;
    }

    public void setExtra3(boolean booleanExtra) {
        extra3 = booleanExtra;
    }

    public String getCurrentStatus() {
        return currentStatus;
    }

    public void setCurrentStatus(String status) {
        currentStatus = status;
    }

    public int getRoomType() {
        return roomType;
    }

    public void setRoomType(int type) {
        roomType = type;
    }
}
