/*
 * Kinds of trigger that can start an action; only a button press exists.
 */
package com.zenlara.nyx.service;

public enum TriggerType {
    BUTTON,
}
