/*
 * Holds one response field: its fixed EnumSAFields id and optional flag, plus a name and value
 * that can change after construction.
 */
package com.example.pbfaisinoterminaldriver.pbfPosConnector.InitParser;

import com.example.pbfaisinoterminaldriver.pbfPosConnector.SAPacket;
import com.example.pbfaisinoterminaldriver.pbfPosConnector.SAPacket.EnumSAFields;

import java.io.Serializable;

public class ResponseItem implements Serializable{
    private final EnumSAFields fieldId;
    private String name;
    private String value;
    private final boolean optional;

    public ResponseItem(EnumSAFields id, String name, String value, boolean optional) {
        this.fieldId = id;
        this.name = name;
        this.value = value;
        this.optional = optional;
    }

    public EnumSAFields getFieldId() {
        return fieldId;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
    /**
     * Replaces the name with the one SAPacket.getTAG_TABLE gives for fieldId; with a null id the
     * name is left as it is.
     */
    public void setName(){
        if( fieldId!=null)
            name = SAPacket.getTAG_TABLE(fieldId);
    }

    public boolean isOptional() {
        return optional;
    }
}
