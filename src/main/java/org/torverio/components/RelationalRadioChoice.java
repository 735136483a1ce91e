/*
 * Fills a radio button group with key and display pairs read from a table, optionally replacing
 * each display text by a match from the Translate table for the page's language. setKeyValueColumn
 * must name both columns before a list is loaded, and drawContent must run first because it
 * creates keyValueList and the radio choice. selectChoice picks an item by key, and getSelectedKey
 * maps the picked item back to its key.
 */
package org.torverio.components;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.ChoiceRenderer;
import org.apache.wicket.markup.html.form.IChoiceRenderer;
import org.apache.wicket.markup.html.form.RadioChoice;
import org.apache.wicket.model.Model;
import org.torverio.TorverioContentHolder;
import org.torverio.TorverioPage;
import org.torverio.datawrapper.TorverioDatabaseException;
import org.torverio.datawrapper.Column;
import org.torverio.datawrapper.Condition;
import org.torverio.datawrapper.Table;
import org.torverio.datawrapper.Translate;

/**
 * 権限レベル選択ラジオ
 *
 */
public class RelationalRadioChoice extends TorverioContentHolder implements ISubmitter
{
    private final Table targetTable;
    private Column keyColumn;
    private Column viewColumn;
    private RadioChoice radioChoice;
    private KeyValueList<String, String> keyValueList;
    private IChoiceRenderer<KeyValue> renderer;
    private Label formCaption;

    public RelationalRadioChoice(String id, TorverioPage page, Table target)
    {
        super(id, page);
        targetTable = target;
        // Selects on the table run with the page as JDBC supplier.
        targetTable.setJdbcSupplier(this.page);
    }

    @Override
    public void onSubmit(AjaxRequestTarget target, SubmitPanel sources)
    {
    }

    public void setKeyValueColumn(Column key, Column value) throws TorverioDatabaseException
    {
        // Both columns must belong to the target table; otherwise a TorverioDatabaseException is
        // thrown and the previous key and view columns stay in place.
        if (!targetTable.isMyColumn(key.getName()) || !targetTable.isMyColumn(value.getName()))
        {
            throw new TorverioDatabaseException(getSentence("テーブルに含まれないカラムを指定しています"));
        }
        this.keyColumn = key;
        this.keyColumn.setSelectable(true);
        this.viewColumn = value;
        this.viewColumn.setSelectable(true);
    }

    @Override
    public void drawContent()
    {
        formCaption = new Label("formCaption", getTitle());
        add(formCaption);
        keyValueList = new KeyValueList<>();
        renderer = new ChoiceRenderer<KeyValue>()
        {
            @Override
            public Object getDisplayValue(KeyValue kvalue)
            {
                // Display text passes through getSentence, so both plain and translated values are
                // looked up once more there.
                return getSentence(kvalue.getValue().toString());
            }
        };

        radioChoice = new RadioChoice<>("relationalRadioChoice", keyValueList, renderer);
        radioChoice.setOutputMarkupId(true);
        radioChoice.setModel(Model.of(""));
        // The prefix and suffix wrap each radio option in its own div.
        radioChoice.setPrefix("<div class=\"inputLine\">");
        radioChoice.setSuffix("</div>");
        add(radioChoice);

        setOutputMarkupId(true);
    }

    @Override
    public String getTitle()
    {
        return this.getSentence("ユーザー権限レベル");
    }

    @Override
    public void initializeMenu()
    {
    }

    public void selectList(Condition... conditions)
    {
        // The list is cleared before the query; if reading fails, the error is only logged and the
        // rows added so far remain.
        keyValueList.clear();
        ResultSet res = targetTable.select(conditions);
        if (res != null)
        {
            try (res)
            {
                while (res.next())
                {
                    // Both key and value are stored as strings; a null column value becomes
                    // "null".
                    keyValueList.add(new KeyValue(String.valueOf(keyColumn.of(res)), String.valueOf(viewColumn.of(res))));
                }
            }
            catch (SQLException ex)
            {
                Logger.getLogger(RelationalRadioChoice.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    public void selectListWithTranslation(Condition... conditions)
    {
        Translate translate = new Translate();
        translate.setJdbcSupplier(page);
        keyValueList.clear();
        ResultSet res = targetTable.select(conditions);
        if (res != null)
        {
            try (res)
            {
                while (res.next())
                {
                    String viewValue = String.valueOf(viewColumn.of(res));
                    // Column selection on translate is reset for each row before the lookup marks
                    // its two condition columns selectable.
                    translate.unselectAllColumn();
                    // One extra query runs per result row, filtered by the page language and the
                    // current display text.
                    ResultSet tres = translate.select(
                            translate.Language.sameValueOf(page.getLanguage()).setSelectable(true),
                            translate.TranslateData.sameValueOf(viewValue).setSelectable(true)
                    );
                    if (tres != null)
                    {
                        // If the lookup yields a row, its TranslateData value becomes the display
                        // text; otherwise the untranslated text stays.
                        viewValue = tres.next() ? translate.TranslateData.of(tres) : viewValue;
                        tres.close();
                    }
                    keyValueList.add(new KeyValue(String.valueOf(keyColumn.of(res)), String.valueOf(viewValue)));
                }
            }
            catch (SQLException ex)
            {
                Logger.getLogger(RelationalRadioChoice.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    public void selectChoice(String key)
    {
        // The key is looked up in keyValueList, so selectList or selectListWithTranslation must
        // have loaded it first.
        KeyValue kvalue = keyValueList.get(key);
        radioChoice.setModelObject(kvalue);
    }

    @Override
    public void onMerged()
    {
    }

    public String getSelectedKey()
    {
        KeyValue selitem = (KeyValue) radioChoice.getModelObject();
        String rvalue = "";
        // Scans the list for an item equal to the selected one and returns its key, or an empty
        // string when none is equal.
        for (KeyValue kvalue : keyValueList)
        {
            if (kvalue.equals(selitem))
            {
                rvalue = (String) kvalue.getKey();
                break;
            }
        }
        return rvalue;
    }
}
