/*
 * Represents a batch event as a read-only Item with exactly five Boolean fields. Three fields mark
 * the event kind (start, end or chunk) and two mark the batch kind (cache or command). The
 * constructor fixes all values. getField and getFields build new Field objects from the map on
 * every call. getContext exposes the host connection, and getId exposes the batch ID. toString
 * condenses the flags into "id type kind".
 */
package com.oblevan.api.commands.ide;

import com.oblevan.api.response.Field;
import com.oblevan.api.response.Item;
import com.oblevan.api.response.impl.SimpleResponseFactory;
import com.oblevan.api.response.modifiable.ModifiableField;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * @exclude 
 */
public class BatchMarker implements Item {

    /**
     * The server handle for the batched up session.
     */
    private String hostConnection = null;
    /**
     * Returned by getId. Because getId concatenates it with an empty string, a null batchID comes
     * back as the text "null" rather than as null.
     */
    private String batchID = null;
    
    /**
     * Event types for the constructor's eventType. Any other value leaves all three event flags
     * false.
     */
    public static final int START_BATCH = 1;
    public static final int END_BATCH   = 2;
    public static final int BATCH_CHUNK = 3;
    
    /**
     * Batch types for batchType. These reuse the numbers 1 and 2 independently of the event
     * constants, so the two arguments must not be swapped.
     */
    public static final int COMMAND_BATCH   = 1;
    public static final int CACHE_BATCH     = 2;
    
    public static final String BATCH_START_FIELD   = "start";
    public static final String BATCH_END_FIELD     = "end";
    public static final String BATCH_CHUNK_FIELD   = "chunk";
    public static final String BATCH_CACHE_FIELD   = "cache";
    public static final String BATCH_COMMAND_FIELD = "command";
    
    /**
     * Always holds exactly the five keys below, so getFieldListSize is always 5 and unboxing in
     * toString never meets null.
     */
    private Map<String, Boolean> fields = new HashMap<>(24);
    
    public BatchMarker(String hostConnection, String batchID, int eventType, int batchType) {
        // These defaults are all overwritten by the puts that follow. They leave the key set
        // unchanged.
        fields.put(BATCH_START_FIELD, Boolean.FALSE);
        fields.put(BATCH_END_FIELD, Boolean.FALSE);
        fields.put(BATCH_CHUNK_FIELD, Boolean.FALSE);
        fields.put(BATCH_CACHE_FIELD, Boolean.FALSE);
        fields.put(BATCH_COMMAND_FIELD, Boolean.FALSE);
        // Example: eventType 2 with batchType 1 gives end=true and command=true, and the other
        // three are false.
        fields.put(BATCH_START_FIELD, (eventType == START_BATCH ? Boolean.TRUE : Boolean.FALSE));
        fields.put(BATCH_END_FIELD, (eventType == END_BATCH ? Boolean.TRUE : Boolean.FALSE));
        fields.put(BATCH_CHUNK_FIELD, (eventType == BATCH_CHUNK ? Boolean.TRUE : Boolean.FALSE));
        fields.put(BATCH_CACHE_FIELD, (batchType == CACHE_BATCH ? Boolean.TRUE : Boolean.FALSE));
        fields.put(BATCH_COMMAND_FIELD, (batchType == COMMAND_BATCH ? Boolean.TRUE : Boolean.FALSE));
        this.hostConnection = hostConnection;
        this.batchID = batchID;
    }

    public String getContext() {
        return hostConnection;
    }

    /**
     * No keyed context exists, and getContextKeys yields an empty enumeration. Its nextElement
     * returns null rather than throwing.
     */
    public String getContext(String key) {
        return null;
    }

    public Enumeration<Object> getContextKeys() {
        return new Enumeration<Object>() {
            public boolean hasMoreElements() {
                return false;
            }
            public Object nextElement() {
                return null;
            }
        };
    }

    public String getDisplayId() {
        return null;
    }

    public String getId() {
        return ""+batchID;
    }

    public String getModelType() {
        return "si.BatchEvent";
    }

    public boolean contains(String id) {
        return fields.containsKey(id);
    }

    /**
     * Throws NoSuchElementException with the id as its message for any key outside the five field
     * names.
     */
    public Field getField(String id) {
        if (contains(id)) {
            Object fieldValue = fields.get(id);
            SimpleResponseFactory factory = SimpleResponseFactory.getResponseFactory();
            ModifiableField field = factory.createField(id);
            field.setValue(fieldValue);
            return field;
        } else {
            throw new NoSuchElementException(id);
        }
    }

    public int getFieldListSize() {
        return fields.size();
    }

    /**
     * Order follows HashMap iteration, not the order of the field constants.
     */
    public Iterator<Field> getFields() {
        List<Field> itemFields = new ArrayList<>(getFieldListSize()); 
        Iterator<String> ids = fields.keySet().iterator();
        while (ids.hasNext()) {
            itemFields.add(getField(ids.next()));
        }
        return itemFields.iterator();
    }

    public String toString() {
        String type = "";
        String cacheCommand = "";
        // Start takes precedence over end, and end over chunk. Example: batch "7" built with
        // BATCH_CHUNK and CACHE_BATCH prints "7 chunk cache". An unknown eventType leaves type
        // empty, which gives two adjacent spaces.
        if (fields.get(BATCH_START_FIELD)) type = BATCH_START_FIELD;
        else if (fields.get(BATCH_END_FIELD)) type = BATCH_END_FIELD;
        else if (fields.get(BATCH_CHUNK_FIELD)) type = BATCH_CHUNK_FIELD;
        if (fields.get(BATCH_CACHE_FIELD)) cacheCommand = BATCH_CACHE_FIELD;
        // Command overrides cache if both were set, though the constructor sets at most one.
        if (fields.get(BATCH_COMMAND_FIELD)) cacheCommand = BATCH_COMMAND_FIELD;
        return getId()+" "+type+" "+cacheCommand;
    }

}
