/*
 * Serializable holder for one room entry: its name, favourite flag, a mac string, type, and the
 * developer-options, static-IP, IP address, online and internet-connected state. Each of these is
 * a public field with a plain getter and setter. The constructor sets the name, favourite flag,
 * mac and type; the rest keep their initializers.
 */
package com.talvemex.patange.firefly;

import java.io.Serializable;

public class RoomListDetails implements Serializable {

    /**
     * Changing this value makes Java serialization reject instances that were written with the old
     * one.
     */
    private static final long serialVersionUID = -6946825692835959940L;

    public String roomName = "Room Name";
    public boolean roomFav = false;
    public String mac = "00:00:00:00:00:00";
    public boolean devOptions = false;
    public boolean staticIP = false;
    public String ipAddress = "";
    public boolean online = false;
    public boolean internetConnected = false;
    public int type = 0;

    public RoomListDetails(String roomName, boolean roomFav, String mac, int type) {
        this.roomName = roomName;
        this.roomFav = roomFav;
        this.mac = mac;
        this.type = type;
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

    /**
     * The field is named mac, but its accessors are getMAC and setMAC.
     */
    public String getMAC() {
        return mac;
    }

    public void setMAC(String macAddress) {
        mac = macAddress;
    }

    public boolean getDevOptions() {
        return devOptions;
    }

    public void setDevOptions(boolean isDev) {
        devOptions = isDev;
    }

    public boolean getStaticIP() {
        return staticIP;
    }

    public void setStaticIP(boolean isStatic) {
        staticIP = isStatic;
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

    public boolean getInternetConnected() {
        return internetConnected;
    }

    public void setInternetConnected(boolean isInternetConnected) {
        internetConnected = isInternetConnected;
    }

    public int getType() {
        return type;
    }

    public void setType(int ty) {
        type = ty;
    }
}
