// Stand-in for the cash-register host platform: what the host asks a payment system to charge.
package ru.evotor.devices.drivers.paysystem;

import java.math.BigDecimal;

public class PayInfo {
    private final BigDecimal price;

    public PayInfo(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getPrice() {
        return price;
    }
}
