/*
 * Checks how DeviceDetails turns a model string into a room type and default switches, and that
 * DeviceDetails, RoomDetails, RoomListDetails and a list of HomeDetails come back unchanged
 * through Java serialization. device builds a fixed device that differs only in its model.
 * switches flattens its switches for comparison. roundTrip writes a record to an in-memory object
 * stream and reads it back.
 */
package com.talvemex.patange.firefly;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RecordsTest {

    private static String switches(DeviceDetails device) {
        StringBuilder ids = new StringBuilder();
        for (SwitchDetails s : device.switches) {
            // Each entry runs the switch ID and dimmable value together, with entries
            // space-separated, so one expected string pins both at once.
            ids.append(s.getSwitchID()).append(s.getDimmable()).append(' ');
        }
        return ids.toString().trim();
    }

    private static DeviceDetails device(String model) {
        return new DeviceDetails("firefly-0a1b2c", "Lounge", model, "1.0", "0a:1b:2c:3d:4e:5f", 1, "b7");
    }

    @Test
    public void theModelGivesTheRoomTypeAndDefaultSwitches() {
        // The model decides the room type: v1_0 gives 10 and a bulb model 11, v2_0 20, v2_1 21, v3
        // 30 and v4 40. An unknown model such as v9 gives 0 and no switches.
        assertEquals(10, device("v1_0_1-low").getRoomType());
        assertEquals("s10", switches(device("v1_0_1-32")));
        assertEquals(11, device("v1_0_1-bulb").getRoomType());
        assertEquals("Bulb", device("v1_0_1-bulb").switches.get(0).getSwitchName());
        assertEquals(20, device("v2_0_1").getRoomType());
        assertEquals("s10 s20", switches(device("v2_0_1-32")));
        assertEquals(21, device("v2_1_1-32").getRoomType());
        // A v2_1 model gets a third switch, which is named "Fan" later on; the -32 suffix does not
        // change the switch list, as the v4 pair shows.
        assertEquals("s10 s20 f11", switches(device("v2_1_1")));
        assertEquals(30, device("v3_0_1").getRoomType());
        assertEquals("s10 s20 s30", switches(device("v3_0_1-32")));
        assertEquals(40, device("v4_0_1-32").getRoomType());
        assertEquals("s10 s20 s30 s40", switches(device("v4_0_1")));
        assertEquals(0, device("v9").getRoomType());
        assertTrue(device("v9").switches.isEmpty());
    }

    @SuppressWarnings("unchecked")
    private static <T> T roundTrip(T record) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the object stream flushes it, so the byte array is complete before it is read
        // back.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(record);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            // The cast is unchecked, so a type mismatch would surface only where the caller uses
            // the result.
            return (T) in.readObject();
        }
    }

    @Test
    public void storedRecordsReadBackAsTheyWere() throws Exception {
        DeviceDetails device = device("v2_1_1");
        device.setOwner("ana@example.com");
        device.setStaticIP(true);
        // Index 2 is the third switch of a v2_1_1 device, which reads back as "Fan" with its
        // timer.
        device.switches.get(2).setOnTimer("07:30:00");
        DeviceDetails deviceBack = roundTrip(device);
        assertEquals("firefly-0a1b2c", deviceBack.getDeviceID());
        assertEquals("ana@example.com", deviceBack.getOwner());
        assertTrue(deviceBack.getStaticIP());
        assertEquals("0a:1b:2c:3d:4e:5f", deviceBack.getMAC());
        assertEquals("Fan", deviceBack.switches.get(2).getSwitchName());
        assertEquals("07:30:00", deviceBack.switches.get(2).getOnTimer());

        RoomDetails room = new RoomDetails("Kitchen", true, "room-7");
        // The status string is only checked to come back exactly as set.
        room.setCurrentStatus("abcdef1&");
        RoomDetails roomBack = roundTrip(room);
        assertEquals("Kitchen", roomBack.getRoomName());
        assertTrue(roomBack.getRoomFav());
        assertEquals("abcdef1&", roomBack.getCurrentStatus());

        RoomListDetails entry = roundTrip(new RoomListDetails("Hall", false, "room-8", 20));
        assertEquals("room-8", entry.getMAC());
        assertEquals(20, entry.getType());

        // Wrapped in an ArrayList, the same shape as the stored home list.
        ArrayList<HomeDetails> homes = roundTrip(new ArrayList<>(Arrays.asList(new HomeDetails("Beach House"))));
        assertEquals("Beach House", homes.get(0).getHomeName());
    }
}
