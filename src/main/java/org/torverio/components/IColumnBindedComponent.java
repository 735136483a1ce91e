/*
 * Shared contract letting callers treat bound labels and text fields alike: column, underlying
 * component, model object and visibility.
 */
package org.torverio.components;

import org.apache.wicket.Component;
import org.torverio.datawrapper.Column;

public interface IColumnBindedComponent {    
    public void setBindedColumn(Column column);
    public Column getBindedColumn();
    public Component getComponent();
    public Object getModelObject();
    public boolean isVisible();
}
