/*
 * Serves virtual device management over Binder by passing each IVirtualDriverManagerService call
 * unchanged to the PBFAisinoService given at construction.
 */
package com.example.pbfaisinoterminaldriver

import android.os.RemoteException

import ru.evotor.devices.drivers.IVirtualDriverManagerService

class AisinoVirtualDriverManagerStub(private val pbfAisinoService: PBFAisinoService) : IVirtualDriverManagerService.Stub() {

    @Throws(RemoteException::class)
    override fun addNewVirtualDevice(): Int {
        // The caller gets back whatever number the service returns, since the stub keeps no state
        // of its own.
        return pbfAisinoService.createNewVirtualDevice()
    }

    @Throws(RemoteException::class)
    override fun recreateNewVirtualDevice(instanceId: Int) {
        pbfAisinoService.recreateNewVirtualDevice(instanceId)
    }

    @Throws(RemoteException::class)
    override fun destroy(instanceId: Int) {
        pbfAisinoService.destroy(instanceId)
    }

}
