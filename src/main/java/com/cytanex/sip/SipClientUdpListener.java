package com.cytanex.sip;

/**
 * Receives the call and registration events of a SipClientUDP, on the stack's event thread.
 */
public interface SipClientUdpListener {
    void callStatusChanged(SipClientUdpCallEvent event);

    void registerStatusChanged(SipClientUdpRegisterEvent event);
}
