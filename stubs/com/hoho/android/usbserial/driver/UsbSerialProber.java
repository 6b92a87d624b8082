// Stand-in for the usb-serial-for-android library: finds the serial drivers of the attached USB devices. Every attached device gets the
// stand-in driver, whose one port is a stand-in device (StandInSerialPort).
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UsbSerialProber {
    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber();
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            drivers.add(new UsbSerialDriver() {
                private final List<UsbSerialPort> ports = Collections.singletonList(new StandInSerialPort(this, device));

                @Override
                public UsbDevice getDevice() {
                    return device;
                }

                @Override
                public List<UsbSerialPort> getPorts() {
                    return ports;
                }
            });
        }
        return drivers;
    }
}
