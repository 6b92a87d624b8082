/*
 * Stores a field's minimum and maximum data length and leaves subclasses to decide whether given
 * bytes pass.
 */
package com.example.pbfaisinoterminaldriver.pbfPosConnector.Interfaces;

public abstract class IFormat {
    protected int m_minl;
    protected int m_maxl;

    public IFormat(int min_l, int max_l) {
        m_minl = min_l;
        m_maxl = max_l;
    }

    public abstract boolean CheckFormat(byte[] arr);
}
