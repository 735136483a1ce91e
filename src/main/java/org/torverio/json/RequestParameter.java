package org.torverio.json;

import org.torverio.components.KeyValue;

/**
 * One named parameter of a JSON request.
 */
public class RequestParameter extends KeyValue<String, String> {

    public RequestParameter(String name, String value) {
        super(name, value);
    }

    public String getName() {
        return getKey();
    }
}
