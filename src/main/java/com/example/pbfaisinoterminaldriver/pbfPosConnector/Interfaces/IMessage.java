/*
 * Maps tag ids to fields and reads or writes a field's value by id; subclasses fill the map and
 * define the wire form.
 */
package com.example.pbfaisinoterminaldriver.pbfPosConnector.Interfaces;

import com.example.pbfaisinoterminaldriver.utility.ByteArray;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class IMessage {
    protected HashMap<Integer, IField> m_msg = new HashMap<>();
    protected Iterator m_it;
    protected Map.Entry m_it_pair;

    /**
     * Scans the entries one by one and leaves the match in m_it_pair, which Get, GetBytes and Put
     * read straight after, so a lookup's result is shared object state.
     */
    private boolean findEntry(int id) {
        m_it = m_msg.entrySet().iterator();
        while (m_it.hasNext()) {
            m_it_pair = (Map.Entry<Integer, IField>) m_it.next();
            if ((int) m_it_pair.getKey() == id)
                return true;
        }
        return false;
    }

    public String Get(int id) {
       if(findEntry(id))
            return ((IField) m_it_pair.getValue()).Get();
       else
           return "";
    }

    public byte[] GetBytes(int id) {
        if(findEntry(id))
            return ((IField) m_it_pair.getValue()).GetBytes();
        else
            return null;
    }

    /**
     * Only updates a field already in the map; an unknown id returns false and adds nothing.
     */
    public boolean Put(int id, String str) {
        if(findEntry(id)) {

            return ((IField) m_it_pair.getValue()).Put(id, str);
        }
        else
            return false;
    }

    public abstract int Serialize(ByteArray array, int len);
    public abstract boolean Deserialize(ByteArray array, int len);
}
