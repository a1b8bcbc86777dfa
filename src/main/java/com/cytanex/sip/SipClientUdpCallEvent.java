package com.cytanex.sip;

/**
 * A change of state on one line. The message is the SIP message that caused it; the incoming
 * caller and context fields are filled for a received INVITE.
 */
public class SipClientUdpCallEvent {

    private final int _lineNo;
    private final SipClientUDP.SipCallStatus _sipCallStatus;
    private final SipMessage _sipMessage;
    private final String _errorMessage;
    private String _incomingNumber;
    private String _incomingName;
    private String _incomingContextName;
    private String _incomingContextNumber;

    SipClientUdpCallEvent(int lineNo, SipClientUDP.SipCallStatus sipCallStatus, SipMessage sipMessage, String errorMessage) {
        _lineNo = lineNo;
        _sipCallStatus = sipCallStatus;
        _sipMessage = sipMessage;
        _errorMessage = errorMessage;
    }

    void setIncoming(String number, String name, String contextName, String contextNumber) {
        _incomingNumber = number;
        _incomingName = name;
        _incomingContextName = contextName;
        _incomingContextNumber = contextNumber;
    }

    public int getLineNo() {
        return _lineNo;
    }

    public SipClientUDP.SipCallStatus getSipCallStatus() {
        return _sipCallStatus;
    }

    public SipMessage getSipMessage() {
        return _sipMessage;
    }

    /**
     * Null for a normal end; the reason phrase of the final response for a failed call.
     */
    public String getErrorMessage() {
        return _errorMessage;
    }

    public String getIncomingNumber() {
        return _incomingNumber;
    }

    public String getIncomingName() {
        return _incomingName;
    }

    public String getIncomingContextName() {
        return _incomingContextName;
    }

    public String getIncomingContextNumber() {
        return _incomingContextNumber;
    }
}
