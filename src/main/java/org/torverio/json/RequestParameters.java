/*
 * Collects a request's parameters as a list, POST values first and then named page parameters, and
 * finds them by name with a linear scan. Lookups return the first match, so a POST value hides a
 * page parameter of the same name.
 */
package org.torverio.json;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.wicket.request.IRequestParameters;
import org.apache.wicket.request.mapper.parameter.INamedParameters;
import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.apache.wicket.util.string.StringValue;

public class RequestParameters extends ArrayList<RequestParameter> {

    public RequestParameters(IRequestParameters postedParams, PageParameters getParams) {
        if (postedParams != null) {
            Set<String> pnames = postedParams.getParameterNames();
            for (String pname : pnames) {
                StringValue value = postedParams.getParameterValue(pname);
                add(new RequestParameter(pname, value.toString()));

            }

        }

        // Unlike the posted set, the page parameters are used without a null check.
        List<INamedParameters.NamedPair> getParamData = getParams.getAllNamed();
        for (INamedParameters.NamedPair npair : getParamData) {
            add(new RequestParameter(npair.getKey(), npair.getValue()));
        }
    }

    public RequestParameter get(String name) {
        // Absent names get a fresh parameter with a null value instead of null itself.
        RequestParameter rvalue = new RequestParameter(name, null);
        for (RequestParameter param : this) {
            if (param.getName().equals(name)) {
                rvalue = param;
                break;
            }
        }
        return rvalue;
    }

    public int indexOf(String name) {
        int rvalue = -1;
        for (int i = 0; i < size(); i++) {
            if (get(i).getName().equals(name)) {
                rvalue = i;
                break;
            }
        }
        return rvalue;
    }

    /**
     * An unknown name gives index -1, which ArrayList.set rejects with IndexOutOfBoundsException.
     */
    public void set(String name, RequestParameter param) {
        set(indexOf(name), param);
    }

}
