/*
 * Checks whether the device has an NFC adapter and whether that adapter is turned on, and
 * registers or removes one AID for a card emulation service in the "other" category. The two AID
 * methods find out whether they worked by asking afterwards whether the component is now the
 * default service for that AID. Any exception becomes false.
 */
package com.galvavel.leafble

import android.content.ComponentName
import android.content.Context
import android.nfc.NfcAdapter
import android.nfc.NfcManager
import android.nfc.cardemulation.CardEmulation

object NfcHelper {
    fun isNfcAvailable(context: Context): Boolean = (context.getSystemService(Context.NFC_SERVICE) as NfcManager).defaultAdapter != null

    fun isNfcEnabled(context: Context): Boolean {
        val nfcManager = context.getSystemService(Context.NFC_SERVICE) as NfcManager
        // A device without NFC has no default adapter, so this returns false instead of
        // dereferencing null.
        val nfcAdapter = nfcManager.defaultAdapter ?: return false
        return nfcAdapter.isEnabled
    }

    fun registerAid(context: Context, serviceName: String, aid: String): Boolean {
        return try {
            val cardEmulation = CardEmulation.getInstance(NfcAdapter.getDefaultAdapter(context))
            val component = ComponentName(context, serviceName)
            cardEmulation.registerAidsForService(component, CardEmulation.CATEGORY_OTHER, listOf(aid))
            // Registering does not by itself make this component the handler. The result is true
            // only if the system now routes the AID to it.
            return cardEmulation.isDefaultServiceForAid(component, aid)
        } catch (e: Exception) {
            false
        }
    }

    fun removeAid(context: Context, serviceName: String, aid: String): Boolean {
        return try {
            val cardEmulation = CardEmulation.getInstance(NfcAdapter.getDefaultAdapter(context))
            val component = ComponentName(context, serviceName)
            // This drops every AID the component registered in the "other" category, not only aid.
            // The result is true once the component is no longer the default for aid.
            cardEmulation.removeAidsForService(component, CardEmulation.CATEGORY_OTHER)
            return !cardEmulation.isDefaultServiceForAid(component, aid)
        } catch (e: Exception){
            false
        }
    }
}
