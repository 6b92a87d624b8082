package com.example.pbfaisinoterminaldriver.pbfPosConnector.InitParser;

import com.example.pbfaisinoterminaldriver.pbfPosConnector.SAPacket.EnumSAFields;

/**
 * One request field: a response field template plus the default value the ini file gives it.
 */
public class RequestItem extends ResponseItem {
    private String defaultValue;

    public RequestItem(EnumSAFields id, String name, String value, boolean optional, String defaultValue) {
        super(id, name, value, optional);
        this.defaultValue = defaultValue;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * Makes the default value the value that is sent.
     */
    public void toApplyDefaultValue() {
        setValue(defaultValue);
    }
}
