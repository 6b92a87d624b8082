// Stand-in for the usb-serial-for-android library: the serial port interface (the members this driver uses).
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.Closeable;
import java.io.IOException;
import java.util.EnumSet;

public interface UsbSerialPort extends Closeable {
    /**
     * Only 8 data bits, one stop bit and no parity are declared here; the library's UsbSerialPort
     * also defines the other data-bit, stop-bit and parity constants, such as DATABITS_7,
     * STOPBITS_2 and PARITY_EVEN.
     */
    int DATABITS_8 = 8;
    int STOPBITS_1 = 1;
    int PARITY_NONE = 0;

    enum ControlLine { RTS, CTS, DTR, DSR, CD, RI }

    enum FlowControl { NONE, RTS_CTS, DTR_DSR, XON_XOFF, XON_XOFF_INLINE }

    UsbSerialDriver getDriver();
    UsbDevice getDevice();
    int getPortNumber();
    UsbEndpoint getWriteEndpoint();
    UsbEndpoint getReadEndpoint();
    String getSerial();
    void setReadQueue(int bufferCount, int bufferSize);
    int getReadQueueBufferCount();
    int getReadQueueBufferSize();
    void open(UsbDeviceConnection connection) throws IOException;
    @Override
    void close() throws IOException;
    int read(byte[] dest, int timeout) throws IOException;
    int read(byte[] dest, int length, int timeout) throws IOException;
    void write(byte[] src, int timeout) throws IOException;
    void write(byte[] src, int length, int timeout) throws IOException;
    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;
    boolean getCD() throws IOException;
    boolean getCTS() throws IOException;
    boolean getDSR() throws IOException;
    boolean getDTR() throws IOException;
    void setDTR(boolean value) throws IOException;
    boolean getRI() throws IOException;
    boolean getRTS() throws IOException;
    void setRTS(boolean value) throws IOException;
    EnumSet<ControlLine> getControlLines() throws IOException;
    EnumSet<ControlLine> getSupportedControlLines() throws IOException;
    void setFlowControl(FlowControl flowControl) throws IOException;
    FlowControl getFlowControl();
    EnumSet<FlowControl> getSupportedFlowControl();
    boolean getXON() throws IOException;
    void purgeHwBuffers(boolean purgeWriteBuffers, boolean purgeReadBuffers) throws IOException;
    void setBreak(boolean value) throws IOException;
    boolean isOpen();
}
