/*
 * Owns the USB serial link to the terminal. A daemon reader thread opens the first supported port
 * it finds, retries every 500 ms while none is available, and passes each chunk it reads to the
 * IComPortHandler in arrival order. The port reference is volatile and replaced only by the
 * synchronized openPort and closePort, while readers and writers work on a local snapshot. Closing
 * the port from stop or proactiveWakeAfterIdle makes a blocked read fail, and the loop then picks
 * up the change. start must run first; writes succeed only while a port is open.
 */
package com.example.pbfaisinoterminaldriver.pbfUsbComportManager;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.example.pbfaisinoterminaldriver.enums.ESupportedDevices;
import com.example.pbfaisinoterminaldriver.enums.EnumErrorsDriver;
import com.example.pbfaisinoterminaldriver.logs.LoggingUtil;
import com.example.pbfaisinoterminaldriver.misc.ComActivityTracker;
import com.example.pbfaisinoterminaldriver.misc.Environment;
import com.example.pbfaisinoterminaldriver.misc.UsbDeviceReadiness;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.util.Arrays;

/**
 * Finds the terminal's USB serial port, opens it and hands everything read from it, in order, to
 * the handler from one reader thread. Writes are whole, synchronous and thread-safe.
 */
public class PBFUsbComPortManager {
    private static final String TAG = "PBFUsbComPortManager";
    /**
     * Used with 8 data bits, one stop bit and no parity in openPort.
     */
    private static final int BAUD_RATE = 115200;
    /**
     * A short read timeout, so the loop rechecks running and the current port about five times a
     * second.
     */
    private static final int READ_TIMEOUT_MS = 200;
    private static final int WRITE_TIMEOUT_MS = 2000;

    private final Context context;
    private final IComPortHandler handler;
    private final Runnable onOpened;
    /**
     * Null while no port is open; writePort and readLoop take a local snapshot because closePort
     * may null it at any moment.
     */
    private volatile SynchronizedUsbSerialPort port;
    private volatile UsbDevice device;
    private volatile boolean running;
    private Thread readerThread;

    /**
     * @param onOpened runs on the reader thread each time the port has been opened
     */
    public PBFUsbComPortManager(Context context, IComPortHandler handler, Runnable onOpened) {
        this.context = context;
        this.handler = handler;
        this.onOpened = onOpened;
    }

    /**
     * Opens the port and starts reading, off the calling thread.
     */
    public synchronized void start() {
        // Repeated calls while running start no second thread.
        if (running) {
            return;
        }
        running = true;
        readerThread = new Thread(this::readLoop, "COM port reader");
        readerThread.setDaemon(true);
        readerThread.start();
    }

    public synchronized void stop() {
        // running is cleared before the port closes, so the read failure the close causes is not
        // treated as a connection loss.
        running = false;
        closePort();
        if (readerThread != null) {
            // The interrupt ends a 500 ms retry sleep, which makes readLoop return.
            readerThread.interrupt();
            readerThread = null;
        }
    }

    public boolean isRunning() {
        return running && port != null;
    }

    public boolean writePort(byte[] data) {
        // Snapshot, so a concurrent closePort cannot null the port between the check and the
        // write.
        SynchronizedUsbSerialPort p = port;
        if (p == null) {
            return false;
        }
        try {
            p.write(data, WRITE_TIMEOUT_MS);
            ComActivityTracker.markComActivity();
            return true;
        } catch (IOException e) {
            LoggingUtil.error(TAG, "COM write failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Closes and reopens the port after a long idle time; true if it is open afterwards.
     */
    public synchronized boolean proactiveWakeAfterIdle() {
        if (!running) {
            return false;
        }
        // Here openPort, and onOpened with it, run on the caller's thread. A false result leaves
        // the port closed until the reader loop reopens it.
        closePort();
        return openPort();
    }

    public String getSerialPortInfo() {
        UsbDevice d = device;
        if (d == null || port == null) {
            return "USB_DISCONNECTED";
        }
        return String.format("%s VID=%04X PID=%04X", d.getDeviceName(), d.getVendorId(), d.getProductId());
    }

    private void readLoop() {
        // Allocated after the first successful open, because its size comes from
        // Environment.currentDevice, which openPort sets.
        byte[] buffer = null;
        while (running) {
            SynchronizedUsbSerialPort p = port;
            if (p == null) {
                if (!openPort()) {
                    // No usable device: wait 500 ms and retry; an interrupt during the wait ends
                    // the loop.
                    if (!sleepQuietly()) {
                        return;
                    }
                    continue;
                }
                p = port;
            }
            if (buffer == null) {
                buffer = new byte[Environment.currentDevice.getMaxBuffer()];
            }
            try {
                int n = p.read(buffer, READ_TIMEOUT_MS);
                // 0 means the read timed out; only real data is copied out and handed on.
                if (n > 0) {
                    ComActivityTracker.markComActivity();
                    handler.OnDataFromComPort(Arrays.copyOf(buffer, n), this);
                }
            } catch (IOException e) {
                // Handled only while running and only if the port is still the one that failed;
                // otherwise the port was closed on purpose. Closing it makes the next pass reopen
                // it, and read errors also reach the handler through onWriteError.
                if (running && port == p) {
                    closePort();
                    UsbDeviceReadiness.markConnectionLost();
                    handler.onWriteError(EnumErrorsDriver.COMPORT_EXCEPTION_IN_SERIAL_INPUT_OUTPUT_MANAGER.logError() + e.getMessage());
                }
            }
        }
    }

    private synchronized boolean openPort() {
        if (port != null) {
            return true;
        }
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Takes the first driver whose VID and PID map to a supported device, that has a port and
        // that opens with permission. Its first port is used; a port that fails setup is closed
        // and the next driver is tried.
        for (UsbSerialDriver driver : UsbSerialProber.getDefaultProber().findAllDrivers(usbManager)) {
            UsbDevice d = driver.getDevice();
            ESupportedDevices supported = ESupportedDevices.from(d.getVendorId(), d.getProductId());
            if (supported == ESupportedDevices.UNKNOWN || driver.getPorts().isEmpty()) {
                continue;
            }
            UsbDeviceConnection connection = usbManager.openDevice(d);
            if (connection == null) {
                LoggingUtil.warn(TAG, "No permission to open " + d.getDeviceName());
                continue;
            }
            SynchronizedUsbSerialPort p = new SynchronizedUsbSerialPort(driver.getPorts().get(0));
            try {
                p.open(connection);
                p.setParameters(BAUD_RATE, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
                p.setDTR(true);
                p.setRTS(true);
            } catch (IOException e) {
                LoggingUtil.error(TAG, "Cannot open " + d.getDeviceName() + ": " + e.getMessage());
                try {
                    p.close();
                } catch (IOException ignored) {
                }
                continue;
            }
            // Published only after setup succeeded, so no other thread sees a half-configured
            // port.
            Environment.currentDevice = supported;
            device = d;
            port = p;
            UsbDeviceReadiness.setReady(true);
            ComActivityTracker.markComActivity();
            LoggingUtil.info(TAG, "COM port opened: " + getSerialPortInfo());
            if (onOpened != null) {
                onOpened.run();
            }
            return true;
        }
        return false;
    }

    private synchronized void closePort() {
        SynchronizedUsbSerialPort p = port;
        // Nulled before closing, so other threads stop picking it up before the close.
        port = null;
        if (p != null) {
            try {
                p.close();
            } catch (IOException e) {
                LoggingUtil.warn(TAG, "COM close: " + e.getMessage());
            }
        }
    }

    private boolean sleepQuietly() {
        try {
            Thread.sleep(500);
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }
}
