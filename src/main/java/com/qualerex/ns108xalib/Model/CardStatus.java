package com.qualerex.ns108xalib.Model;

/**
 * State of the card's password, as NS108XAccDevice.checkCardStatus reports it. The native side
 * answers with the ordinal.
 */
public enum CardStatus {
    NOT_EXIST,
    CLEARED,
    EXIST_UNLOCKED,
    EXIST_LOCKED
}
