package com.cytanex.android.softphone;

/**
 * The call screen as the rest of the app drives it: the mode decides which controls it shows.
 */
public interface IncallInterface {

    enum CALLMODE {
        INCOMING, OUTGOING, INCALL
    }

    void setCallMode(CALLMODE callMode);
}
