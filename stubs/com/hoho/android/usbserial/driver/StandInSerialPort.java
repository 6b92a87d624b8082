// Stand-in for a USB serial device: what is written to the port goes to the stand-in terminal over
// loopback TCP, at the port the system property usbserial.standin.port names, and what the
// terminal sends back is read from the port.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.EnumSet;

public class StandInSerialPort implements UsbSerialPort {
    public static final String PORT_PROPERTY = "usbserial.standin.port";

    private final UsbSerialDriver driver;
    private final UsbDevice device;
    private volatile Socket socket;
    private boolean dtr;
    private boolean rts;
    private FlowControl flowControl = FlowControl.NONE;

    StandInSerialPort(UsbSerialDriver driver, UsbDevice device) {
        this.driver = driver;
        this.device = device;
    }

    @Override
    public UsbSerialDriver getDriver() {
        return driver;
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public int getPortNumber() {
        return 0;
    }

    @Override
    public UsbEndpoint getWriteEndpoint() {
        return null;
    }

    @Override
    public UsbEndpoint getReadEndpoint() {
        return null;
    }

    @Override
    public String getSerial() {
        return device.getSerialNumber();
    }

    @Override
    public void setReadQueue(int bufferCount, int bufferSize) {
    }

    @Override
    public int getReadQueueBufferCount() {
        return 0;
    }

    @Override
    public int getReadQueueBufferSize() {
        return 0;
    }

    @Override
    public void open(UsbDeviceConnection connection) throws IOException {
        if (socket != null) {
            throw new IOException("Already open");
        }
        String port = System.getProperty(PORT_PROPERTY);
        if (port == null) {
            throw new IOException("No stand-in device: " + PORT_PROPERTY + " is not set");
        }
        socket = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(port));
        socket.setTcpNoDelay(true);
    }

    @Override
    public void close() throws IOException {
        Socket s = socket;
        socket = null;
        if (s == null) {
            throw new IOException("Already closed");
        }
        s.close();
    }

    private Socket openSocket() throws IOException {
        Socket s = socket;
        if (s == null) {
            throw new IOException("Port not open");
        }
        return s;
    }

    @Override
    public int read(byte[] dest, int timeout) throws IOException {
        return read(dest, dest.length, timeout);
    }

    @Override
    public int read(byte[] dest, int length, int timeout) throws IOException {
        Socket s = openSocket();
        s.setSoTimeout(timeout);
        try {
            int n = s.getInputStream().read(dest, 0, length);
            if (n < 0) {
                throw new IOException("Device disconnected");
            }
            return n;
        } catch (SocketTimeoutException e) {
            return 0;
        }
    }

    @Override
    public void write(byte[] src, int timeout) throws IOException {
        write(src, src.length, timeout);
    }

    @Override
    public void write(byte[] src, int length, int timeout) throws IOException {
        // The timeout is ignored and the write blocks on the socket, unlike
        // usb-serial-for-android, which gives up after the timeout with a SerialTimeoutException.
        openSocket().getOutputStream().write(src, 0, length);
    }

    @Override
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        // Baud rate, data bits, stop bits and parity are all ignored here; only the open state is
        // checked, while the library applies them to the USB chip.
        openSocket();
    }

    @Override
    public boolean getCD() {
        // CD, CTS and DSR here only report whether the socket is open, whereas the library reads
        // these lines from the device's modem status.
        return socket != null;
    }

    @Override
    public boolean getCTS() {
        return socket != null;
    }

    @Override
    public boolean getDSR() {
        return socket != null;
    }

    @Override
    public boolean getDTR() {
        return dtr;
    }

    @Override
    public void setDTR(boolean value) {
        dtr = value;
    }

    @Override
    public boolean getRI() {
        return false;
    }

    @Override
    public boolean getRTS() {
        return rts;
    }

    @Override
    public void setRTS(boolean value) {
        rts = value;
    }

    @Override
    public EnumSet<ControlLine> getControlLines() {
        EnumSet<ControlLine> lines = EnumSet.noneOf(ControlLine.class);
        if (rts) lines.add(ControlLine.RTS);
        if (dtr) lines.add(ControlLine.DTR);
        if (socket != null) lines.addAll(EnumSet.of(ControlLine.CTS, ControlLine.DSR, ControlLine.CD));
        return lines;
    }

    @Override
    public EnumSet<ControlLine> getSupportedControlLines() {
        return EnumSet.allOf(ControlLine.class);
    }

    @Override
    public void setFlowControl(FlowControl flowControl) throws IOException {
        if (flowControl != FlowControl.NONE) {
            throw new UnsupportedOperationException("Flow control " + flowControl + " not supported");
        }
        this.flowControl = flowControl;
    }

    @Override
    public FlowControl getFlowControl() {
        return flowControl;
    }

    @Override
    public EnumSet<FlowControl> getSupportedFlowControl() {
        return EnumSet.of(FlowControl.NONE);
    }

    @Override
    public boolean getXON() {
        return true;
    }

    @Override
    public void purgeHwBuffers(boolean purgeWriteBuffers, boolean purgeReadBuffers) {
    }

    @Override
    public void setBreak(boolean value) {
    }

    @Override
    public boolean isOpen() {
        return socket != null;
    }
}
