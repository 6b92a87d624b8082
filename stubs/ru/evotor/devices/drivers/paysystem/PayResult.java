// Stand-in for the cash-register host platform: a payment system's answer to the host (result code, RRN, slip lines).
package ru.evotor.devices.drivers.paysystem;

public class PayResult {
    private final String resultCode;
    private final String rrn;
    private final String[] slip;

    public PayResult(String rrn, String[] slip) {
        this(null, rrn, slip);
    }

    public PayResult(String resultCode, String rrn, String[] slip) {
        this.resultCode = resultCode;
        this.rrn = rrn;
        this.slip = slip;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getRrn() {
        return rrn;
    }

    public String[] getSlip() {
        return slip;
    }
}
