/*
 * Shows two paged record tables side by side under a caption, with a search field above them. Each
 * table gets an extra selection column whose clicks go to the abstract onLeftSelected or
 * onRightSelected with the clicked record, while edits to the search field go to
 * onSearchFieldChanged. A subclass supplies one select sentence per side from the search text, and
 * select(target) runs both and refreshes them over AJAX. drawContent creates every child
 * component, so the binders, setters and select must run after it.
 */
package org.torverio.components;

import java.util.List;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.model.Model;
import org.torverio.TorverioContentHolder;
import org.torverio.TorverioPage;
import org.torverio.components.tableview.DataTableView;
import org.torverio.components.tableview.Record;
import org.torverio.components.tableview.ResultSetProvider;
import org.torverio.components.tableview.SelectableColumn;
import org.torverio.datawrapper.Table;

public abstract class InOutSelecter extends TorverioContentHolder
{
    private Label inOutSelecterCaption;
    private Label leftCaption;
    private Label rightCaption;
    private AjaxTextField<String> searchTextField;
    private DataTableView leftSelecter;
    private DataTableView rightSelecter;

    public InOutSelecter(String id, TorverioPage page)
    {
        super(id, page);
    }

    @Override
    public void drawContent()
    {
        // The three captions start with placeholder text; setCaption, setLeftCaption and
        // setRightCaption replace their model objects.
        inOutSelecterCaption = new Label("inOutSelecterCaption", Model.of("IN_OUT_SELECTER_CAPTION"));
        add(inOutSelecterCaption);
        leftCaption = new Label("leftCaption", Model.of("LEFT_CAPTION"));
        add(leftCaption);
        rightCaption = new Label("rightCaption", Model.of("RIGHT_CAPTION"));
        add(rightCaption);
        // The field starts with an empty string model, so getSearchText returns "" rather than
        // null until the user types or setSearchText is called.
        searchTextField = new AjaxTextField<String>("searchTextField", Model.of(""))
        {
            @Override
            protected void onChanged(AjaxRequestTarget target)
            {
                onSearchFieldChanged(target);
            }
        };
        add(searchTextField);
        leftSelecter = new DataTableView("leftSelecter", page)
        {
            @Override
            public void afterCreateColumns(List<IColumn<Record, String>> columns)
            {
            }

            @Override
            public void beforeCreateColumns(List<IColumn<Record, String>> columns)
            {
                // The selection column is appended to the column list handed to
                // beforeCreateColumns and forwards each click, with its record, to the subclass
                // hook onLeftSelected.
                SelectableColumn controller = new SelectableColumn(new Model<>(this.getSentence("")), "解除", leftSelecter)
                {
                    @Override
                    public void onSelected(AjaxRequestTarget target, Record selected)
                    {
                        onLeftSelected(target, selected);
                    }
                };
                columns.add(controller);
            }

            @Override
            public void defineSorter(ResultSetProvider resultSetProvider)
            {
            }

            @Override
            public void initializeMenu()
            {
            }

            @Override
            public void onRecordSelected(AjaxRequestTarget target, Record record)
            {
            }
        };
        // A markup id is required so that select can add this table to the AJAX target and have it
        // re-rendered.
        leftSelecter.setOutputMarkupId(true);
        add(leftSelecter);

        rightSelecter = new DataTableView("rightSelecter", page)
        {
            @Override
            public void afterCreateColumns(List<IColumn<Record, String>> columns)
            {
            }

            @Override
            public void beforeCreateColumns(List<IColumn<Record, String>> columns)
            {
                // Same arrangement as the left table, but clicks go to onRightSelected.
                SelectableColumn controller = new SelectableColumn(new Model<>(this.getSentence("")), "登録", rightSelecter)
                {
                    @Override
                    public void onSelected(AjaxRequestTarget target, Record selected)
                    {
                        onRightSelected(target, selected);
                    }
                };
                columns.add(controller);
            }

            @Override
            public void defineSorter(ResultSetProvider resultSetProvider)
            {
            }

            @Override
            public void initializeMenu()
            {
            }

            @Override
            public void onRecordSelected(AjaxRequestTarget target, Record record)
            {
            }
        };
        rightSelecter.setOutputMarkupId(true);
        add(rightSelecter);
    }

    public void bindLeftTable(Table leftTable)
    {
        // Only the left table is rebound; the right one keeps whatever table it had.
        leftSelecter.bindTable(leftTable);
    }

    public void bindRightTable(Table rightTable)
    {
        rightSelecter.bindTable(rightTable);

    }

    public String getSearchText()
    {
        return searchTextField.getModelObject();
    }

    public void setSearchText(String data)
    {
        searchTextField.setModelObject(data);
    }

    /**
     * Called with the request's AJAX target each time the search field reports a change, so an
     * implementation can refresh parts of the page through it.
     */
    public abstract void onSearchFieldChanged(AjaxRequestTarget target);

    public void setCaption(String caption)
    {
        inOutSelecterCaption.setDefaultModelObject(caption);
    }

    public void setLeftCaption(String caption)
    {
        leftCaption.setDefaultModelObject(caption);
    }

    public void setRightCaption(String caption)
    {
        rightCaption.setDefaultModelObject(caption);
    }

    @Override
    public String getTitle()
    {
        // The title is looked up through getSentence by a fixed key.
        return this.getSentence("InOutSelecter");
    }

    @Override
    public void initializeMenu()
    {
    }

    public abstract String getSelectSentenceOfLeft(String searchText);

    public abstract String getSelectSentenceOfRight(String searchText);

    /**
     * Reads the search text once per side and asks the subclass for each select sentence; for
     * example with "abc" typed, the sentence from getSelectSentenceOfLeft("abc") runs on the left
     * table first, then the one from getSelectSentenceOfRight("abc") on the right, and both tables
     * are queued for re-rendering.
     */
    public void select(AjaxRequestTarget target)
    {
        leftSelecter.select(getSelectSentenceOfLeft(getSearchText()));
        target.add(leftSelecter);
        rightSelecter.select(getSelectSentenceOfRight(getSearchText()));
        target.add(rightSelecter);
    }

    public abstract void onLeftSelected(AjaxRequestTarget target, Record selected);

    public abstract void onRightSelected(AjaxRequestTarget target, Record selected);

    public void setItemCountPerPage(int count)
    {
        // Both tables always get the same page size.
        leftSelecter.setItemsPerPage(count);
        rightSelecter.setItemsPerPage(count);
    }
}
