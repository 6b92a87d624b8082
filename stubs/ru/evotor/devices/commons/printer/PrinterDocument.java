// Stand-in for the cash-register host platform: a document sent to its printer.
package ru.evotor.devices.commons.printer;

import ru.evotor.devices.commons.printer.printable.IPrintable;

public class PrinterDocument {
    private final IPrintable[] printables;

    public PrinterDocument(IPrintable... printables) {
        this.printables = printables;
    }

    public String getText() {
        StringBuilder text = new StringBuilder();
        for (IPrintable printable : printables) {
            text.append(printable.getText());
        }
        return text.toString();
    }
}
