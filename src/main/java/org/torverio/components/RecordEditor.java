/*
 * Edits one record of a Table as a form: each column becomes a row showing a label, text field,
 * password field or checkbox, chosen by the column's visible type, and each shown control is bound
 * to its Column. select loads the first matching row into the column values; the submit button or
 * onSubmit run onUpdate, which calls the subclass hook prevUpdate, merges every column into the
 * table, refreshes the feedback panel and calls postUpdate. columnBindedControls lists the
 * controls created when rows were last populated and backs getComponent and getValue.
 */
package org.torverio.components;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.form.AjaxButton;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.model.Model;
import org.torverio.TorverioContentHolder;
import org.torverio.TorverioPage;
import org.torverio.datawrapper.Column;
import org.torverio.datawrapper.Condition;
import org.torverio.datawrapper.Table;

public abstract class RecordEditor extends TorverioContentHolder implements ISubmitter
{
    private Label formCaption;
    private Table targetTable;
    private ListView<Column> columnView;
    private ArrayList<IColumnBindedComponent> columnBindedControls;
    private AjaxButton recordEditorSubmit;
    private FeedbackPanel recordEditormessage;

    public RecordEditor(String id, TorverioPage page, Table table)
    {
        super(id, page);
        columnBindedControls = new ArrayList<>();
        targetTable = table;
        // The page is set as the table's JDBC supplier before any select or merge.
        targetTable.setJdbcSupplier(page);
        // The column list view is built here in the constructor, so columnView exists before
        // select reads its list.
        drawContents();
    }

    /**
     * レコード編集フォームの内容をクリアする
     */
    public void clear()
    {
        for (Column column : targetTable)
        {
            // Values become empty strings rather than null, so getValue afterwards returns "" for
            // a shown column instead of "null".
            column.setValue("");
        }
    }

    @Override
    public void drawContent()
    {
        formCaption = new Label("formCaption", Model.of(getTitle()));
        add(formCaption);
        // サブミットボタン
        recordEditorSubmit = new AjaxButton("recordEditorSubmit", Model.of(this.getSentence("更新")))
        {
            @Override
            public void onSubmit(AjaxRequestTarget target, Form form)
            {
                // Clicking the button takes the same path as an external onSubmit.
                onUpdate(target);
            }

        };
        add(recordEditorSubmit);
        recordEditormessage = new FeedbackPanel("recordEditorMessage");
        // The feedback panel needs a markup id so onUpdate can add it to the AJAX target and show
        // the messages.
        recordEditormessage.setOutputMarkupId(true);
        add(recordEditormessage);

    }

    public void drawContents()
    {
        // 各項目のLisviewを作成
        columnView = new ListView<Column>("columns", targetTable)
        {
            @Override
            protected void populateItem(ListItem<Column> li)
            {
                Column col = li.getModelObject();
                Model<String> caption = Model.of("");
                if (col.getAlias().length() > 0)
                {
                    caption.setObject(col.getAlias());
                }
                else
                {
                    caption.setObject(col.getName());
                }
                Label colCaption = new Label("columnLabel", caption);
                colCaption.setOutputMarkupId(true);
                colCaption.setOutputMarkupPlaceholderTag(true);
                li.add(colCaption);

                // String.valueOf turns a null value into "null", which is then shown as empty; a
                // stored literal "null" string is blanked the same way.
                String colValue = String.valueOf(col.getValue());
                if (colValue.equals("null"))
                {
                    colValue = "";
                }
                ColumnBindedLabel colValueLabel = new ColumnBindedLabel("columnValueView", Model.of(colValue));
                colValueLabel.setOutputMarkupId(true);
                colValueLabel.setOutputMarkupPlaceholderTag(true);
                li.add(colValueLabel);

                ColumnBindedTextField colValueTextField = new ColumnBindedTextField("columnValueEdit", Model.of(colValue));
                colValueTextField.setOutputMarkupId(true);
                colValueTextField.setOutputMarkupPlaceholderTag(true);
                li.add(colValueTextField);

                // Unlike the other controls, the password field gets the Column and page instead
                // of a string model.
                ColumnBindedPassword colValuePassword
                        = new ColumnBindedPassword("columnValuePassword", col, page);
                colValuePassword.setOutputMarkupId(true);
                colValuePassword.setOutputMarkupPlaceholderTag(true);
                li.add(colValuePassword);

                // The checkbox always starts unchecked; its model is not derived from the column
                // value.
                ColumnBindedAjaxCheckBox colValueCheck = new ColumnBindedAjaxCheckBox("columnValueCheckBox", Model.of(false));
                colValueCheck.setOutputMarkupId(true);
                colValueCheck.setOutputMarkupPlaceholderTag(true);
                li.add(colValueCheck);

                // Unqualified, this call targets the enclosing list view, not the row, making the
                // whole list visible each time a row is populated.
                setVisible(true);
                colValueLabel.setVisible(false);
                colValueTextField.setVisible(false);
                colValuePassword.setVisible(false);
                colValueCheck.setVisible(false);

                // Only the control matching the visible type is shown, bound to the column and
                // registered in columnBindedControls: 0 label, 1 text field, 2 checkbox, 3
                // password. 99 hides the whole row; any other value leaves the caption with no
                // control and nothing registered.
                switch (col.getVisibleType())
                {
                    case 0:
                        colValueLabel.setVisible(true);
                        columnBindedControls.add(colValueLabel);
                        colValueLabel.setBindedColumn(col);
                        break;
                    case 1:
                        colValueTextField.setVisible(true);
                        colValueTextField.setBindedColumn(col);
                        columnBindedControls.add(colValueTextField);
                        break;
                    case 3:
                        colValuePassword.setVisible(true);
                        colValuePassword.setBindedColumn(col);
                        columnBindedControls.add(colValuePassword);
                        break;
                    case 2:
                        colValueCheck.setVisible(true);
                        colValueCheck.setBindedColumn(col);
                        columnBindedControls.add(colValueCheck);
                        break;
                    case 99:
                        li.setVisible(false);
                        colCaption.setVisible(false);
                        break;
                    default:
                        break;

                }

            }

        };
        add(columnView);
    }

    @Override
    public String getTitle()
    {
        return "";
    }

    @Override
    public void initializeMenu()
    {
    }

    @Override
    public void onSubmit(AjaxRequestTarget target, SubmitPanel sources)
    {
        onUpdate(target);
    }

    public void select(Condition... conditions)
    {
        // The control list is emptied here and refilled only when the list view populates its rows
        // again, so getComponent and getValue return null in between.
        columnBindedControls.clear();
        ResultSet rs = targetTable.select(conditions);
        if (rs != null)
        {
            try (rs)
            {
                // Only the first row is read; if no row matches, the column values are left as
                // they were.
                if (rs.next())
                {
                    List<Column> cols = columnView.getList();
                    for (Column col : cols)
                    {
                        // Every column is reset first, so columns of visible type 99 end up null
                        // instead of keeping an earlier value; the others are read from the row by
                        // column name.
                        col.setValue(null);
                        if (col.getVisibleType() != 99)
                        {
                            String name = col.getName();
                            String data = rs.getString(name);
                            col.setValue(data);
                        }
                    }
                }
            }
            catch (SQLException ex)
            {
                // SQL errors are logged, not rethrown. Every column is emptied, so a later submit
                // writes neither a part of this row nor values of the record shown before.
                for (Column col : columnView.getList())
                {
                    col.setValue(null);
                }
                error(getSentence("レコードを読み込めませんでした。"));
                Logger.getLogger(RecordEditor.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * 編集内容をテーブルへ登録する
     */
    private void onUpdate(AjaxRequestTarget target)
    {
        // This order lets prevUpdate change column values before they are merged, and lets
        // postUpdate see the table after the merge.
        prevUpdate(target, targetTable);    // 編集前イベントの実行
        // All columns, hidden ones included, are passed to merge in table order.
        Column[] param = new Column[targetTable.size()];
        for (int i = 0; i < targetTable.size(); i++)
        {
            param[i] = targetTable.get(i);
        }
        targetTable.merge(param);
        target.add(recordEditormessage);
        postUpdate(target, targetTable);    // 編集後イベントの実行
        // Wicket renders AJAX components after the handler returns, so this message still appears
        // in the feedback panel added above.
        info("登録しました。");
    }

    public IColumnBindedComponent getComponent(String columnName)
    {

        IColumnBindedComponent rvalue = null;
        for (IColumnBindedComponent control : columnBindedControls)
        {
            // There is no break, so with duplicate column names the last matching control is
            // returned; null if none matches.
            if (control.getBindedColumn().getName().equals(columnName))
            {
                rvalue = control;
            }
        }
        return rvalue;
    }

    public void setColumnValue(String columnName, Object value)
    {
        // Writes to the table column directly, so the value is merged on the next update even for
        // a hidden column.
        Column column = targetTable.get(columnName);
        column.setValue(value);
    }

    public abstract void prevUpdate(AjaxRequestTarget target, Table table);

    public abstract void postUpdate(AjaxRequestTarget target, Table table);

    public String getValue(String columnName)
    {
        String rvalue = null;
        for (IColumnBindedComponent control : columnBindedControls)
        {
            // Hidden controls are skipped, and a null column value comes back as the string
            // "null"; no match gives null.
            if (control.isVisible())
            {
                if (control.getBindedColumn().getName().equals(columnName))
                {
                    rvalue = String.valueOf(control.getBindedColumn().getValue());
                    break;
                }
            }
        }
        return rvalue;
    }

    public String getValue(Column column)
    {
        return getValue(column.getName());
    }

    @Override
    public void onMerged()
    {
        // After a merge the submit button is hidden, so the same form cannot be submitted again
        // from this view.
        recordEditorSubmit.setVisible(false);
    }
}
