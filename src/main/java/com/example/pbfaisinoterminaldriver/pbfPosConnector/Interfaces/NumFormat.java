/*
 * Accepts any byte array, null included, whatever the length bounds.
 */
package com.example.pbfaisinoterminaldriver.pbfPosConnector.Interfaces;

public class NumFormat extends IFormat {
    public NumFormat(int minl, int maxl) {
        super(minl, maxl);
    }

    public boolean CheckFormat(byte[] arr) {
        return true;
    }
}
