/*
 * An ordered list of key-value pairs that allows duplicate keys, with lookups by position or by
 * key done through linear scans.
 */
package org.torverio.components;

import java.util.ArrayList;

public class KeyValueList<K, V> extends ArrayList<KeyValue<K, V>>
{

    public K getKey(int index)
    {
        return this.get(index).getKey();
    }

    public V getValue(int index)
    {
        return this.get(index).getValue();
    }

    /**
     * Scans every entry without stopping, so with duplicate keys the last match wins; returns null
     * when nothing matches.
     */
    public V getValue(K key)
    {
        V rvalue = null;
        for (KeyValue keyValue : this)
        {
            if (keyValue.getKey().equals(key))
            {
                rvalue = (V) keyValue.getValue();
            }
        }
        return rvalue;
    }

    public void add(K key, V value)
    {
        this.add(new KeyValue<K, V>(key, value));
    }

    /**
     * Unlike getValue(K), this stops at the first matching entry.
     */
    public KeyValue get(K key)
    {
        KeyValue rvalue = null;
        for (KeyValue keyValue : this)
        {
            if (keyValue.getKey().equals(key))
            {
                rvalue = keyValue;
                break;
            }
        }
        return rvalue;
    }

}
