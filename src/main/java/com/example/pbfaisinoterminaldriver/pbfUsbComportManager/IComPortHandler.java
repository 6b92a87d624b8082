package com.example.pbfaisinoterminaldriver.pbfUsbComportManager;

/**
 * Receives what the COM port manager reads, in order, and its write failures.
 */
public interface IComPortHandler {
    void OnDataFromComPort(byte[] data, PBFUsbComPortManager usbComPortManager);

    void onWriteError(String errorMessage);
}
