// Stand-in for the cash-register host platform: the virtual driver-manager binder interface the host calls.
package ru.evotor.devices.drivers;

import android.os.Binder;
import android.os.RemoteException;

public interface IVirtualDriverManagerService {
    int addNewVirtualDevice() throws RemoteException;
    void recreateNewVirtualDevice(int instanceId) throws RemoteException;
    void destroy(int instanceId) throws RemoteException;

    abstract class Stub extends Binder implements IVirtualDriverManagerService {
    }
}
