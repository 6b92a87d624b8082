// Stand-in for the cash-register host platform: one printable piece of a document.
package ru.evotor.devices.commons.printer.printable;

public interface IPrintable {
    String getText();
}
