/*
 * Page for the employee screens, passing its parameters straight to TorverioPage.
 */
package org.torverio.plugin.employee;

import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.torverio.TorverioPage;

public class EmployeeMain extends TorverioPage{
    
    public EmployeeMain(PageParameters parameters){
        super(parameters);
        
    }
}
