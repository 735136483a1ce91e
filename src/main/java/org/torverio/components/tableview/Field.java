package org.torverio.components.tableview;

import org.torverio.components.KeyValue;

/**
 * One named field of a Record.
 */
public class Field extends KeyValue<String, String> {

    public Field(String key, String value) {
        super(key, value);
    }
}
