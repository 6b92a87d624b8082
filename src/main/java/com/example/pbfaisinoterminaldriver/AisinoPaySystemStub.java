/*
 * Binder endpoint for payment operations. Each call except getTerminalNumberAsString looks up the
 * device object for the given instance id through PBFAisinoService.getMyDevice and returns that
 * object's answer unchanged. This class keeps no state besides the service reference, so every
 * call depends on the service still holding a device for that id. Ids are issued when a device is
 * added through AisinoDriverManagerStub and released by its destroy call.
 */
package com.example.pbfaisinoterminaldriver;

import android.os.RemoteException;

import ru.evotor.devices.drivers.IPaySystemDriverService;
import ru.evotor.devices.drivers.paysystem.PayInfo;
import ru.evotor.devices.drivers.paysystem.PayResult;

public class AisinoPaySystemStub extends IPaySystemDriverService.Stub {

    private final PBFAisinoService pbfAisinoService;

    public AisinoPaySystemStub(PBFAisinoService pbfAisinoService) {
        this.pbfAisinoService = pbfAisinoService;
    }

    @Override
    public PayResult payment(int instanceId, PayInfo payInfo) throws RemoteException {
        // The sale request goes straight to the device object; no checking or mapping of payInfo
        // happens at this layer.
        return pbfAisinoService.getMyDevice(instanceId).payment(payInfo);
    }

    @Override
    public PayResult cancelPayment(int instanceId, PayInfo payInfo, String rrn) throws RemoteException {
        // Cancel, refund and cancel-refund all carry the rrn of the earlier operation, which is
        // passed through exactly as received.
        return pbfAisinoService.getMyDevice(instanceId).cancelPayment(payInfo, rrn);
    }

    @Override
    public PayResult payback(int instanceId, PayInfo payInfo, String rrn) throws RemoteException {
        return pbfAisinoService.getMyDevice(instanceId).payback(payInfo, rrn);
    }

    @Override
    public PayResult cancelPayback(int instanceId, PayInfo payInfo, String rrn) throws RemoteException {
        return pbfAisinoService.getMyDevice(instanceId).cancelPayback(payInfo, rrn);
    }

    @Override
    public PayResult closeSession(int instanceId) throws RemoteException {
        // Closing the session needs only the instance id; the PayResult comes from the device
        // object unchanged.
        return pbfAisinoService.getMyDevice(instanceId).closeSession();
    }

    @Override
    public void openServiceMenu(int instanceId) throws RemoteException {
        // Opening the service menu returns nothing, so any outcome is visible only through the
        // device object itself.
        pbfAisinoService.getMyDevice(instanceId).openServiceMenu();
    }

    @Override
    public String getBankName(int instanceId) throws RemoteException {
        return pbfAisinoService.getMyDevice(instanceId).getBankName();
    }

    @Override
    public int getTerminalNumber(int instanceId) throws RemoteException {
        return pbfAisinoService.getMyDevice(instanceId).getTerminalNumber();
    }

    @Override
    public String getTerminalNumberAsString(int instanceId) throws RemoteException {
        return null;
    }

    @Override
    public String getTerminalID(int instanceId) throws RemoteException {
        return pbfAisinoService.getMyDevice(instanceId).getTerminalID();
    }

    @Override
    public String getMerchNumber(int instanceId) throws RemoteException {
        return pbfAisinoService.getMyDevice(instanceId).getMerchEngName();
    }

    @Override
    public String getMerchCategoryCode(int instanceId) throws RemoteException {
        return pbfAisinoService.getMyDevice(instanceId).getMerchCategoryCode();
    }

    @Override
    public String getMerchEngName(int instanceId) throws RemoteException {
        return pbfAisinoService.getMyDevice(instanceId).getMerchEngName();
    }

    @Override
    public String getCashier(int instanceId) throws RemoteException {
        return pbfAisinoService.getMyDevice(instanceId).getCashier();
    }

    @Override
    public String getServerIP(int instanceId) throws RemoteException {
        return pbfAisinoService.getMyDevice(instanceId).getServerIP();
    }

    @Override
    public boolean isNotNeedRRN(int instanceId) throws RemoteException {
        // The device object decides whether operations need an rrn; the answer is passed through
        // without change.
        return pbfAisinoService.getMyDevice(instanceId).isNotNeedRRN();
    }
}
