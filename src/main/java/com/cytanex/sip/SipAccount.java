package com.cytanex.sip;

import java.security.SecureRandom;

/**
 * The SIP identity of this phone and the local address it is reached at. Built by
 * SipClientUDP.setAccountInfos; the local address is filled in when the socket opens.
 */
public class SipAccount {

    public enum SipSocketType {
        UDP
    }

    private final SipSocketType _sipSocketType;
    private final String _sipFromUriText;
    private final String _sipFromUriUsername;
    private final String _sipDomain;
    private final String _sipAuthId;
    private final String _sipPassword;
    private final String _sipUserAgent;
    private final String _rinstance;
    private String _localIP;
    private int _localPort;

    public SipAccount(SipSocketType sipSocketType, String displayName, String username, String sipDomain,
                      String authUsername, String password, String userAgent) {
        _sipSocketType = sipSocketType;
        _sipFromUriText = displayName;
        _sipFromUriUsername = username;
        _sipDomain = sipDomain;
        _sipAuthId = authUsername;
        _sipPassword = password;
        _sipUserAgent = userAgent;
        // 16 hex digits, kept for the life of the account so every Contact names the same instance.
        _rinstance = String.format("%016x", new SecureRandom().nextLong());
    }

    public SipSocketType getSipSocketType() {
        return _sipSocketType;
    }

    public String getSipFromUriText() {
        return _sipFromUriText;
    }

    public String getSipFromUriUsername() {
        return _sipFromUriUsername;
    }

    public String getSipDomain() {
        return _sipDomain;
    }

    public String getSipAuthId() {
        return _sipAuthId;
    }

    public String getSipPassword() {
        return _sipPassword;
    }

    public String getSipUserAgent() {
        return _sipUserAgent;
    }

    public String getRinstance() {
        return _rinstance;
    }

    public String getLocalIP() {
        return _localIP;
    }

    public int getLocalPort() {
        return _localPort;
    }

    void setLocalAddress(String localIP, int localPort) {
        _localIP = localIP;
        _localPort = localPort;
    }

    /**
     * The RTP socket is bound directly, with no port mapping, so the port in the SDP is the port
     * itself.
     */
    public int getLocalAudioPort(int rtpPort) {
        return rtpPort;
    }
}
