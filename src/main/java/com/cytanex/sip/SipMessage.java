/*
 * Builds outgoing SIP messages as CRLF-separated text and reads header, status-line and SDP values
 * out of received ones, holding one message's text in _sipMessage. The REGISTER and INVITE
 * constructors set up a dialog state of random From tag, branch and Call-ID with CSeq 1.
 * setRegisterAuthRespond, setUnregister, setInviteAuthRespond and setReInvite then rebuild
 * _sipMessage from that state with a new branch and the next CSeq, and setCancelRequest rebuilds
 * it while keeping both; the auth methods add a digest line computed from a challenge message.
 * Parsing getters search the text with regular expressions and indexOf, and cache the request
 * line, status line and CSeq in fields on first use. The build* methods copy headers from this
 * message and from other SipMessage objects and return a new message as a String. They leave
 * _sipMessage as it was, except the two SDP-mode builders, which raise the CSeq stored in it.
 */
package com.cytanex.sip;

import com.cytanex.android.softphone.ucaas.PhoneNumberContext;
import com.cytanex.android.softphone.ucaas.UCaaSHelper;
import com.cytanex.android.util.EncryptorTripleDes;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SipMessage {

    /**
     * Text of the current message; every parsing getter reads it, and the REGISTER, INVITE, CANCEL
     * and SDP-mode paths overwrite or edit it.
     */
    private String _sipMessage;
    private String _branch;
    private String _fromTag;
    private String _callID;
    /**
     * Serves both as the number written into rebuilt requests and as the cache filled by initCSeq.
     * Once _CSeqRequest is set, getCSeqNumber returns this field without reparsing, so each set*
     * method's "+1" continues from the number it last wrote into the text.
     */
    private int _CSeqNumber;
    /**
     * Target username used in the request URI and To header of INVITE and CANCEL; empty until the
     * INVITE constructor sets it.
     */
    private String _SipToUriUsername = "";
    private SipAccount _sipAccount;
    private String _ResponseMsg;
    /**
     * Whole Authorization header line, CRLF included, made by setRegisterAuthRespond; it stays
     * null until then, and setUnregister appends it only when it is set.
     */
    private String _regAuthorization;
    /**
     * Authorization or Proxy-Authorization line made by setInviteAuthRespond. Later INVITE and
     * CANCEL rebuilds append it, and the reply, REFER and BYE builders read it straight from the
     * SipMessage passed to them.
     */
    private String _callAuthorization;
    private String _RequestCommand;
    private String _RequestUri;
    private String _CSeqRequest;
    private String _CSeqLine;
    private String _Branch;
    private String _Via;
    private int _ResponseNumber;
    /**
     * Written by both initRequest and initResponse with the text of the first line, whichever
     * runs.
     */
    private String _ResponseLine;
    private boolean _anonymous = false;
    /**
     * One shared generator supplies every letter of the tags, branches and Call-IDs built here.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Builds the first, unauthenticated REGISTER. setRegisterAuthRespond and setUnregister read
     * the account stored by this path, so they are meant for objects made this way.
     */
    public SipMessage (SipAccount sipAccount) {
        //Send Register
        BuildFirstSipRegister(sipAccount);
    }

    /**
     * Builds the first INVITE toward sipTo; the later INVITE, CANCEL and auth methods reuse the
     * account, target, From tag and Call-ID stored here.
     */
    public SipMessage (int rtpPort, SipAccount sipAccount, String sipTo, boolean isAnonymous, String webrtcID) {
        //Send INVITE
        BuildFirstSipInvite(rtpPort, sipAccount, sipTo, isAnonymous, webrtcID);
    }

    /**
     * Wraps existing text without checking it; malformed input shows up only as exceptions from
     * the getters.
     */
    public SipMessage (String sipMessgae) {
        //Sip Message object
        _sipMessage = sipMessgae;
    }

    public boolean startsWith(String startString) {
        return _sipMessage.startsWith(startString);
    }

    /**
     * Decodes only the first len bytes as UTF-8, so a receive buffer larger than the datagram can
     * be passed as is.
     */
    public SipMessage (byte[] byteSIPMessage, int len) throws UnsupportedEncodingException {
        //Build SIP message object with the received UDP packet
        _sipMessage = new String(byteSIPMessage, 0, len, "UTF-8");

    }

    /**
     * Uses the same UTF-8 encoding as the byte-array constructor.
     */
    public byte[] getBytes () throws UnsupportedEncodingException {
        return _sipMessage.getBytes("UTF-8");
    }

    /**
     * Inserts the header as the second line: text up to the first "\r", then "\r\nX-Stats: s",
     * then the rest, which begins with the old "\r\n". For example, "BYE u SIP/2.0\r\nTo: x"
     * becomes "BYE u SIP/2.0\r\nX-Stats: s\r\nTo: x". Null or blank stats, or a message without
     * "\r", leave the text unchanged.
     */
    public void addXStatsHeader(String stats) {
        if (stats == null || stats.trim().equals("")) return;
        int endLine = _sipMessage.indexOf("\r");
        if (endLine != -1) {
            _sipMessage = _sipMessage.substring(0, endLine) + "\r\nX-Stats: " + stats + _sipMessage.substring
                    (endLine);
        }
    }

    /**
     * Works like addXStatsHeader. If both are called, the header inserted last ends up directly
     * under the first line.
     */
    public void addXRTPStatsHeader(String stats) {
        if (stats == null || stats.trim().equals("")) return;
        int endLine = _sipMessage.indexOf("\r");
        if (endLine != -1) {
            _sipMessage = _sipMessage.substring(0, endLine) + "\r\nX-RTP-Stats: " + stats + _sipMessage
                    .substring(endLine);
        }
    }

    /**
     * The 12 characters cut off are "SIP/2.0", a space, the three-digit code and a space. Because
     * "." stops at "\r", "SIP/2.0 180 Ringing\r\n" yields "Ringing". Returns "" when no status
     * line matches.
     */
    public static String findStatusStr(String message) {
        Matcher matcher = Pattern.compile("SIP/2.0\\s\\d\\d\\d\\s(.*)").matcher(message);
        if (matcher.find()) {
            return matcher.group().substring(12);
        } else {
            matcher = Pattern.compile("SIP/2.0\\s\\d\\d\\d\\s(.*)$").matcher(message);
            if (matcher.find()) {
                return matcher.group().substring(12);
            } else {
                return "";
            }
        }
    }

    /**
     * Takes the Via value already cut by getVia and returns what follows "branch=" (7 characters)
     * up to any later ";". For example, "SIP/2.0/UDP h:5060;branch=abc;rport" is cut to
     * "...;branch=abc", so the result is "abc". Throws when no branch is present.
     */
    public String getBranch () throws Exception {
        getVia();
        int indexBranch = _Via.indexOf("branch=");
        if (indexBranch == -1) throw new Exception("Can not find Branch in: " + _Via);
        int indexBranchEnd = _Via.indexOf(";", indexBranch + 7);
        if (indexBranchEnd != -1) {
            _Branch = _Via.substring(indexBranch + 7, indexBranchEnd);
        } else {
            _Branch = _Via.substring(indexBranch + 7);
        }
        return _Branch;
    }

    /**
     * Keeps the first Via value only up to the ";" that follows "branch=", dropping later
     * parameters such as rport. When "branch=" is absent, indexOf returns -1 and the search starts
     * at 0, so the value is cut at its first ";". Also caches the result in _Via for getBranch.
     */
    public String getVia () throws Exception {
        String strVia = findLine("Via");
        int indexBranchEnd = strVia.indexOf(";", strVia.indexOf("branch="));
        if (indexBranchEnd == -1) {
            _Via = strVia;
        } else {
            _Via = strVia.substring(0, indexBranchEnd);
        }
        return _Via;
    }

    /**
     * Parses lazily, keyed on _RequestCommand; for a response message, initRequest throws instead.
     */
    public String getRequestUri () throws Exception {
        if (_RequestCommand == null) {
            initRequest();
        }
        return _RequestUri;
    }

    public String getRequestCommand () throws Exception {
        if (_RequestCommand == null) {
            initRequest();
        }
        return _RequestCommand;
    }

    /**
     * Splits the first line into at most three parts on spaces and demands that the third be
     * exactly "SIP/2.0". "INVITE sip:a@h SIP/2.0" gives command "INVITE" and URI "sip:a@h". A
     * response line fails the check. A line with no "\r" or fewer than three parts fails with an
     * index exception.
     */
    private void initRequest () throws Exception {
        int sipLineIndex = _sipMessage.indexOf("\r");
        _ResponseLine = (_sipMessage.substring(0, sipLineIndex));
        String[] sipLineInfoAry = _ResponseLine.split(" ", 3);
        if (!sipLineInfoAry[2].equals("SIP/2.0"))
            throw new Exception("Can not find Request line, ending with SIP/2.0");
        _RequestCommand = sipLineInfoAry[0];
        _RequestUri = sipLineInfoAry[1];
    }

    /**
     * Returns the text between the first two double quotes of the From value, so
     * "\"Alice\"<sip:1001@h>;tag=t" gives "Alice". A missing header or missing quotes prints the
     * stack trace and yields "".
     */
    public String getFromName () throws Exception {
        try {
            String fromField = findLine("From");
            return fromField.split("\"", 3)[1];
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Value of the UCaaS-Context-Name header that buildRequest may add, or "" when it is absent.
     */
    public String getFromContextName () throws Exception {
        try {
            return findLine("UCaaS-Context-Name");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Value of the UCaaS-Context-Number header, or "" when it is absent.
     */
    public String getFromContextNumber () throws Exception {
        try {
            return findLine("UCaaS-Context-Number");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Takes the part after the first "sip:" and before the next "@", so
     * "\"Bob\"<sip:1001@h>;tag=t" gives "1001"; any parse failure gives "".
     */
    public String getFromUriUsername () throws Exception {
        try {
            String fromField = findLine("From");

            return fromField.split("sip:", 2)[1].split("@", 2)[0];
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Parses lazily, keyed on _ResponseMsg; it throws when this message is a request.
     */
    public String getResponseMessage () throws Exception {
        if (_ResponseMsg == null) {
            initResponse();
        }
        return _ResponseMsg;
    }

    public int getResponseNumber () throws Exception {
        if (_ResponseMsg == null) {
            initResponse();
        }
        return _ResponseNumber;
    }

    /**
     * For "SIP/2.0 401 Unauthorized\r\n...", the number is 401 and the message is "Unauthorized".
     * A non-numeric code throws NumberFormatException, and a first line without "\r" throws from
     * substring.
     */
    private void initResponse () throws Exception {
        if (!_sipMessage.startsWith("SIP/2.0")) throw new Exception("Can not find Response line, starting with SIP/2.0");
        int sipLineIndex = _sipMessage.indexOf("\r");
        _ResponseLine = (_sipMessage.substring(0, sipLineIndex));
        String[] sipLineInfoAry = _ResponseLine.split(" ", 3);
        _ResponseNumber = Integer.valueOf(sipLineInfoAry[1]);
        _ResponseMsg = sipLineInfoAry[2];
    }

    /**
     * Lazy like getCSeqNumber; both fill from the same parse of the CSeq header.
     */
    public String getCSeqRequest () throws Exception {
        if (_CSeqRequest == null) {
            initCSeq();
        }
        return _CSeqRequest;
    }

    public int getCSeqNumber () throws Exception {
        if (_CSeqRequest == null) {
            initCSeq();
        }
        return _CSeqNumber;
    }

    /**
     * Raw Call-ID value, throwing when the header is missing.
     */
    public String getCallID () throws Exception{
        return findLine("Call-ID");
    }

    /**
     * Throws StringIndexOutOfBoundsException when the text has no "\r".
     */
    public String getFirstLine () {
        return _sipMessage.substring(0, _sipMessage.indexOf("\r"));
    }

    /**
     * "CSeq: 2 INVITE" yields number 2 and request "INVITE"; a value with no space leaves the
     * array one element short, and initCSeq throws.
     */
    private void initCSeq () throws Exception {
        _CSeqLine = findLine("CSeq");
        String[] cseqAry = _CSeqLine.split(" ", 2);
        _CSeqNumber = Integer.valueOf(cseqAry[0]);
        _CSeqRequest = cseqAry[1];
    }

    /**
     * Returns the value of the first line in the whole text that matches "<field>: " and ends in
     * "\r". The match is case-sensitive and needs exactly one space after the colon.
     */
    public String findLine (String field) throws Exception {
        return findLine(field, _sipMessage);
    }

    /**
     * The field is used as a regex as given. The substring drops the name, colon and space (field
     * length + 2) and the trailing "\r", so "Call-ID: abc\r" gives "abc".
     */
    private String findLine (String field, String message) throws Exception {
        Matcher mat = Pattern.compile(field + ": .*\r").matcher(message);
        if (mat.find()) return mat.group().substring(field.length() + 2, mat.group().length() - 1);
        throw new Exception("Can not find field: " + field + "\nIn SipMessage: " + message);
    }

    /**
     * Reads the SDP o= line and returns what follows "IP4 ", such as the address in "o=- 3 2 IN
     * IP4 <addr>"; it throws when there is no o= line.
     */
    public String getSDPAudioIP () throws Exception {
        if (!_sipMessage.contains("\no=")) throw new Exception("Can not find SDP o= line");
        int sdpLineStarted = _sipMessage.indexOf("\no=");
        String sdpLine = _sipMessage.substring(sdpLineStarted, _sipMessage.indexOf("\r", sdpLineStarted));
        return sdpLine.split("IP4 ")[1];
    }

    /**
     * Splits the header line on ":" and returns element 1. For "X-BBTEL-WebRTC: id" as
     * buildRequest writes it, the result is " id" with the leading space kept, and only the part
     * up to any second colon. It returns "" when the header name does not occur.
     */
    public String getWebRTCID () {
        if (_sipMessage.contains("X-BBTEL-WebRTC")) {
            int sdpLineStarted = _sipMessage.indexOf("\nX-BBTEL-WebRTC:");
            String strWebRTC = _sipMessage.substring(sdpLineStarted, _sipMessage.indexOf("\r", sdpLineStarted));
            return strWebRTC.split(":")[1];
        } else {
            return "";
        }
    }

    /**
     * Takes the second space-separated token of the m=audio line, so "m=audio 4000 RTP/AVP 0 101"
     * gives 4000; it throws when the line is missing or the port is not numeric.
     */
    public int getSDPAudioPort () throws Exception {
        if (!_sipMessage.contains("\nm=audio ")) throw new Exception("Can not find SDP m=audio line");
        int sdpLineStarted = _sipMessage.indexOf("\nm=audio ");
        String sdpLine = _sipMessage.substring(sdpLineStarted, _sipMessage.indexOf("\r", sdpLineStarted));
        return Integer.valueOf(sdpLine.split(" ", 3)[1]);
    }

    /**
     * Starts a fresh registration state: an 8-letter From tag, a 10-letter branch, a 15-letter
     * Call-ID and CSeq 1. The same tag and Call-ID are kept through the authenticated REGISTER and
     * the unregister.
     */
    private void BuildFirstSipRegister (SipAccount sipAccount) {
        _sipAccount = sipAccount;
        _fromTag = generateRandomCharString(8);
        _branch = getUniqBranch(sipAccount);
        _callID = generateRandomCharString(15);
        _CSeqNumber = 1; //Initial CSeq
        buildRegisterMessage(sipAccount, false, false, "");
    }

    /**
     * True only when quoted realm and nonce values both appear anywhere in the text; the values
     * themselves are discarded.
     */
    public boolean isRegisterRespondContainsNonceField () {
        try{
            String realm = getFeildWithCotation("realm");
            String nonce = getFeildWithCotation("nonce");
            return true;
        }catch (Exception e) {
            return false;
        }
    }

    /**
     * Rebuilds the REGISTER answering a challenge: new branch, CSeq one above the last, and an
     * Authorization line whose digest response hashes the REGISTER method with "sip:<domain>". It
     * throws when the challenge lacks a quoted realm or nonce. The _sipAccount stored by the
     * REGISTER constructor must be set.
     */
    public void setRegisterAuthRespond (SipMessage sipRegisterAuthRespond) throws Exception {
        _branch = getUniqBranch(_sipAccount);
        _CSeqNumber = getCSeqNumber() + 1;
        String realm = sipRegisterAuthRespond.getFeildWithCotation("realm");
        String nonce = sipRegisterAuthRespond.getFeildWithCotation("nonce");
        String dst_uri = "sip:" + _sipAccount.getSipDomain();
        _regAuthorization = "Authorization: Digest username=\"" +
                _sipAccount.getSipAuthId() + "\",realm=\"" +
                realm + "\",nonce=\"" +
                nonce + "\",uri=\"" +
                dst_uri +
                "\",response=\"" +
                buildMD5(_sipAccount, realm, "REGISTER", dst_uri, nonce) + "\",algorithm=MD5\r\n";
        buildRegisterMessage(_sipAccount, true, false, "");
    }

    /**
     * Rebuilds the REGISTER with a new branch and the next CSeq, putting expires=0 on the Contact
     * and leaving out the Expires header. It keeps the Authorization line when one was computed
     * earlier.
     */
    public void setUnregister () throws Exception {
        _branch = getUniqBranch(_sipAccount);
        _CSeqNumber = getCSeqNumber() + 1;
        buildRegisterMessage(_sipAccount, _regAuthorization != null, true, "");
    }

    /**
     * Always ends with "Content-Length: 0" and a blank line, so the body is empty. The
     * Authorization line is included only when requested and already computed, and Expires 600 is
     * present unless unregistering.
     */
    private void buildRegisterMessage (SipAccount sipAccount, boolean useAuthorization, boolean isUnregister, String
            instanceID) {
        _sipMessage = "REGISTER sip:" + sipAccount.getSipDomain() + " SIP/2.0\r\n";
        _sipMessage += "From: \"" + sipAccount.getSipFromUriText() + "\"<sip:" + sipAccount.getSipFromUriUsername()
                + "@" + sipAccount.getSipDomain() + ">;tag=" + _fromTag + "\r\n";
        _sipMessage += "To: \"" + sipAccount.getSipFromUriText() + "\"<sip:" + sipAccount.getSipFromUriUsername()
                + "@" + sipAccount.getSipDomain() + ">\r\n";
        _sipMessage += "Via: SIP/2.0/UDP " + sipAccount.getLocalIP() + ":" + sipAccount.getLocalPort() + ";branch=" +
                _branch + ";rport\r\n";
        _sipMessage += "Contact: <sip:" + sipAccount.getSipFromUriUsername() + "@" + sipAccount.getLocalIP() + ":" +
                sipAccount.getLocalPort() + ";rinstance=" + sipAccount.getRinstance() + ";transport=" + sipAccount
                .getSipSocketType().toString().toLowerCase() + ">" + ((isUnregister) ? ";expires=0" : "") + "\r\n";
        _sipMessage += "Call-ID: " + _callID + "\r\n";
        _sipMessage += "CSeq: " + _CSeqNumber + " REGISTER\r\n";
        if (!isUnregister) _sipMessage += "Expires: 600\r\n";
        _sipMessage += "User-Agent: " + sipAccount.getSipUserAgent() + "\r\n";
        _sipMessage += "Max-Forwards: 70\r\n";
        if (useAuthorization && _regAuthorization != null) {
            _sipMessage += _regAuthorization;
        }
        _sipMessage += "Allow: INVITE, ACK, CANCEL, OPTIONS, BYE, NOTIFY, MESSAGE, SUBSCRIBE, INFO\r\n";
        _sipMessage += "Content-Length: 0\r\n\r\n";
    }

    private void BuildFirstSipInvite (int rtpPort, SipAccount sipAccount, String sipTo, boolean bAnonymous, String webrtcID) {
        // Kept so that re-INVITE and CANCEL rebuilds send the same anonymous or named From as the
        // first INVITE.
        _anonymous = bAnonymous;
        _sipAccount = sipAccount;
        _SipToUriUsername = sipTo;
        _fromTag = generateRandomCharString(8);
        _branch = getUniqBranch(sipAccount);
        _callID = generateRandomCharString(15);
        _CSeqNumber = 1; //Initial CSeq
        // The first INVITE carries the SDP offer with the local RTP port, and no authorization,
        // which is added when the request is rebuilt after a challenge.
        buildRequest(rtpPort, "INVITE", sipAccount, _anonymous, false, true, webrtcID);
    }

    /**
     * Rebuilds the INVITE after a challenge with a new branch and the next CSeq. The digest
     * response hashes "INVITE" with "sip:<target>@<domain>". The resulting header line is stored
     * in _callAuthorization so later INVITE and CANCEL rebuilds repeat it.
     */
    public void setInviteAuthRespond (int rtpPort, SipMessage sipInviteAuthRespond, String webrtcID) throws Exception {
        _branch = getUniqBranch(_sipAccount);
        _CSeqNumber = getCSeqNumber() + 1;
        String realm = sipInviteAuthRespond.getFeildWithCotation("realm");
        String nonce = sipInviteAuthRespond.getFeildWithCotation("nonce");
        String dst_uri = "sip:" + _SipToUriUsername + "@" + _sipAccount.getSipDomain();
        // A challenge whose text contains "WWW-Authenticate" is answered with Authorization; any
        // other challenge is answered with Proxy-Authorization.
        if (sipInviteAuthRespond.toString().contains("WWW-Authenticate")) {
            _callAuthorization = "Authorization: ";
        } else {
            _callAuthorization = "Proxy-Authorization: ";
        }

        _callAuthorization += "Digest username=\"" +
                _sipAccount.getSipAuthId() + "\",realm=\"" +
                realm + "\",nonce=\"" +
                nonce + "\",uri=\"" +
                dst_uri +
                "\",response=\"" +
                buildMD5(_sipAccount, realm, "INVITE", dst_uri, nonce) + "\",algorithm=MD5\r\n";
        buildRequest(rtpPort, "INVITE", _sipAccount, _anonymous, true, true, webrtcID);
    }

    /**
     * Resends the INVITE with the same Call-ID and From tag, a new branch, the next CSeq and any
     * stored authorization.
     */
    public void setReInvite (int rtpPort, String webrtcID) throws Exception {
        _branch = getUniqBranch(_sipAccount);
        _CSeqNumber = getCSeqNumber() + 1;
        buildRequest(rtpPort, "INVITE", _sipAccount, _anonymous, true, true, webrtcID);
    }

    /**
     * Leaves _branch and _CSeqNumber as they were, so the CANCEL carries the branch and CSeq
     * number of the last INVITE built, with an empty body.
     */
    public void setCancelRequest (int rtpPort, String webrtcID) {
        buildRequest(rtpPort, "CANCEL", _sipAccount, _anonymous, true, false, webrtcID);
    }

    /**
     * Builds a BYE from this message and returns it as a String without changing _sipMessage. This
     * message's To value becomes From and its From value becomes To; the Contact header is copied
     * from sipRespRecv and the CSeq is the given number. The call does set _sipAccount and
     * _branch.
     */
    public String setByeOnRecvConnectedRequest (SipAccount sipAccount, int CSeqReq, SipMessage sipRespRecv) throws Exception {
        _sipAccount = sipAccount;
        _branch = getUniqBranch(sipAccount);
        // When this message has no usable Contact, the URI stays empty and the request line reads
        // "BYE  SIP/2.0".
        String contact = "";
        try {
            contact = findLine("Contact").split("<", 2)[1].split(">", 2)[0];
        } catch (Exception e) {
        }

        // REQUEST LINE
        String sipMessagTmp = "BYE " + contact + " SIP/2.0\r\n";
        // FROM
        sipMessagTmp += "From: " + findLine("To") + "\r\n";
        // TO
        sipMessagTmp += "To: " + findLine("From") + "\r\n";
        // VIA
        sipMessagTmp += "Via: SIP/2.0/UDP " + sipAccount.getLocalIP() + ":" + sipAccount.getLocalPort() + ";branch=" +
                _branch + ";rport\r\n";
        // Contact
        sipMessagTmp += "Contact: " + sipRespRecv.findLine("Contact") + "\r\n";
        //Call-ID
        sipMessagTmp += "Call-ID: " + findLine("Call-ID") + "\r\n";
        //CSeq
        sipMessagTmp += "CSeq: " + CSeqReq + " BYE\r\n";
        //User-Agent
        sipMessagTmp += "User-Agent: " + sipAccount.getSipUserAgent() + "\r\n";
        //Max-Forwards
        sipMessagTmp += "Max-Forwards: 70\r\n";
        //CONTENT-LENGTH
        sipMessagTmp += "Content-Length: 0\r\n\r\n";
        return sipMessagTmp;
    }

    /**
     * Writes the request line and To toward _SipToUriUsername at the account domain, then From, a
     * local Via and Contact, the stored Call-ID, tag and CSeq. Optional WebRTC, UCaaS and
     * authorization headers follow, and an SDP body is added only when isInvite is true.
     */
    private void buildRequest (int rtpPort, String sipCmd, SipAccount sipAccount, boolean isAnonymous, boolean useAuthorization,
                               boolean isInvite, String webrtcID) {
        _sipMessage = sipCmd + " sip:" + _SipToUriUsername + "@" + sipAccount.getSipDomain() + " SIP/2.0\r\n";
        if (isAnonymous)
            _sipMessage += "From: \"anonymous\"<sip:anonymous@anonymous>;tag=" + _fromTag + "\r\n";
        else
            _sipMessage += "From: \"" + sipAccount.getSipFromUriText() + "\"<sip:" + sipAccount.getSipFromUriUsername()
                    + "@" + sipAccount.getSipDomain() + ">;tag=" + _fromTag + "\r\n";
        _sipMessage += "To: \"" + _SipToUriUsername + "\"<sip:" + _SipToUriUsername + "@" + sipAccount.getSipDomain() + ">\r\n";
        _sipMessage += "Via: SIP/2.0/UDP " + sipAccount.getLocalIP() + ":" + sipAccount.getLocalPort() + ";branch=" +
                _branch + ";rport\r\n";
        _sipMessage += "Contact: <sip:" + sipAccount.getSipFromUriUsername() + "@" + sipAccount.getLocalIP() + ":" + sipAccount
                .getLocalPort() + ";rinstance=" + sipAccount.getRinstance() + ";transport=" + sipAccount
                .getSipSocketType().toString().toLowerCase() + ">\r\n";
        _sipMessage += "Call-ID: " + _callID + "\r\n";
        _sipMessage += "CSeq: " + _CSeqNumber + " " + sipCmd + "\r\n";
        _sipMessage += "User-Agent: " + sipAccount.getSipUserAgent() + "\r\n";
        // A null webrtcID leaves the header out; an empty one still writes it with an empty value.
        if (webrtcID != null) _sipMessage += "X-BBTEL-WebRTC: " + webrtcID + "\r\n";
        _sipMessage += "Max-Forwards: 70\r\n";
        // When logged in, the local phone number context is preferred; otherwise the current
        // context of the UCaaS context is used, and no context headers are written when that is
        // null.
        if (UCaaSHelper.getInstance().isLoggedInUCaaS()) {
            if (UCaaSHelper.getInstance().getLocalPhoneNumberContext() != null) {
                _sipMessage += "UCaaS-Context-Number: " + UCaaSHelper.getInstance().getLocalPhoneNumberContext().getNumber() + "\r\n";
                _sipMessage += "UCaaS-Context-Name: " + UCaaSHelper.getInstance().getLocalPhoneNumberContext().getName() + "\r\n";
            } else {
                PhoneNumberContext context = UCaaSHelper.getInstance().getUcaaSContext().getCurrentPhoneNumberContext();
                if (context != null) {
                    _sipMessage += "UCaaS-Context-Number: " + context.getNumber() + "\r\n";
                    _sipMessage += "UCaaS-Context-Name: " + context.getName() + "\r\n";
                }
            }
        }

        // _callAuthorization already ends with CRLF, so it is appended as a complete header line.
        if (useAuthorization && _callAuthorization != null) {
            _sipMessage += _callAuthorization;
        }
        _sipMessage += "Allow: INVITE, ACK, CANCEL, OPTIONS, BYE, NOTIFY, MESSAGE, SUBSCRIBE, INFO\r\n";

        if (isInvite) {
            _sipMessage += "Content-Type: application/sdp\r\n";
            // The SDP offers payload 0 (PCMU/8000) and 101 (telephone-event with events 0-15),
            // sendrecv, on the local IP, and its Content-Length is the character count of this SDP
            // string.
            String sipSDP = "v=0\r\no=- 3 2 IN IP4 " + sipAccount.getLocalIP() + "\r\n";
            sipSDP += "s=" + sipAccount.getSipUserAgent() + "\r\nc=IN IP4 " + sipAccount.getLocalIP() + "\r\n";
            sipSDP += "t=0 0\r\nm=audio " + sipAccount.getLocalAudioPort(rtpPort) + " RTP/AVP 0 101\r\n";
            sipSDP += "a=rtpmap:0 PCMU/8000\r\na=fmtp:101 0-15\r\na=rtpmap:101 telephone-event/8000\r\na=sendrecv\r\n";
            _sipMessage += "Content-Length: " + sipSDP.length() + "\r\n\r\n";
            _sipMessage += sipSDP;
        } else {
            _sipMessage += "Content-Length: 0\r\n\r\n";
        }
    }

    /**
     * Builds a response with the given status text, for example "487 Request Terminated", copying
     * To, From, the first Via and Call-ID from this message. The CSeq keeps this message's number
     * but always names INVITE. A null account leaves out User-Agent.
     */
    public String buildReplyMessageTerminated (String status, SipAccount sipAccount) throws Exception {
		/*\
		 * TO
		 * FROM
		 * VIA
		 * Call-ID
		 * CSeq
		 * User-Agent
		 * CONTENT-LENGTH
		\*/
        String sipMessagTmp = "SIP/2.0 " + status + "\r\n";
        // TO
        sipMessagTmp += "To: " + findLine("To") + "\r\n";
        // FROM
        sipMessagTmp += "From: " + findLine("From") + "\r\n";
        // VIA
        sipMessagTmp += "Via: " + findLine("Via") + "\r\n";
        //Call-ID
        sipMessagTmp += "Call-ID: " + findLine("Call-ID") + "\r\n";
        //CSeq
        sipMessagTmp += "CSeq: " + getCSeqNumber() + " INVITE\r\n";
        //User-Agent
        if (sipAccount != null) {
            sipMessagTmp += "User-Agent: " + sipAccount.getSipUserAgent() + "\r\n";
        }
        //CONTENT-LENGTH
        sipMessagTmp += "Content-Length: 0\r\n\r\n";
        return sipMessagTmp;
    }

    public String buildReplyMessage (int rtpPort, String status, SipMessage sipRespRecv, String webrtcID) throws Exception {
        // Delegates without an account, so the reply has no User-Agent and no SDP body.
        return buildReplyMessage(rtpPort, status, null, false, sipRespRecv, webrtcID);
    }

    /**
     * The Contact is sipRespRecv's request URI, so sipRespRecv must hold a request line or this
     * throws. With isMakeSDP true, sipAccount must be non-null, since the SDP is built from it.
     * The CSeq value is copied unchanged from this message.
     */
    public String buildReplyMessage (int rtpPort, String status, SipAccount sipAccount, boolean isMakeSDP,
                                     SipMessage sipRespRecv, String WebRTC) throws Exception {
		/*\
		 * TO
		 * FROM
		 * VIA
		 * Contact
		 * Call-ID
		 * CSeq
		 * User-Agent
		 * CONTENT-LENGTH
		\*/
        String sipMessagTmp = "SIP/2.0 " + status + "\r\n";
        // TO
        String toField = sipRespRecv.findLine("To");
        // The To tag of this message is reused only when sipRespRecv's To has no tag and this one
        // does. Otherwise sipRespRecv's To value is used, with a fresh 8-letter tag appended only
        // when it has none.
        if (!(toField.contains("tag=")) && findLine("To").contains("tag=")) {
            sipMessagTmp += "To: " + findLine("To") + "\r\n";
        } else {
            sipMessagTmp += "To: " + toField + (toField.contains("tag=") ? "" : ";tag=" + generateRandomCharString(8)) + "\r\n";
        }
        // FROM
        sipMessagTmp += "From: " + findLine("From") + "\r\n";
        // VIA
        sipMessagTmp += "Via: " + findLine("Via") + "\r\n";
        //Contact
        sipMessagTmp += "Contact: <" + sipRespRecv.getRequestUri() + ">\r\n";
        //Call-ID
        sipMessagTmp += "Call-ID: " + findLine("Call-ID") + "\r\n";
        //CSeq
        sipMessagTmp += "CSeq: " + findLine("CSeq") + "\r\n";
        //User-Agent
        if (sipAccount != null) {
            sipMessagTmp += "User-Agent: " + sipAccount.getSipUserAgent() + "\r\n";
        }
        if (isMakeSDP) {
            //Content-Type
            sipMessagTmp += "Content-Type: application/sdp\r\n";

            String sipSDP = "v=0\r\no=- 3 2 IN IP4 " + sipAccount.getLocalIP() + "\r\n";
            sipSDP += "s=" + sipAccount.getSipUserAgent() + "\r\nc=IN IP4 " + sipAccount.getLocalIP() + "\r\n";
            sipSDP += "t=0 0\r\nm=audio " + sipAccount.getLocalAudioPort(rtpPort) + " RTP/AVP 0 101\r\n";
            sipSDP += "a=rtpmap:0 PCMU/8000\r\na=fmtp:101 0-15\r\n";
            sipSDP += "a=rtpmap:101 telephone-event/8000\r\na=sendrecv\r\n";
            sipMessagTmp += "Content-Length: " + sipSDP.length() + "\r\n\r\n";
            sipMessagTmp += sipSDP;
        } else {
            //CONTENT-LENGTH
            sipMessagTmp += "Content-Length: 0\r\n\r\n";
        }

        return sipMessagTmp;
    }

    /**
     * Uses this message's Contact as the target when it can be parsed.
     */
    public String buildReplyRequest (String requstMethod, SipMessage sipRequestFrom) throws Exception {
        return buildReplyRequest(requstMethod, false, sipRequestFrom);
    }

    /**
     * Builds a request such as ACK in this message's dialog. The target is sipRequestFrom's
     * request URI, replaced by this message's Contact URI unless useRURI is true or the Contact
     * cannot be parsed. It throws when neither is found. The CSeq number comes from this message,
     * paired with the given method name.
     */
    public String buildReplyRequest (String requstMethod, boolean useRURI, SipMessage sipRequestFrom) throws Exception {
		/*\
		 * REQUEST LINE
		 * TO
		 * FROM
		 * VIA
		 * Contact
		 * Call-ID
		 * CSeq
		 * User-Agent
		 * Authorization
		 * CONTENT-LENGTH
		\*/
        String uri = null;
        try {
            uri = sipRequestFrom.getRequestUri();
        } catch (Exception e) {
            //no ruri
        }
        if (!useRURI) {
            try {
                uri = findLine("Contact").split("<", 2)[1].split(">", 2)[0];
            } catch (Exception e) {
            }
        }
        if (uri == null)
            throw new Exception("No Contact or RUri to ACK");

        // REQUEST LINE
        String sipMessagTmp = requstMethod + " " + uri + " SIP/2.0\r\n";
        // TO
        sipMessagTmp += "To: " + findLine("To") + "\r\n";
        // FROM
        sipMessagTmp += "From: " + findLine("From") + "\r\n";
        // VIA
        String via = findLine("Via");
        // Only the first Via of this message is copied, with rport added when it is not there.
        if (!via.contains(";rport"))
            via += ";rport";
        sipMessagTmp += "Via: " + via + "\r\n";
        //Contact
        sipMessagTmp += "Contact: " + sipRequestFrom.findLine("Contact") + "\r\n";
        //Call-ID
        sipMessagTmp += "Call-ID: " + findLine("Call-ID") + "\r\n";
        //CSeq
        sipMessagTmp += "CSeq: " + getCSeqNumber() + " " + requstMethod + "\r\n";
        //User-Agent
        sipMessagTmp += "User-Agent: " + sipRequestFrom.findLine("User-Agent") + "\r\n";
        //Authorization
        if (sipRequestFrom._callAuthorization != null) {
            sipMessagTmp += sipRequestFrom._callAuthorization;
        }
        //CONTENT-LENGTH
        sipMessagTmp += "Content-Length: 0\r\n\r\n";
        return sipMessagTmp;
    }

    /**
     * Unlike buildReplyRequest, this writes a fresh local Via with a new branch, which is also
     * stored in _branch. A sipRequestFrom without a parsable request line always ends in the "No
     * Contact or RUri" exception, whatever this message's Contact holds.
     */
    public String buildReplyRequest200OK (String requstMethod, SipMessage sipRequestFrom, SipAccount sipAccount) throws Exception {
		/*\
		 * REQUEST LINE
		 * TO
		 * FROM
		 * VIA
		 * Contact
		 * Call-ID
		 * CSeq
		 * User-Agent
		 * Authorization
		 * CONTENT-LENGTH
		\*/
        String uri = null;
        try {
            uri = sipRequestFrom.getRequestUri();
        } catch (Exception e) {
            //no ruri
        }
        // With a request URI present, the Contact of this message is used instead
        if (uri != null) {
            try {
                uri = findLine("Contact").split("<", 2)[1].split(">", 2)[0];
            } catch (Exception e) {
            }
        }
        if (uri == null)
            throw new Exception("No Contact or RUri to ACK");
        _branch = getUniqBranch(sipAccount);
        // REQUEST LINE
        String sipMessagTmp = requstMethod + " " + uri + " SIP/2.0\r\n";
        // TO
        sipMessagTmp += "To: " + findLine("To") + "\r\n";
        // FROM
        sipMessagTmp += "From: " + findLine("From") + "\r\n";
        // VIA
        sipMessagTmp += "Via: SIP/2.0/UDP " + sipAccount.getLocalIP() + ":" + sipAccount.getLocalPort() + ";branch=" +
                _branch + ";rport\r\n";
        //Contact
        sipMessagTmp += "Contact: " + sipRequestFrom.findLine("Contact") + "\r\n";
        //Call-ID
        sipMessagTmp += "Call-ID: " + findLine("Call-ID") + "\r\n";
        //CSeq
        sipMessagTmp += "CSeq: " + getCSeqNumber() + " " + requstMethod + "\r\n";
        //User-Agent
        sipMessagTmp += "User-Agent: " + sipRequestFrom.findLine("User-Agent") + "\r\n";
        //Authorization
        if (sipRequestFrom._callAuthorization != null) {
            sipMessagTmp += sipRequestFrom._callAuthorization;
        }
        //CONTENT-LENGTH
        sipMessagTmp += "Content-Length: 0\r\n\r\n";
        return sipMessagTmp;
    }

    /**
     * Passes this message's From as sipTo and its To as sipFrom. The overload below writes sipFrom
     * into From and sipTo into To, so the new INVITE has From and To swapped relative to this
     * message.
     */
    public String buildSetSDPModeFromINVITErecv (int rtpPort, SipAccount sipAccount, SipClientUDP.SDP_MODE sdpMode, String webrtcId) throws Exception {
        return buildSetSDPModeFromINVITErecv(rtpPort, sipAccount, findLine("From"), findLine("To"), sdpMode, webrtcId);
    }

    /**
     * Builds an INVITE toward this message's Contact URI with a fresh local Via and Contact and an
     * SDP whose last attribute is "a=" followed by sdpMode's text. It throws when the Contact has
     * no angle brackets.
     */
    public String buildSetSDPModeFromINVITErecv (int rtpPort, SipAccount sipAccount, String sipTo, String
            sipFrom, SipClientUDP.SDP_MODE sdpMode, String webrtcId) throws Exception {
		/*\
		 * REQUEST LINE
		 * FROM
		 * TO
		 * VIA
		 * Contact
		 * Call-ID
		 * CSeq
		 * User-Agent
		 * Allow
		 * Content-Type
		 * CONTENT-LENGTH
		\*/
        String uri = findLine("Contact").split("<", 2)[1].split(">", 2)[0];

        // REQUEST LINE
        String sipMessagTmp = "INVITE " + uri + " SIP/2.0\r\n";
        // FROM
        sipMessagTmp += "From: " + sipFrom + "\r\n";
        // TO
        sipMessagTmp += "To: " + sipTo + "\r\n";
        // VIA
        sipMessagTmp += "Via: SIP/2.0/UDP " + sipAccount.getLocalIP() + ":" + sipAccount.getLocalPort() + ";branch=" +
                getUniqBranch(sipAccount) + ";rport\r\n";
        //Contact
        sipMessagTmp += "Contact: <sip:" + sipAccount.getSipFromUriUsername() + "@" + sipAccount.getLocalIP() + ":" +
                sipAccount.getLocalPort() + ";rinstance=" + sipAccount.getRinstance() + ";transport=" + sipAccount
                .getSipSocketType().toString().toLowerCase() + ">\r\n";
        //Call-ID
        sipMessagTmp += "Call-ID: " + findLine("Call-ID") + "\r\n";
        //CSeq
        sipMessagTmp += "CSeq: " + (getCSeqNumber() + 1) + " INVITE\r\n";
        // If this message has CSeq 3, the new INVITE carries 4, the stored text is changed to 4,
        // and _CSeqRequest is cleared. The next getCSeqNumber then reparses and returns 4, so a
        // second call sends 5. The CSeq line is written first because getCSeqNumber still returns
        // 3 until the cache is cleared.
        _sipMessage = _sipMessage.replaceAll("CSeq: " + getCSeqNumber(), "CSeq: " + (getCSeqNumber() + 1));
        _CSeqRequest = null;
        //User-Agent
        if (sipAccount != null) {
            sipMessagTmp += "User-Agent: " + sipAccount.getSipUserAgent() + "\r\n";
        }
        //Allow
        sipMessagTmp += "Allow: INVITE, ACK, CANCEL, BYE, NOTIFY, REFER, OPTIONS, UPDATE, PRACK, SUBSCRIBE, INFO\r\n";
        //Content-Type
        sipMessagTmp += "Content-Type: application/sdp\r\n";
        String sipSDP = "v=0\r\no=- 3 2 IN IP4 " + sipAccount.getLocalIP() + "\r\n";
        sipSDP += "s=" + sipAccount.getSipUserAgent() + "\r\nc=IN IP4 " + sipAccount.getLocalIP() + "\r\n";
        sipSDP += "t=0 0\r\nm=audio " + sipAccount.getLocalAudioPort(rtpPort) + " RTP/AVP 0 101\r\n";
        sipSDP += "a=rtpmap:0 PCMU/8000\r\na=fmtp:101 0-15\r\na=rtpmap:101 telephone-event/8000\r\na=" + sdpMode
                .toString() + "\r\n";
        sipMessagTmp += "Content-Length: " + sipSDP.length() + "\r\n\r\n";
        sipMessagTmp += sipSDP;
        return sipMessagTmp;
    }

    /**
     * Same INVITE as buildSetSDPModeFromINVITErecv, but From and To are copied from this message
     * unswapped, and the CSeq stored in this message is raised the same way.
     */
    public String buildSetSDPModeFrom200OKrecv (int rtpPort, SipAccount sipAccount,
                                                SipClientUDP.SDP_MODE sdpMode) throws Exception {
		/*\
		 * REQUEST LINE
		 * FROM
		 * TO
		 * VIA
		 * Contact
		 * Call-ID
		 * CSeq
		 * User-Agent
		 * Allow
		 * Content-Type
		 * CONTENT-LENGTH
		\*/
        String uri = findLine("Contact").split("<", 2)[1].split(">", 2)[0];

        // REQUEST LINE
        String sipMessagTmp = "INVITE " + uri + " SIP/2.0\r\n";
        // FROM
        sipMessagTmp += "From: " + findLine("From") + "\r\n";
        // TO
        sipMessagTmp += "To: " + findLine("To") + "\r\n";
        // VIA
        sipMessagTmp += "Via: SIP/2.0/UDP " + sipAccount.getLocalIP() + ":" + sipAccount.getLocalPort() + ";branch=" +
                getUniqBranch(sipAccount) + ";rport\r\n";
        //Contact
        sipMessagTmp += "Contact: <sip:" + sipAccount.getSipFromUriUsername() + "@" + sipAccount.getLocalIP() + ":" +
                sipAccount.getLocalPort() + ";rinstance=" + sipAccount.getRinstance() + ";transport=" + sipAccount
                .getSipSocketType().toString().toLowerCase() + ">\r\n";
        //Call-ID
        sipMessagTmp += "Call-ID: " + findLine("Call-ID") + "\r\n";
        //CSeq
        sipMessagTmp += "CSeq: " + (getCSeqNumber() + 1) + " INVITE\r\n";
        _sipMessage = _sipMessage.replaceAll("CSeq: " + getCSeqNumber(), "CSeq: " + (getCSeqNumber() + 1));
        _CSeqRequest = null;
        //User-Agent
        if (sipAccount != null) {
            sipMessagTmp += "User-Agent: " + sipAccount.getSipUserAgent() + "\r\n";
        }
        //Allow
        sipMessagTmp += "Allow: INVITE, ACK, CANCEL, BYE, NOTIFY, REFER, OPTIONS, UPDATE, PRACK, SUBSCRIBE, INFO\r\n";
        //Content-Type
        sipMessagTmp += "Content-Type: application/sdp\r\n";
        String sipSDP = "v=0\r\no=- 3 2 IN IP4 " + sipAccount.getLocalIP() + "\r\n";
        sipSDP += "s=" + sipAccount.getSipUserAgent() + "\r\nc=IN IP4 " + sipAccount.getLocalIP() + "\r\n";
        sipSDP += "t=0 0\r\nm=audio " + sipAccount.getLocalAudioPort(rtpPort) + " RTP/AVP 0 101\r\n";
        sipSDP += "a=rtpmap:0 PCMU/8000\r\na=fmtp:101 0-15\r\na=rtpmap:101 telephone-event/8000\r\na=" + sdpMode
                .toString() + "\r\n";
        sipMessagTmp += "Content-Length: " + sipSDP.length() + "\r\n\r\n";
        sipMessagTmp += sipSDP;
        return sipMessagTmp;
    }

    /**
     * Builds a REFER toward this message's Contact URI, copying To, From, Contact and Call-ID from
     * it with the Via branch replaced and CSeq one higher. Authorization comes from sipReferAuth.
     * The Refer-To points at targetOk200's To URI with a Replaces parameter naming targetOk200's
     * dialog.
     */
    public String buildReplyReferOutOut (SipMessage sipReferAuth, SipMessage targetOk200,
                                         SipAccount sipAccount) throws Exception {
        //Contact
        String uri = findLine("Contact").split("<", 2)[1].split(">", 2)[0];
        // REQUEST LINE
        String sipMessagTmp = "REFER " + uri + " SIP/2.0\r\n";
        // TO
        sipMessagTmp += "To: " + findLine("To") + "\r\n";
        // FROM
        sipMessagTmp += "From: " + findLine("From") + "\r\n";
        // VIA
        sipMessagTmp += "Via: " + getVia().replace(getBranch(), getUniqBranch(sipAccount)) + "\r\n";
        //Contact
        sipMessagTmp += "Contact: " + findLine("Contact") + "\r\n";
        //Call-ID
        sipMessagTmp += "Call-ID: " + findLine("Call-ID") + "\r\n";
        //CSeq
        sipMessagTmp += "CSeq: " + (getCSeqNumber() + 1) + " REFER" + "\r\n";
        //User-Agent
        sipMessagTmp += "User-Agent: " + sipAccount.getSipUserAgent() + "\r\n";
        //Authorization
        if (sipReferAuth._callAuthorization != null) {
            sipMessagTmp += sipReferAuth._callAuthorization;
        }
        //Refer-To
        String targetTo = targetOk200.findLine("To");
        String targetFrom = targetOk200.findLine("From");

        // Keeps the To value up to its first ">", so the closing bracket is re-added after the
        // Replaces parameter; a To without ">" makes substring throw.
        int tempPos = targetTo.indexOf(">");
        String forReferTo = targetTo.substring(0, tempPos);

        // With target To "<sip:200@h>;tag=t1", From tag f1 and Call-ID c1, Refer-To becomes
        // "<sip:200@h?Replaces=c1%3Bto-tag%3Dt1%3Bfrom-tag%3Df1>". A missing tag is written as the
        // text "null".
        forReferTo += "?Replaces=" + URLEncoder.encode(targetOk200.getCallID() + ";to-tag=" +
                findTag(targetTo) + ";from-tag=" + findTag(targetFrom), "UTF-8");
        forReferTo += ">\r\n";

        sipMessagTmp += "Refer-To: " + forReferTo;

        //Referred-By
        sipMessagTmp += "Referred-By: <sip:" + sipAccount.getSipFromUriUsername() + "@" + sipAccount.getSipDomain() +
                ">\r\n";
        //Allow
        sipMessagTmp += "Allow: INVITE, ACK, CANCEL, BYE, NOTIFY, REFER, OPTIONS, UPDATE, PRACK, " +
                "SUBSCRIBE, INFO\r\n";
        //CONTENT-LENGTH
        sipMessagTmp += "Content-Length: 0\r\n\r\n";
        return sipMessagTmp;
    }

    /**
     * Differs from buildReplyReferOutOut in taking To and From from sipReferAuth, Contact from
     * targetOk200, and the Replaces tags in reverse: to-tag from the target's From and from-tag
     * from its To.
     */
    public String buildReplyReferOutIn (SipMessage sipReferAuth, SipMessage targetOk200, SipAccount sipAccount) throws
            Exception {
        //Contact
        String uri = findLine("Contact").split("<", 2)[1].split(">", 2)[0];
        // REQUEST LINE
        String sipMessagTmp = "REFER " + uri + " SIP/2.0\r\n";
        // TO
        sipMessagTmp += "To: " + sipReferAuth.findLine("To") + "\r\n";
        // FROM
        sipMessagTmp += "From: " + sipReferAuth.findLine("From") + "\r\n";
        // VIA
        sipMessagTmp += "Via: " + getVia().replace(getBranch(), getUniqBranch(sipAccount)) + "\r\n";
        //Contact
        sipMessagTmp += "Contact: " + targetOk200.findLine("Contact") + "\r\n";
        //Call-ID
        sipMessagTmp += "Call-ID: " + findLine("Call-ID") + "\r\n";
        //CSeq
        sipMessagTmp += "CSeq: " + (getCSeqNumber() + 1) + " REFER" + "\r\n";
        //User-Agent
        sipMessagTmp += "User-Agent: " + sipAccount.getSipUserAgent() + "\r\n";
        //Authorization
        if (sipReferAuth._callAuthorization != null) {
            sipMessagTmp += sipReferAuth._callAuthorization;
        }
        //Refer-To
        String targetTo = targetOk200.findLine("To");
        String targetFrom = targetOk200.findLine("From");

        int tempPos = targetTo.indexOf(">");
        String forReferTo = targetTo.substring(0, tempPos);

        forReferTo += "?Replaces=" + URLEncoder.encode(targetOk200.getCallID() + ";to-tag=" +
                findTag(targetFrom) + ";from-tag=" + findTag(targetTo), "UTF-8");
        forReferTo += ">\r\n";

        sipMessagTmp += "Refer-To: " + forReferTo;
        //Referred-By
        sipMessagTmp += "Referred-By: <sip:" + sipAccount.getSipFromUriUsername() + "@" + sipAccount.getSipDomain() +
                ">\r\n";
        //Allow
        sipMessagTmp += "Allow: INVITE, ACK, CANCEL, BYE, NOTIFY, REFER, OPTIONS, UPDATE, PRACK, " +
                "SUBSCRIBE, INFO\r\n";
        //CONTENT-LENGTH
        sipMessagTmp += "Content-Length: 0\r\n\r\n";
        return sipMessagTmp;
    }

    /**
     * Builds a REFER toward sipIHreferIn200Ok's Contact URI. To and From are swapped from
     * sipIH200okReferIn, and the Via is sipRTIHreferIn200Ok's with a new branch. Replaces names
     * sipRTIHreferIn200Ok's Call-ID with tags from targetOk200. No authorization line is added.
     */
    public String buildReplyReferInOut (SipMessage sipReferAuth, SipMessage sipIHreferIn200Ok, SipMessage
            sipIH200okReferIn, SipMessage sipRTIHreferIn200Ok, SipMessage targetOk200, SipAccount sipAccount) throws
            Exception {
        String uri = sipIHreferIn200Ok.findLine("Contact").split("<", 2)[1].split(">", 2)[0];
        // REQUEST LINE
        String sipMessagTmp = "REFER " + uri + " SIP/2.0\r\n";
        // TO
        sipMessagTmp += "To: " + sipIH200okReferIn.findLine("From") + "\r\n";
        // FROM
        sipMessagTmp += "From: " + sipIH200okReferIn.findLine("To") + "\r\n";
        // VIA
        sipMessagTmp += "Via: " + sipRTIHreferIn200Ok.getVia().replace(sipRTIHreferIn200Ok.getBranch(),
                getUniqBranch(sipAccount)) + "\r\n";
        //Contact
        sipMessagTmp += "Contact: " + sipRTIHreferIn200Ok.findLine("Contact") + "\r\n";
        //Call-ID
        sipMessagTmp += "Call-ID: " + sipIH200okReferIn.findLine("Call-ID") + "\r\n";
        //CSeq
        if (sipReferAuth != null) {
            sipMessagTmp += "CSeq: " + (sipReferAuth.getCSeqNumber() + 1) + " REFER\r\n";
        } else {
            sipMessagTmp += "CSeq: " + 1 + " REFER\r\n";
        }
        //User-Agent
        sipMessagTmp += "User-Agent: " + sipAccount.getSipUserAgent() + "\r\n";
        //Refer-To
        String targetTo = targetOk200.findLine("To");
        String targetFrom = targetOk200.findLine("From");

        int tempPos = targetTo.indexOf(">");
        String forReferTo = targetTo.substring(0, tempPos);

        forReferTo += "?Replaces=" + URLEncoder.encode(sipRTIHreferIn200Ok.getCallID() + ";to-tag=" +
                findTag(targetTo) + ";from-tag=" + findTag(targetFrom), "UTF-8");
        forReferTo += ">\r\n";

        sipMessagTmp += "Refer-To: " + forReferTo;

        //Referred-By
        sipMessagTmp += "Referred-By: <sip:" + sipAccount.getSipFromUriUsername() + "@" + sipAccount.getSipDomain() +
                ">\r\n";
        //Allow
        sipMessagTmp += "Allow: INVITE, ACK, CANCEL, BYE, NOTIFY, REFER, OPTIONS, UPDATE, PRACK, " +
                "SUBSCRIBE, INFO\r\n";
        //CONTENT-LENGTH
        sipMessagTmp += "Content-Length: 0\r\n\r\n";
        return sipMessagTmp;
    }

    /**
     * Like buildReplyReferInOut, except that it writes a fresh local Via and copies Contact from
     * sipIH200okReferIn.
     */
    public String buildReplyReferInIn (SipMessage sipReferAuth, SipMessage sipIHreferIn200Ok, SipMessage sipIH200okReferIn, SipMessage sipRTIHreferIn200Ok, SipMessage targetOk200, SipAccount sipAccount) throws Exception {
        String uri = sipIHreferIn200Ok.findLine("Contact").split("<", 2)[1].split(">", 2)[0];
        // REQUEST LINE
        String sipMessagTmp = "REFER " + uri + " SIP/2.0\r\n";
        // TO
        sipMessagTmp += "To: " + sipIH200okReferIn.findLine("From") + "\r\n";
        // FROM
        sipMessagTmp += "From: " + sipIH200okReferIn.findLine("To") + "\r\n";
        // VIA
        sipMessagTmp += "Via: SIP/2.0/UDP " + sipAccount.getLocalIP() + ":" + sipAccount.getLocalPort() + ";branch=" +
                getUniqBranch(sipAccount) + ";rport\r\n";
        //Contact
        sipMessagTmp += "Contact: " + sipIH200okReferIn.findLine("Contact") + "\r\n";
        //Call-ID
        sipMessagTmp += "Call-ID: " + sipIH200okReferIn.findLine("Call-ID") + "\r\n";
        //CSeq
        if (sipReferAuth != null) {
            sipMessagTmp += "CSeq: " + (sipReferAuth.getCSeqNumber() + 1) + " REFER\r\n";
        } else {
            sipMessagTmp += "CSeq: " + 1 + " REFER\r\n";
        }
        //User-Agent
        sipMessagTmp += "User-Agent: " + sipAccount.getSipUserAgent() + "\r\n";
        //Refer-To
        String targetTo = targetOk200.findLine("To");
        String targetFrom = targetOk200.findLine("From");

        int tempPos = targetTo.indexOf(">");
        String forReferTo = targetTo.substring(0, tempPos);

        // to-tag comes from the target 200 OK's From and from-tag from its To, the reverse of
        // buildReplyReferInOut.
        forReferTo += "?Replaces=" + URLEncoder.encode(sipRTIHreferIn200Ok.getCallID() + ";to-tag=" +
                findTag(targetFrom) + ";from-tag=" + findTag(targetTo), "UTF-8");
        forReferTo += ">\r\n";

        sipMessagTmp += "Refer-To: " + forReferTo;

        //Referred-By
        sipMessagTmp += "Referred-By: <sip:" + sipAccount.getSipFromUriUsername() + "@" + sipAccount.getSipDomain() +
                ">\r\n";
        //Allow
        sipMessagTmp += "Allow: INVITE, ACK, CANCEL, BYE, NOTIFY, REFER, OPTIONS, UPDATE, PRACK, " +
                "SUBSCRIBE, INFO\r\n";
        //CONTENT-LENGTH
        sipMessagTmp += "Content-Length: 0\r\n\r\n";
        return sipMessagTmp;
    }

    /**
     * Returns the text after ";tag=" up to the next ";" or "\r", or to the end. For example,
     * "<sip:a@h>;tag=abc;x=1" gives "abc". It returns null when there is no ";tag=".
     */
    private String findTag (String line) {
        String tag = null;
        int tagStartPos = line.indexOf(";tag=");
        if (tagStartPos != -1) {
            int tagEndPos = line.indexOf(";", tagStartPos + 1);
            if (tagEndPos == -1)
                tagEndPos = line.indexOf("\r", tagStartPos);
            if (tagEndPos != -1)
                tag = line.substring(tagStartPos + 5, tagEndPos);
            else
                tag = line.substring(tagStartPos + 5);
        }
        return tag;
    }

    /**
     * Builds a BYE whose target starts as sipRequestFrom's request URI and is replaced by this
     * message's Contact URI when parsable. The Via is this message's with a new branch. The CSeq
     * is one above sipRequestFrom's, and Contact, User-Agent and authorization are taken from
     * sipRequestFrom.
     */
    public String buildReplyRequestBYE (SipMessage sipRequestFrom, SipAccount sipAccount) throws Exception {
		/*\
		 * REQUEST LINE
		 * TO
		 * FROM
		 * VIA
		 * Contact
		 * Call-ID
		 * CSeq
		 * User-Agent
		 * Authorization
		 * CONTENT-LENGTH
		\*/
        String uri = sipRequestFrom.getRequestUri();
        try {
            uri = findLine("Contact").split("<", 2)[1].split(">", 2)[0];
        } catch (Exception e) {
        }

        // REQUEST LINE
        String sipMessagTmp = "BYE " + uri + " SIP/2.0\r\n";
        // TO
        sipMessagTmp += "To: " + findLine("To") + "\r\n";
        // FROM
        sipMessagTmp += "From: " + findLine("From") + "\r\n";
        // VIA
        sipMessagTmp += "Via: " + getVia().replace(getBranch(), getUniqBranch(sipAccount)) + "\r\n";
        //Contact
        sipMessagTmp += "Contact: " + sipRequestFrom.findLine("Contact") + "\r\n";
        //Call-ID
        sipMessagTmp += "Call-ID: " + findLine("Call-ID") + "\r\n";
        //CSeq
        sipMessagTmp += "CSeq: " + (sipRequestFrom.getCSeqNumber() + 1) + " BYE\r\n";
        //User-Agent
        sipMessagTmp += "User-Agent: " + sipRequestFrom.findLine("User-Agent") + "\r\n";
        //Authorization
        if (sipRequestFrom._callAuthorization != null) {
            sipMessagTmp += sipRequestFrom._callAuthorization;
        }
        //CONTENT-LENGTH
        sipMessagTmp += "Content-Length: 0\r\n\r\n";
        return sipMessagTmp;
    }

    /**
     * The greedy ".*" runs to the last quote on the line, so the value is taken by splitting on
     * quotes. For 'realm="r1",nonce="n1"', a lookup of realm splits into ["realm=", "r1",
     * ",nonce=", "n1"] and returns "r1". It throws when the name is not followed by a quoted
     * value.
     */
    public String getFeildWithCotation (String feildName) throws Exception {
        Matcher mat = Pattern.compile(feildName + "=\"(.*)\"").matcher(_sipMessage);
        if (mat.find()) return mat.group().split("\"")[1];
        throw new Exception("Feild Cotation (" + feildName + ") can not be found");
    }

    /**
     * Every branch is 10 random lowercase letters, independent of the account.
     */
    private String getUniqBranch (SipAccount sipAccount) {
        return generateRandomCharString(10);
    }

    private String generateRandomCharString (int len) {
        char[] tmp = new char[len];
        for (int i = 0; i < len; i++) {
            // 97 is 'a', so nextInt(26), which is 0 to 25, yields 'a' to 'z'; a length of 0 gives
            // an empty string.
            tmp[i] = (char) (RANDOM.nextInt(26) + 97);
        }
        return new String(tmp);
    }

    /**
     * Builds a MOVEIP request on this message's dialog: To, From, Call-ID and a branch-replaced
     * Via from this message, with CSeq one higher and the account's User-Agent.
     */
    public String buildMOVEIP3DES (SipMessage sipMessage, SipAccount sipAccount) throws Exception {
		/*\
		 * REQUEST LINE
		 * TO
		 * FROM
		 * VIA
		 * Contact
		 * Call-ID
		 * CSeq
		 * User-Agent
		 * CONTENT-LENGTH
		\*/
        byte[] cipherText = new EncryptorTripleDes().encrypt(getCallID());
        // The encrypted Call-ID, as Base64 text, takes the request-URI position of the MOVEIP
        // line, while the plain Call-ID still goes into the Call-ID header.
        String encryptedCallId = Base64.encodeBytes(cipherText, false);
        // REQUEST LINE
        String sipMessagTmp = "MOVEIP " + encryptedCallId + " SIP/2.0\r\n";
        // TO
        sipMessagTmp += "To: " + findLine("To") + "\r\n";
        // FROM
        sipMessagTmp += "From: " + findLine("From") + "\r\n";
        // VIA
        sipMessagTmp += "Via: " + getVia().replace(getBranch(), getUniqBranch(sipAccount)) + "\r\n";
        //Contact
        try {
            // The Contact line is left out when sipMessage has none.
            sipMessagTmp += "Contact: " + sipMessage.findLine("Contact") + "\r\n";
        } catch (Exception e) {
        }
        //Call-ID
        sipMessagTmp += "Call-ID: " + findLine("Call-ID") + "\r\n";
        //CSeq
        sipMessagTmp += "CSeq: " + (getCSeqNumber() + 1) + " MOVEIP\r\n";
        //User-Agent
        sipMessagTmp += "User-Agent: " + sipAccount.getSipUserAgent() + "\r\n";
        //CONTENT-LENGTH
        sipMessagTmp += "Content-Length: 0\r\n\r\n";
        return sipMessagTmp;
    }

    /**
     * Computes the digest response without qop: HA1 = MD5(authId:realm:password), HA2 =
     * MD5(method:uri) and response = MD5(HA1:nonce:HA2), each passed on as text from
     * FormatUtil.toHex. getBytes() uses the platform default charset, and any exception yields "".
     */
    private String buildMD5 (SipAccount sipAccount, String realm, String method, String dst_uri, String nonce) {
        try {
            //Build MD5
            MessageDigest md5_builder = MessageDigest.getInstance("MD5");
            byte[] byteA1 = md5_builder.digest(
                    (sipAccount.getSipAuthId() + ":" + realm + ":" + sipAccount.getSipPassword()).getBytes());
            String a1 = FormatUtil.toHex(byteA1);
            md5_builder = MessageDigest.getInstance("MD5");
            byte[] byteA2 = md5_builder.digest((method + ":" + dst_uri).getBytes());
            String a2 = FormatUtil.toHex(byteA2);
            md5_builder = MessageDigest.getInstance("MD5");
            byte[] byteDigestResponse = md5_builder.digest((a1 + ":" + nonce + ":" + a2).getBytes());
            return FormatUtil.toHex(byteDigestResponse);
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public String toString () {
        return _sipMessage;
    }

    /**
     * The copy holds only the message text, so account, tags, branch, CSeq state and authorization
     * lines are not carried over and its caches start empty.
     */
    @Override
    protected SipMessage clone () throws CloneNotSupportedException {
        return new SipMessage(_sipMessage);
    }

    public boolean containsWebRTC () {
        // False for an object with no text, such as one whose message was never set.
        return _sipMessage != null && _sipMessage.contains("X-BBTEL-WebRTC");
    }
}
