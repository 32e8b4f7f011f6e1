/*
 * Drives PinActivity by clicking keypad buttons found by their label text. It reads back the
 * prompt message, the background colour and how many of the six PIN placeholders are visible.
 * SecureStore is a shared singleton, so whether a test initialises or locks it before building the
 * activity decides the screen's mode: choosing a new PIN, entered twice, or asking for the
 * existing one. After each run the store itself is checked with isInitialized, unlock or validate.
 */
package com.zenlara.nyx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import app.securestore.SecureStore;

import com.zenlara.nyx.pinentry.PinActivity;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The PIN screen. */
public class PinTest extends AppTestBase {
    private PinActivity pin;

    /** Presses the keypad's buttons, as labelled ("⌫" is backspace). */
    private void type(String keys) {
        // Each character is pressed as its own button label. The keep of 100 comes once after the
        // whole string, not after each key.
        for (char key : keys.toCharArray()) {
            press(pin.findViewById(R.id.root_layout), String.valueOf(key));
        }
        keep(100, () -> { });
    }

    /**
     * Depth-first search from the given view: the first Button whose text equals the label is
     * clicked and its performClick result returned, which stops the search. A label with no
     * matching button gives false, which type ignores, so an unknown key is skipped without
     * failing.
     */
    private static boolean press(View view, String label) {
        if (view instanceof android.widget.Button && label.contentEquals(((android.widget.Button) view).getText())) {
            return view.performClick();
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (press(group.getChildAt(i), label)) {
                    return true;
                }
            }
        }
        return false;
    }

    private String message() {
        return ((android.widget.TextView) pin.findViewById(R.id.pin_message)).getText().toString();
    }

    private int background() {
        // Casts the root's background to ColorDrawable; any other drawable type would throw
        // ClassCastException.
        return ((ColorDrawable) pin.findViewById(R.id.root_layout).getBackground()).getColor();
    }

    /**
     * Counts only VISIBLE placeholders; INVISIBLE and GONE both count as hidden.
     */
    private int placeholdersShown() {
        int shown = 0;
        for (int id : new int[] {R.id.pin_placeholder_1, R.id.pin_placeholder_2, R.id.pin_placeholder_3,
                R.id.pin_placeholder_4, R.id.pin_placeholder_5, R.id.pin_placeholder_6}) {
            shown += pin.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return shown;
    }

    @Test
    public void newPinIsEnteredTwiceAndAMismatchStartsOver() {
        // With no store initialised, the screen asks for a new PIN, shows the submessage and hides
        // forgot-PIN.
        pin = Robolectric.buildActivity(PinActivity.class).setup().get();
        assertEquals(app.getString(R.string.enter_a_new_pin), message());
        assertTrue(shown(pin, R.id.pin_submessage));
        assertFalse(shown(pin, R.id.button_forgot_pin));
        type("123");
        assertEquals(3, placeholdersShown());
        // Backspace removes one digit: 3 - 1 = 2 placeholders.
        type("⌫");
        assertEquals(2, placeholdersShown());
        // 12 followed by 3456 makes six digits, 123456. After the keep of 600 the screen asks for
        // the PIN again with every placeholder cleared.
        type("3456");
        keep(600, () -> { });
        assertEquals(app.getString(R.string.reenter_pin), message());
        assertEquals(0, placeholdersShown());

        // 654321 differs from 123456, so the screen shows invalid on the failed colour. After 1600
        // it starts over from a new PIN rather than asking again for the second entry.
        type("654321");
        assertEquals(app.getString(R.string.invalid), message());
        assertEquals(app.getColor(R.color.colorFailed), background());
        keep(1600, () -> { });
        assertEquals(app.getString(R.string.enter_a_new_pin), message());

        // Two equal entries are validated and the activity finishes.
        type("111111");
        keep(600, () -> { });
        type("111111");
        assertEquals(app.getString(R.string.validated), message());
        assertTrue(await(pin::isFinishing));
        // the PIN is kept: the next PIN screen asks for it and it unlocks the store
        assertTrue(SecureStore.INSTANCE.isInitialized(app));
        assertTrue(SecureStore.INSTANCE.unlock(app, "111111".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void existingPinUnlocksTheStore() {
        SecureStore.INSTANCE.initialize(app, "246810".getBytes(StandardCharsets.UTF_8));
        // already unlocked: nothing to ask
        assertTrue(Robolectric.buildActivity(PinActivity.class).setup().get().isFinishing());

        // The wrong PIN leaves the store locked, so the next screen asks for the existing PIN and
        // offers forgot-PIN.
        SecureStore.INSTANCE.unlock(app, "000000".getBytes(StandardCharsets.UTF_8));
        pin = Robolectric.buildActivity(PinActivity.class).setup().get();
        assertFalse(pin.isFinishing());
        assertEquals(app.getString(R.string.enter_pin), message());
        assertTrue(shown(pin, R.id.button_forgot_pin));
        // A wrong PIN shows invalid, then after 1600 returns to enter_pin with no placeholders,
        // not to the new-PIN flow.
        type("135791");
        assertEquals(app.getString(R.string.invalid), message());
        keep(1600, () -> { });
        assertEquals(app.getString(R.string.enter_pin), message());
        assertEquals(0, placeholdersShown());
        type("246810");
        assertEquals(app.getString(R.string.validated), message());
        assertTrue(SecureStore.INSTANCE.validate(app));
        assertTrue(await(pin::isFinishing));
    }

    @Test
    public void forgotPinAsksAndYesClearsTheStoreAndReopensTheScreen() {
        SecureStore.INSTANCE.initialize(app, "246810".getBytes(StandardCharsets.UTF_8));
        SecureStore.INSTANCE.unlock(app, "000000".getBytes(StandardCharsets.UTF_8));
        pin = Robolectric.buildActivity(PinActivity.class).setup().get();
        pin.findViewById(R.id.button_forgot_pin).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The negative answer closes the question and keeps the store initialised.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        keep(50, () -> { });
        assertFalse(ask.isShowing());
        assertTrue(SecureStore.INSTANCE.isInitialized(app));

        pin.findViewById(R.id.button_forgot_pin).performClick();
        // The positive answer clears the store and starts PinActivity again;
        // getNextStartedActivity takes that intent off the queue.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        keep(50, () -> { });
        assertFalse(SecureStore.INSTANCE.isInitialized(app));
        assertEquals(PinActivity.class.getName(), shadowOf(pin).getNextStartedActivity().getComponent().getClassName());
    }
}
