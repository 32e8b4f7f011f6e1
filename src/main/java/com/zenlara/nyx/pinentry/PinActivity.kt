/*
 * Runs a PIN screen that either sets up a new six-digit PIN or checks an existing one against
 * SecureStore. Keypad handlers feed appendDigit, which grows or shrinks enteredPin and redraws the
 * placeholders. Once six digits are held, handleSubmit runs through the handler and acts on the
 * current mode. One Handler schedules every timed step (submit, reset, finish), and its callbacks
 * read and write the shared enteredPin, firstPin and mode. onCreate picks the starting mode from
 * whether SecureStore is initialized, and onResume closes the screen at once if the store already
 * validates.
 */
package com.zenlara.nyx.pinentry

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.securestore.SecureStore.INSTANCE as SecureStore
import com.zenlara.nyx.R
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

/**
 * The view parameters of the keypad and forgot-PIN click handlers are never read, and the warning
 * for them is silenced here.
 */
@Suppress("UNUSED_PARAMETER")
class PinActivity : AppCompatActivity() {
    // Flow: NEW stores the first PIN and moves to REENTER. A matching REENTER initialises
    // SecureStore with it and finishes; a mismatch returns to NEW. ENTER checks the PIN against
    // SecureStore.
    enum class PinMode {
        NEW,
        REENTER,
        ENTER
    }

    /**
     * Submission fires exactly when enteredPin reaches this length. updatePlaceholders has only
     * six placeholder views to match it.
     */
    private val maxPinLength = 6
    /**
     * All four delays are milliseconds passed to handler.postDelayed. For example, a wrong PIN
     * keeps the failure colour for 1500 ms before the reset, while a first new PIN is cleared
     * after 500 ms.
     */
    private val submitDelay = 50L
    private val wrongPinDelay = 1500L
    private val resetDelay = 500L
    private val finishDelay = 800L

    /**
     * A Handler built without a Looper binds to the thread constructing the activity, so posted
     * callbacks run on the main thread.
     */
    private val handler = Handler()

    /**
     * Holds the PIN typed in the NEW stage until REENTER compares against it.
     */
    private var firstPin = ""
    /**
     * Holds the digits typed so far as a decimal string of at most maxPinLength characters. Only
     * resetAfterDelay empties it after a submit.
     */
    private var enteredPin = ""

    /**
     * Decides how handleSubmit treats a full PIN and which prompt updateMessages shows. onCreate
     * assigns it before any input arrives.
     */
    private var mode = PinMode.ENTER

    /**
     * Each view is looked up once, on first access, which must come after setContentView in
     * onCreate. A missing id fails through !! with a NullPointerException.
     */
    private val root_layout by lazy { findViewById<View>(R.id.root_layout)!! }
    private val lock_icon by lazy { findViewById<ImageView>(R.id.lock_icon)!! }
    private val pin_message by lazy { findViewById<TextView>(R.id.pin_message)!! }
    private val pin_submessage by lazy { findViewById<TextView>(R.id.pin_submessage)!! }
    private val button_forgot_pin by lazy { findViewById<Button>(R.id.button_forgot_pin)!! }
    private val pin_placeholder_1 by lazy { findViewById<View>(R.id.pin_placeholder_1)!! }
    private val pin_placeholder_2 by lazy { findViewById<View>(R.id.pin_placeholder_2)!! }
    private val pin_placeholder_3 by lazy { findViewById<View>(R.id.pin_placeholder_3)!! }
    private val pin_placeholder_4 by lazy { findViewById<View>(R.id.pin_placeholder_4)!! }
    private val pin_placeholder_5 by lazy { findViewById<View>(R.id.pin_placeholder_5)!! }
    private val pin_placeholder_6 by lazy { findViewById<View>(R.id.pin_placeholder_6)!! }

    /**
     * Leaves the validated state on screen for 800 ms before the activity closes.
     */
    private fun finishAfterDelay() {
        handler.postDelayed({
            finish()
        }, finishDelay)
    }

    /**
     * Evaluates a complete PIN according to the current mode.
     * If the two entered PINs didn't match, then display failure message and repeat the NEW PIN stage.
     */
    private fun handleSubmit() {
        when (mode) {
            PinMode.NEW -> {
                firstPin = enteredPin
                // Mode changes before the reset is scheduled, so when the reset runs 500 ms later,
                // updateMessages shows the re-enter prompt.
                mode = PinMode.REENTER
                showReenterState()
                resetAfterDelay(resetDelay)
            }
            PinMode.REENTER -> {
                if (enteredPin == firstPin) {
                    // the new PIN becomes the secure store's password
                    SecureStore.initialize(this, getPinBytes())
                    showValidatedState()
                    finishAfterDelay()
                } else {
                    // After a mismatch both PINs must be typed again. Mode becomes NEW before the
                    // reset, so after 1500 ms the new-PIN prompt replaces the invalid text.
                    firstPin = ""
                    showInvalidState()
                    mode = PinMode.NEW
                    resetAfterDelay(wrongPinDelay)
                }
            }
            PinMode.ENTER -> {
                // On failure mode stays ENTER, so the same enter-PIN prompt returns after the
                // reset.
                if (SecureStore.unlock(this, getPinBytes())) {
                    showValidatedState()
                    finishAfterDelay()
                } else {
                    showInvalidState()
                    resetAfterDelay(wrongPinDelay)
                }
            }
        }
    }

    /**
     * Digits 0 to 9 encode to one byte each, so a full PIN gives six bytes. For example, "123456"
     * becomes bytes 0x31 to 0x36.
     */
    private fun getPinBytes(): ByteArray {
        return enteredPin.toByteArray(Charsets.UTF_8)
    }

    private fun resetAfterDelay(delay: Long) {
        handler.postDelayed({
            // The handler already runs on the main thread, so runOnUiThread executes this block
            // immediately.
            this@PinActivity.runOnUiThread {
                // Clearing enteredPin is what re-enables the keypad after a full PIN, because
                // appendDigit ignores every press at maxPinLength.
                enteredPin = ""
                resetUi()
                updateMessages()
            }
        }, delay)
    }

    /**
     * The forgot-PIN button is visible only in ENTER, and the submessage only in NEW.
     */
    private fun updateMessages() {
        when (mode) {
            PinMode.NEW -> {
                pin_message.text = getString(R.string.enter_a_new_pin)
                pin_submessage.visibility = View.VISIBLE
                button_forgot_pin.visibility = View.GONE
            }
            PinMode.REENTER -> {
                pin_message.text = getString(R.string.reenter_pin)
                pin_submessage.visibility = View.GONE
                button_forgot_pin.visibility = View.GONE
            }
            PinMode.ENTER -> {
                pin_message.text = getString(R.string.enter_pin)
                pin_submessage.visibility = View.GONE
                button_forgot_pin.visibility = View.VISIBLE
            }
        }
    }

    /**
     * The keypad passes 0 to 9, or -1 for backspace. For example, with "12" held, -1 leaves "1"
     * and 7 makes "17". The placeholders are redrawn after every press, even an ignored one.
     */
    fun appendDigit(digit: Int) {
        // -1 means pressed backspace.
        if (digit == -1 && enteredPin.isNotEmpty() && enteredPin.length < maxPinLength) {
            enteredPin = enteredPin.dropLast(1)
        } else if (enteredPin.length < maxPinLength && digit != -1) {
            // Appending an Int to a String adds its decimal text, so 7 adds the character '7'.
            enteredPin += digit
        }

        updatePlaceholders(enteredPin.length)

        if (enteredPin.length == maxPinLength) {
            // The short delay lets the sixth placeholder draw before the PIN is evaluated. Because
            // enteredPin then stays at maxPinLength until the reset clears it, further digit and
            // backspace presses are ignored in between.
            handler.postDelayed({ handleSubmit() }, submitDelay)
        }
    }

    /** Shows one placeholder per entered digit. */
    fun updatePlaceholders(length: Int) {
        // Length 6 and any larger value fall to the else branch and show all six placeholders.
        when (length) {
            0 -> {
                pin_placeholder_1.visibility = View.INVISIBLE
                pin_placeholder_2.visibility = View.INVISIBLE
                pin_placeholder_3.visibility = View.INVISIBLE
                pin_placeholder_4.visibility = View.INVISIBLE
                pin_placeholder_5.visibility = View.INVISIBLE
                pin_placeholder_6.visibility = View.INVISIBLE
            }
            1 -> {
                pin_placeholder_1.visibility = View.VISIBLE
                pin_placeholder_2.visibility = View.INVISIBLE
                pin_placeholder_3.visibility = View.INVISIBLE
                pin_placeholder_4.visibility = View.INVISIBLE
                pin_placeholder_5.visibility = View.INVISIBLE
                pin_placeholder_6.visibility = View.INVISIBLE
            }
            2 -> {
                pin_placeholder_1.visibility = View.VISIBLE
                pin_placeholder_2.visibility = View.VISIBLE
                pin_placeholder_3.visibility = View.INVISIBLE
                pin_placeholder_4.visibility = View.INVISIBLE
                pin_placeholder_5.visibility = View.INVISIBLE
                pin_placeholder_6.visibility = View.INVISIBLE
            }
            3 -> {
                pin_placeholder_1.visibility = View.VISIBLE
                pin_placeholder_2.visibility = View.VISIBLE
                pin_placeholder_3.visibility = View.VISIBLE
                pin_placeholder_4.visibility = View.INVISIBLE
                pin_placeholder_5.visibility = View.INVISIBLE
                pin_placeholder_6.visibility = View.INVISIBLE
            }
            4 -> {
                pin_placeholder_1.visibility = View.VISIBLE
                pin_placeholder_2.visibility = View.VISIBLE
                pin_placeholder_3.visibility = View.VISIBLE
                pin_placeholder_4.visibility = View.VISIBLE
                pin_placeholder_5.visibility = View.INVISIBLE
                pin_placeholder_6.visibility = View.INVISIBLE
            }
            5 -> {
                pin_placeholder_1.visibility = View.VISIBLE
                pin_placeholder_2.visibility = View.VISIBLE
                pin_placeholder_3.visibility = View.VISIBLE
                pin_placeholder_4.visibility = View.VISIBLE
                pin_placeholder_5.visibility = View.VISIBLE
                pin_placeholder_6.visibility = View.INVISIBLE
            }
            else -> {
                pin_placeholder_1.visibility = View.VISIBLE
                pin_placeholder_2.visibility = View.VISIBLE
                pin_placeholder_3.visibility = View.VISIBLE
                pin_placeholder_4.visibility = View.VISIBLE
                pin_placeholder_5.visibility = View.VISIBLE
                pin_placeholder_6.visibility = View.VISIBLE
            }
        }
    }

    /** Gives visual feedback that the first new PIN was accepted. */
    fun showReenterState() {
        // The success colour confirms the first PIN, but the lock stays closed until the second
        // entry matches.
        lock_icon.setImageResource(R.drawable.mypass_lock_closed)
        root_layout.setBackgroundColor(resources.getColor(R.color.colorSuccess))
    }

    /** Gives visual feedback for an invalid PIN. */
    fun showInvalidState() {
        // The invalid text stays until resetAfterDelay calls updateMessages.
        pin_message.text = getString(R.string.invalid)
        root_layout.setBackgroundColor(resources.getColor(R.color.colorFailed))
    }

    /** Restores the UI to the default state. */
    fun resetUi() {
        // Leaves enteredPin and the prompt text untouched. resetAfterDelay is the path that clears
        // those as well.
        lock_icon.setImageResource(R.drawable.mypass_lock_closed)
        root_layout.setBackgroundColor(resources.getColor(R.color.colorPrimary))
        updatePlaceholders(0)
    }

    /**
     * Shown just before finishAfterDelay closes the screen, with the lock drawn open and the
     * success colour.
     */
    fun showValidatedState() {
        pin_message.text = getString(R.string.validated)
        root_layout.setBackgroundColor(resources.getColor(R.color.colorSuccess))
        lock_icon.setImageResource(R.drawable.mypass_lock_open)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pin)
        // Locks the screen to portrait regardless of device rotation.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        window.statusBarColor = resources.getColor(R.color.colorPrimaryDark)

        // If a PIN is already set up, ask for it; otherwise set up a new one.
        mode = if (SecureStore.isInitialized(this)) {
            PinMode.ENTER
        } else {
            PinMode.NEW
        }
        // Runs after mode is chosen so the first prompt matches it.
        updateMessages()
    }

    fun onForgotPinPressed(view: View) {
        // Opens the reset dialog from ResetPinDialog.instance, passing this activity.
        ResetPinDialog.instance.showResetPinDialog(this)
    }

    /**
     * Each onNum handler passes its own digit to appendDigit.
     */
    fun onNum0(view: View) {
        appendDigit(0)
    }

    fun onNum1(view: View) {
        appendDigit(1)
    }

    fun onNum2(view: View) {
        appendDigit(2)
    }

    fun onNum3(view: View) {
        appendDigit(3)
    }

    fun onNum4(view: View) {
        appendDigit(4)
    }

    fun onNum5(view: View) {
        appendDigit(5)
    }

    fun onNum6(view: View) {
        appendDigit(6)
    }

    fun onNum7(view: View) {
        appendDigit(7)
    }

    fun onNum8(view: View) {
        appendDigit(8)
    }

    fun onNum9(view: View) {
        appendDigit(9)
    }

    fun onNumBack(view: View) {
        // -1 is the backspace value that appendDigit checks for.
        appendDigit(-1)
    }

    override fun onResume() {
        super.onResume()
        // Reset the ui to the default state.
        resetUi()

        // No PIN prompt is needed when the store is initialized and already validated.
        if (SecureStore.isInitialized(this) && SecureStore.validate(this)) {
            // The screen closes without asking for a PIN. resetUi has already run, so the default
            // colours and icon are what remain.
            finish()
        }
    }
}
