/*
 * Starts RenameActivity with two existing names, the position being renamed and a title. The tests
 * type into the name field and check the duplicate message, whether Save is enabled and the result
 * the screen returns. type and save idle the main looper so the text watcher and the menu refresh
 * run before anything is read. With position -1 every listed name is refused; with a real position
 * the unchanged current name shows no message but still cannot be saved.
 */
package com.talvemex.patange.firefly;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RenameActivityTest {

    private RenameActivity start(int position) {
        Intent intent = new Intent()
                .putStringArrayListExtra("OLD_NAMES", new ArrayList<>(Arrays.asList("Lounge", "Kitchen")))
                .putExtra("POSITION", position)
                .putExtra("VIEW_TITLE", "Rename Room");
        ActivityController<RenameActivity> controller =
                Robolectric.buildActivity(RenameActivity.class, intent).setup();
        return controller.get();
    }

    /** The Save action as the action bar shows it. */
    private View save(RenameActivity activity) {
        shadowOf(activity.getMainLooper()).idle();
        return activity.findViewById(R.id.action_save);
    }

    private void type(RenameActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.enterNewName)).setText(text);
        // The idle lets the text watcher update the message and menu before the caller checks
        // them.
        shadowOf(activity.getMainLooper()).idle();
    }

    private String message(RenameActivity activity) {
        return ((TextView) activity.findViewById(R.id.duplicateName)).getText().toString();
    }

    @Test
    public void savesTheTrimmedNewNameWithItsPosition() {
        RenameActivity activity = start(1);
        assertEquals("Rename Room", activity.getTitle().toString());
        // The field starts out holding the name at the given position, here index 1.
        assertEquals("Kitchen", ((EditText) activity.findViewById(R.id.enterNewName)).getText().toString());

        // Leading and trailing spaces are trimmed before the name is returned, so "  Bedroom "
        // comes back as "Bedroom".
        type(activity, "  Bedroom ");
        assertTrue(save(activity).isEnabled());
        save(activity).performClick();

        ShadowActivity shadow = shadowOf(activity);
        // Result code 2222 with the position unchanged, so the caller can replace that entry in
        // its own list.
        assertEquals(2222, shadow.getResultCode());
        assertEquals("Bedroom", shadow.getResultIntent().getStringExtra("NEW_NAME"));
        assertEquals(1, shadow.getResultIntent().getIntExtra("POSITION", -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusesNamesInTheListInAnyCaseAndTheReservedName() {
        RenameActivity activity = start(-1);
        // The check ignores case, so "lounge" clashes with "Lounge".
        type(activity, "lounge");
        assertEquals("This name already exists", message(activity));
        assertFalse(save(activity).isEnabled());

        // The home-list file's name is refused as well, in any case.
        type(activity, "listofhomes");
        assertEquals("This name already exists", message(activity));
        assertFalse(save(activity).isEnabled());

        // Whitespace alone trims to nothing, so Save stays disabled.
        type(activity, "   ");
        assertFalse(save(activity).isEnabled());
    }

    @Test
    public void theUnchangedCurrentNameShowsNoMessageButCannotBeSaved() {
        RenameActivity activity = start(0);
        // When there is nothing to report, the message field holds a single space.
        assertEquals(" ", message(activity));
        assertFalse(save(activity).isEnabled());
    }
}
