// Stand-in for the cash-register host platform: connects the driver to the host's device services. Its printer is a stand-in that takes
// each document, writes its text to standard output and keeps it, so a run can read every slip.
package ru.evotor.devices.commons;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.evotor.devices.commons.printer.PrinterDocument;
import ru.evotor.devices.commons.services.IPrinterServiceWrapper;

public final class DeviceServiceConnector {
    private static final List<ConnectionWrapper> wrappers = new CopyOnWriteArrayList<>();
    private static final List<String> printed = new CopyOnWriteArrayList<>();
    private static volatile IPrinterServiceWrapper printerService;

    private DeviceServiceConnector() {
    }

    public static void startInitConnections(Context context) {
        if (printerService == null) {
            printerService = DeviceServiceConnector::print;
            for (ConnectionWrapper wrapper : wrappers) {
                wrapper.onPrinterServiceConnected(printerService);
            }
        }
    }

    public static void addConnectionWrapper(ConnectionWrapper wrapper) {
        wrappers.add(wrapper);
        if (printerService != null) {
            wrapper.onPrinterServiceConnected(printerService);
        }
    }

    public static IPrinterServiceWrapper getPrinterService() {
        return printerService;
    }

    /** The texts the stand-in printer has printed, oldest first. */
    public static List<String> getPrintedDocuments() {
        return printed;
    }

    private static void print(int deviceId, PrinterDocument document) {
        String text = document.getText();
        printed.add(text);
        System.out.println("[host printer " + deviceId + "]\n" + text);
    }
}
