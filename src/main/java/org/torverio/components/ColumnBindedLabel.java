/*
 * Wicket label that can be tied to a Column; it only stores that column and exposes itself and its
 * default model object, never writing back to the column.
 */
package org.torverio.components;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.model.IModel;
import org.torverio.datawrapper.Column;

public class ColumnBindedLabel extends Label implements IColumnBindedComponent {

    private Column bindecColumn;

    public ColumnBindedLabel(String id, IModel model) {
        super(id, model);
        // The markup id is rendered so that Ajax responses can find and repaint this label.
        setOutputMarkupId(true);
    }

    @Override
    public Column getBindedColumn() {
        return bindecColumn;
    }

    @Override
    public void setBindedColumn(Column column) {
        bindecColumn = column;

    }

    @Override
    public Component getComponent() {
        return this;
    }

    @Override
    public Object getModelObject() {
        return getDefaultModelObject();
    }
}
