/*
 * Binder endpoint that the USB driver manager uses to register and release devices. Both calls
 * forward to the shared PBFAisinoService, which issues the instance id on add and tears that
 * instance down on destroy.
 */
package com.example.pbfaisinoterminaldriver;

import android.hardware.usb.UsbDevice;
import android.os.RemoteException;

import ru.evotor.devices.drivers.IUsbDriverManagerService;

public class AisinoDriverManagerStub extends IUsbDriverManagerService.Stub {

    private final PBFAisinoService pbfAisinoService;

    public AisinoDriverManagerStub(PBFAisinoService pbfAisinoService) {
        this.pbfAisinoService = pbfAisinoService;
    }

    @Override
    public int addUsbDevice(UsbDevice usbDevice, String usbPortPath) throws RemoteException {
        // Only the UsbDevice reaches the service; usbPortPath is not passed on. The id returned by
        // createNewDevice is what this call hands back to the caller.
        return pbfAisinoService.createNewDevice(usbDevice);
    }

    @Override
    public void destroy(int instanceId) throws RemoteException {
        pbfAisinoService.destroy(instanceId);
    }
}
