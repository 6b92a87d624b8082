// Stand-in for the cash-register host platform: the payment-system binder interface the host calls (only the members this driver serves).
package ru.evotor.devices.drivers;

import android.os.Binder;
import android.os.RemoteException;

import ru.evotor.devices.drivers.paysystem.PayInfo;
import ru.evotor.devices.drivers.paysystem.PayResult;

public interface IPaySystemDriverService {
    PayResult payment(int instanceId, PayInfo payInfo) throws RemoteException;
    PayResult cancelPayment(int instanceId, PayInfo payInfo, String rrn) throws RemoteException;
    PayResult payback(int instanceId, PayInfo payInfo, String rrn) throws RemoteException;
    PayResult cancelPayback(int instanceId, PayInfo payInfo, String rrn) throws RemoteException;
    PayResult closeSession(int instanceId) throws RemoteException;
    void openServiceMenu(int instanceId) throws RemoteException;
    String getBankName(int instanceId) throws RemoteException;
    int getTerminalNumber(int instanceId) throws RemoteException;
    String getTerminalNumberAsString(int instanceId) throws RemoteException;
    String getTerminalID(int instanceId) throws RemoteException;
    String getMerchNumber(int instanceId) throws RemoteException;
    String getMerchCategoryCode(int instanceId) throws RemoteException;
    String getMerchEngName(int instanceId) throws RemoteException;
    String getCashier(int instanceId) throws RemoteException;
    String getServerIP(int instanceId) throws RemoteException;
    boolean isNotNeedRRN(int instanceId) throws RemoteException;

    /**
     * This Stub's body is empty, so it routes no Binder transaction to these methods; an
     * AIDL-generated Stub attaches its descriptor and dispatches calls in onTransact.
     */
    abstract class Stub extends Binder implements IPaySystemDriverService {
    }
}
