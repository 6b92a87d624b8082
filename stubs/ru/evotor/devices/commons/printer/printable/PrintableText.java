// Stand-in for the cash-register host platform: a text piece of a printed document.
package ru.evotor.devices.commons.printer.printable;

public class PrintableText implements IPrintable {
    private final String text;

    public PrintableText(String text) {
        this.text = text;
    }

    @Override
    public String getText() {
        return text;
    }
}
