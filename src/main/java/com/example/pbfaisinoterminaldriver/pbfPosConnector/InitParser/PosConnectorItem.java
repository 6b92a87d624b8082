/*
 * Holds one configured operation: a tag, a description, and lists of request and response items,
 * each item keyed by an EnumSAFields id. Callers look items up by id and write values into them,
 * turning String or Long input into the String the items store. isNoNullData reports whether all
 * four parts were set.
 */
package com.example.pbfaisinoterminaldriver.pbfPosConnector.InitParser;

import com.example.pbfaisinoterminaldriver.pbfPosConnector.SAPacket.EnumSAFields;

import java.io.Serializable;
import java.util.List;

public class PosConnectorItem implements Serializable{
    private String tag;
    private String description;
    private List<RequestItem> requestItems;
    private List<ResponseItem> responseItems;

    public PosConnectorItem(String tag, String description, List<RequestItem> requestItems, List<ResponseItem> responseItems) {
        this.tag = tag;
        this.description = description;
        this.requestItems = requestItems;
        this.responseItems = responseItems;
    }

    public String getTag() {
        return tag;
    }

    public String getDescription() {
        return description;
    }

    public List<RequestItem> getRequestItems() {
        return requestItems;
    }

    public List<ResponseItem> getResponseItems() {
        return responseItems;
    }

    /**
     * Returns the first request item whose id is the same enum constant, or null when the list is
     * null or holds no match.
     */
    public RequestItem getRequestItemModel(EnumSAFields id){
        if(requestItems == null) return null;
        for (RequestItem requestItem : requestItems) {
            if(requestItem.getFieldId() == id)
                return requestItem;
        }
        return null;
    }

    public ResponseItem getResponseItemModel(EnumSAFields id){
        for (ResponseItem responseItem : responseItems) {
            if(responseItem.getFieldId() == id)
                return responseItem;
        }
        return null;
    }

    /**
     * Only an exact String or Long is stored, a Long as its decimal text, so 42L becomes "42"; an
     * Integer or any other type leaves the matched item unchanged. Null values are ignored, and
     * only the first item with the id is updated.
     */
    public void setResponseItemModel(EnumSAFields id, Object value){
        if(value==null) return;
        for (ResponseItem responseItem : responseItems) {
            if(responseItem.getFieldId() == id){
                if(value.getClass() == String.class)
                    responseItem.setValue((String)value);
                else if(value.getClass() == Long.class)
                    responseItem.setValue(String.valueOf((long)value));
                return;
            }
        }
    }

    public void setRequestItemModel(EnumSAFields id, Object value){
        if(value==null) return;
        for (RequestItem requestItem : requestItems) {
            if(requestItem.getFieldId() == id){
                if(value.getClass() == String.class)
                    requestItem.setValue((String)value);
                // The two checks cannot both hold, so this acts like the response setter: a String
                // is stored as is, a Long as decimal text.
                if(value.getClass() == Long.class)
                    requestItem.setValue(String.valueOf((long)value));

                return;
            }
        }
    }

    public boolean isNoNullData(){
        // Checks only that the lists exist, not that they are non-empty or hold non-null items.
        return tag!=null && description!=null && requestItems !=null && responseItems !=null;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setRequestItems(List<RequestItem> requestItems) {
        this.requestItems = requestItems;
    }

    public void setResponseItems(List<ResponseItem> responseItems) {
        this.responseItems = responseItems;
    }
}
