// Stand-in for the cash-register host platform: the USB driver-manager binder interface the host calls.
package ru.evotor.devices.drivers;

import android.hardware.usb.UsbDevice;
import android.os.Binder;
import android.os.RemoteException;

public interface IUsbDriverManagerService {
    int addUsbDevice(UsbDevice usbDevice, String usbPortPath) throws RemoteException;
    void destroy(int instanceId) throws RemoteException;

    abstract class Stub extends Binder implements IUsbDriverManagerService {
    }
}
