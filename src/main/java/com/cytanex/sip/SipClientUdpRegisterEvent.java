package com.cytanex.sip;

/**
 * A change of the registration with the SIP server.
 */
public class SipClientUdpRegisterEvent {

    public enum RegEvent {
        REGISTERED, UNREGISTERED, FAILED
    }

    private final RegEvent _regEvent;

    SipClientUdpRegisterEvent(RegEvent regEvent) {
        _regEvent = regEvent;
    }

    public RegEvent getRegEvent() {
        return _regEvent;
    }
}
