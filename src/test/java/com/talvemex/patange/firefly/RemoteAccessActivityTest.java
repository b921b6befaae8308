/*
 * Starts RemoteAccessActivity with the previous remote-access settings in its intent. The tests
 * check how the static-IP box, the expandable alternate network and the room ID enable the fields
 * and the Save action, and what the result intent carries. start builds that intent with either
 * static IP setting and a chosen room ID. save idles the main looper so the refreshed action bar
 * exists before its Save item is read. field looks up an input.
 */
package com.talvemex.patange.firefly;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemoteAccessActivityTest {

    private RemoteAccessActivity start(boolean staticIP, String roomID) {
        // The alternate SSID "not_found" is returned unchanged when the user leaves that network
        // alone.
        Intent intent = new Intent()
                .putExtra("HOME_SSID", "HomeWifi")
                .putExtra("HOME_ALT_SSID", "not_found")
                .putExtra("IP_ADDRESS_OLD", "203.0.113.7")
                .putExtra("PORT_OLD", "8080")
                .putExtra("DDNS_OLD", "home.ddns.example")
                .putExtra("STATIC_IP_OLD", staticIP)
                .putExtra("com.firefly.ROOM_NAME", "Lounge")
                .putExtra("com.firefly.ROOM_ID", roomID);
        return Robolectric.buildActivity(RemoteAccessActivity.class, intent).setup().get();
    }

    private View save(RemoteAccessActivity activity) {
        // The menu is refreshed through posted work, so idling first gives Save's current enabled
        // state.
        shadowOf(activity.getMainLooper()).idle();
        return activity.findViewById(R.id.action_save);
    }

    private EditText field(RemoteAccessActivity activity, int id) {
        return activity.findViewById(id);
    }

    @Test
    public void turningStaticIPOnWithCompleteFieldsSavesThem() {
        RemoteAccessActivity activity = start(false, "aa:bb:cc:dd:ee:ff");
        // With static IP off, the address and network fields are locked and Save stays disabled
        // because nothing changed.
        assertFalse(field(activity, R.id.ipAddress).isEnabled());
        assertFalse(field(activity, R.id.networkName).isEnabled());
        assertFalse(save(activity).isEnabled());

        ((CheckBox) activity.findViewById(R.id.staticIP)).setChecked(true);
        assertTrue(field(activity, R.id.ipAddress).isEnabled());
        assertTrue(field(activity, R.id.enterDDNS).isEnabled());
        assertTrue(save(activity).isEnabled());

        // A blank port disables Save; a port with trailing spaces is allowed and comes back
        // trimmed as "9090".
        field(activity, R.id.portNumber).setText(" ");
        assertFalse(save(activity).isEnabled());
        field(activity, R.id.portNumber).setText("9090 ");
        save(activity).performClick();

        // Saving returns result code 1011 with every setting, the room name and the room ID.
        assertEquals(1011, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("203.0.113.7", result.getStringExtra("IP_ADDRESS_NEW"));
        assertEquals("9090", result.getStringExtra("PORT_NEW"));
        assertEquals("home.ddns.example", result.getStringExtra("DDNS_NEW"));
        assertTrue(result.getBooleanExtra("STATIC_IP_NEW", false));
        // The untouched alternate network passes back exactly as it came in.
        assertEquals("not_found", result.getStringExtra("ALT_NETWORK_NEW"));
        assertEquals("Lounge", result.getStringExtra("com.firefly.ROOM_NAME"));
        assertEquals("aa:bb:cc:dd:ee:ff", result.getStringExtra("com.firefly.ROOM_ID"));
    }

    @Test
    public void turningStaticIPOffRestoresTheFieldsAndReturnsThemEmpty() {
        RemoteAccessActivity activity = start(true, "aa:bb:cc:dd:ee:ff");
        assertFalse(save(activity).isEnabled());
        // An address typed while static IP is on is dropped when the box is cleared: the field
        // shows the intent's value again and is locked.
        field(activity, R.id.ipAddress).setText("198.51.100.1");
        ((CheckBox) activity.findViewById(R.id.staticIP)).setChecked(false);
        assertEquals("203.0.113.7", field(activity, R.id.ipAddress).getText().toString());
        assertFalse(field(activity, R.id.ipAddress).isEnabled());
        save(activity).performClick();

        Intent result = shadowOf(activity).getResultIntent();
        // With static IP off, the result carries an empty address rather than the old one.
        assertEquals("", result.getStringExtra("IP_ADDRESS_NEW"));
        assertFalse(result.getBooleanExtra("STATIC_IP_NEW", true));
    }

    @Test
    public void collapsingTheOtherNetworkDropsItsEdit() {
        RemoteAccessActivity activity = start(false, "aa:bb:cc:dd:ee:ff");
        activity.findViewById(R.id.expandMore).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.AltNetworkName).getVisibility());
        // Typing an alternate network counts as a change and enables Save.
        field(activity, R.id.networkNameAlt).setText("Garage");
        assertTrue(save(activity).isEnabled());

        // Collapsing the section clears the typed name, so nothing is left to save and Save is
        // disabled again.
        activity.findViewById(R.id.expandLess).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.AltNetworkName).getVisibility());
        assertEquals("", field(activity, R.id.networkNameAlt).getText().toString());
        assertFalse(save(activity).isEnabled());
    }

    @Test
    public void homeConnectionHidesTheIPBlockAndKeepsDDNSEditable() {
        // The room ID "homeConn" hides the IP inputs while keeping DDNS and the alternate network
        // editable.
        RemoteAccessActivity activity = start(false, "homeConn");
        assertEquals(View.GONE, activity.findViewById(R.id.RemoteAccessInputs).getVisibility());
        assertTrue(field(activity, R.id.enterDDNS).isEnabled());
        assertTrue(field(activity, R.id.networkNameAlt).isEnabled());

        field(activity, R.id.enterDDNS).setText("new.ddns.example");
        assertTrue(save(activity).isEnabled());
        save(activity).performClick();
        assertEquals("new.ddns.example", shadowOf(activity).getResultIntent().getStringExtra("DDNS_NEW"));
        // The room ID is echoed back so the caller knows which entry to update.
        assertEquals("homeConn", shadowOf(activity).getResultIntent().getStringExtra("com.firefly.ROOM_ID"));
    }
}
