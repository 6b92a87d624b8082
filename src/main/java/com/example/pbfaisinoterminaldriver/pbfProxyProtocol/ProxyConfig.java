/*
 * Holds proxy connection settings: host address, port, timeout in milliseconds, byte counts named
 * for the message length, type and connection ID fields, and a sending iteration count, all fixed
 * by the constructor and read through getters.
 */
package com.example.pbfaisinoterminaldriver.pbfProxyProtocol;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java derives one from the class shape, and changing the
 * fields changes it.
 */
public class ProxyConfig implements Serializable {
    private final String proxyHostIP;
    private final int proxyHostPort;
    private final int proxyTimeOutMilliSec;
    private final int countBytesMessLen;
    private final int countBytesMessType;
    private final int countBytesConnectionId;
    private final int countSendingIterations;

    /**
     * Values are stored as given, with no checks for a null host or for negative or zero numbers.
     */
    public ProxyConfig(
            String proxyHostIP,
            int proxyHostPort,
            int proxyTimeOutMilliSec,
            int countBytesMessLen,
            int countBytesMessType,
            int countBytesConnectionId,
            int countSendingIterations
    ) {
        this.proxyHostIP = proxyHostIP;
        this.proxyHostPort = proxyHostPort;
        this.proxyTimeOutMilliSec = proxyTimeOutMilliSec;
        this.countBytesMessLen = countBytesMessLen;
        this.countBytesMessType = countBytesMessType;
        this.countBytesConnectionId = countBytesConnectionId;
        this.countSendingIterations = countSendingIterations;
    }

    public String getProxyHostIP() {
        return proxyHostIP;
    }

    public int getProxyHostPort() {
        return proxyHostPort;
    }

    public int getProxyTimeOutMilliSec() {
        return proxyTimeOutMilliSec;
    }

    public int getCountBytesMessLen() {
        return countBytesMessLen;
    }

    public int getCountBytesMessType() {
        return countBytesMessType;
    }

    public int getCountBytesConnectionId() {
        return countBytesConnectionId;
    }

    public int getCountSendingIterations() {
        return countSendingIterations;
    }
}
