// Stand-in for the cash-register host platform: the host's receipt printer service.
package ru.evotor.devices.commons.services;

import ru.evotor.devices.commons.exception.DeviceServiceException;
import ru.evotor.devices.commons.printer.PrinterDocument;

public interface IPrinterServiceWrapper {
    void printDocument(int deviceId, PrinterDocument document) throws DeviceServiceException;
}
