/*
 * Voicemail greeting kinds; each constant stores a string spelled exactly like its own name, so
 * toString gives the same text as name().
 */
package com.cytanex.android.softphone.ucaas;

/**
 * Different kinds of voice mail greetings
 */
public enum EVoicemailGreetingsType {
    NOT_AVAILABLE("NOT_AVAILABLE"),
    CANT_ANSWER("CANT_ANSWER"),
    AFTER_HOURS ("AFTER_HOURS");

    String mVoicemailKind;

    EVoicemailGreetingsType(String aVoicemailKind){
        mVoicemailKind = aVoicemailKind;
    }

    @Override
    public String toString() {
        return mVoicemailKind;
    }
}
