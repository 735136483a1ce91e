package org.torverio.components;

import java.io.Serializable;

/**
 * A key and its value; shown by its value in choice components.
 */
public class KeyValue<K, V> implements Serializable {

    private final K key;
    private final V value;

    public KeyValue(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
