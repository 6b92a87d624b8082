// Stand-in for the cash-register host platform: a failure of one of its device services.
package ru.evotor.devices.commons.exception;

public class DeviceServiceException extends Exception {
    public DeviceServiceException(String message) {
        super(message);
    }
}
