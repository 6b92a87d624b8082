package com.example.pbfaisinoterminaldriver;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;

import ru.evotor.devices.drivers.IUsbDriverManagerService;

/** A terminal's USB device as the platform reports it, and the host adding it. */
public final class UsbTestSupport {
    private UsbTestSupport() {
    }

    public static UsbDevice attachTerminal() {
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0E8D, 0x2006, 0, 0, 0,
                "Aisino", "P8", "1.0", new UsbConfiguration[0], "SN1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN1";
                    }
                });
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** Starts the service as the host does and adds the USB device; returns its instance id. */
    public static int addUsbDevice(UsbDevice device) throws Exception {
        return new TestHost().<IUsbDriverManagerService>bind(TestHost.USB).addUsbDevice(device, device.getDeviceName());
    }
}
