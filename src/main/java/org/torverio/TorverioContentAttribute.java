/*
 * Holds one value under a key that is fixed at construction, while the data can be replaced
 * through setData at any time.
 */
package org.torverio;

import java.io.Serializable;

/**
 * A named value held by a TorverioContentHolder.
 */
public class TorverioContentAttribute implements Serializable {

    private final String key;
    private Object data;

    public TorverioContentAttribute(String key, Object data) {
        this.key = key;
        this.data = data;
    }

    public String getKey() {
        return key;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
