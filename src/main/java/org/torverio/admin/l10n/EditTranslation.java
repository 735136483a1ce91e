/*
 * Shows an admin section with a drop-down of the languages that have enabled rows in the TRANSLATE
 * table, and below it a paged table of keys and texts for the chosen language. drawContent first
 * fills the language list, then builds the drop-down and the table, and then runs the query for
 * the first selection. Each later change in the drop-down reruns that query through
 * onLanguageSelectionChanged. A row picked in the table goes through the table's own
 * onRecordSelected to this section's onRecordSelected, which does nothing.
 */
package org.torverio.admin.l10n;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.extensions.markup.html.repeater.data.sort.SortOrder;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.model.Model;
import org.torverio.TorverioContentHolder;
import org.torverio.TorverioPage;
import org.torverio.TorverioSection;
import org.torverio.components.tableview.Record;
import org.torverio.components.tableview.ResultSetProvider;
import org.torverio.components.tableview.SelectableColumn;
import org.torverio.components.tableview.TableView;

public class EditTranslation extends TorverioSection {

    /**
     * Filled by initLanguagList. The drop-down is given this same list as its choices, so the list
     * must be filled before the drop-down is built.
     */
    private ArrayList<String> langList;
    private DropDownChoice<String> langSelect;
    private Form langSelectForm;
    private TableView tableView;

    public EditTranslation(String id, TorverioPage page) {
        super(id, page);
    }

    @Override
    public void drawContent() {

        langSelectForm = new Form("langSelectForm");

        langList = new ArrayList<>();
        // Must run before the drop-down is created and before the default selection is chosen,
        // because both of them read langList.
        initLanguagList();
        langSelect = new DropDownChoice("langSelect", langList) {
            @Override
            protected boolean wantOnSelectionChangedNotifications() {
                return true;
            }

            @Override
            public void onSelectionChanged(Object newSelection) {
                onLanguageSelectionChanged(newSelection);
            }
        };

        // The first language found becomes the initial selection. If no enabled TRANSLATE rows
        // exist, langList is empty and nothing is selected.
        langSelect.setDefaultModel(Model.of(langList.isEmpty() ? "" : langList.get(0)));
        langSelectForm.add(langSelect);

        add(langSelectForm);

        tableView = new TableView("tableView", page) {
            @Override
            public void beforeCreateColumns(List<IColumn<Record, String>> columns) {
                // Adds an action column ahead of the generated columns. Its selection callback
                // calls the table's onRecordSelected, which passes the record on to the section.
                SelectableColumn selcol = new SelectableColumn(Model.of("Actions"), getSentence("選択"), this) {

                    @Override
                    public void onSelected(AjaxRequestTarget target, Record selected) {
                        tableView.onRecordSelected(target, selected);

                    }
                };
                columns.add(selcol);
            }

            @Override
            public void afterCreateColumns(List<IColumn<Record, String>> columns) {

            }

            @Override
            public void defineSorter(ResultSetProvider resultSetProvider) {
                // The sort key is the text that getSentence returns for TRANSLATE_KEY, not the raw
                // column name.
                resultSetProvider.setSort(getSentence("TRANSLATE_KEY"), SortOrder.ASCENDING);

            }

            @Override
            public void initializeMenu() {
            }

            @Override
            public void onRecordSelected(AjaxRequestTarget target, Record record) {
                EditTranslation.this.onRecordSelected(target, record);
            }
        };
        tableView.setItemsPerPage(20);
        add(tableView);

        // Must come after add(tableView), because this query fills that table for the language
        // chosen above.
        onLanguageSelectionChanged(langSelect.getDefaultModelObject());
    }

    @Override
    public String getTitle() {
        return getSentence("EDIT_TRANSLATION");
    }

    public void onLanguageSelectionChanged(Object newSelection) {
        String cmd = "Select TRANSLATE_KEY,TRANSLATE_DATA from TRANSLATE where LANGUAGE = '%s' and DISABLE = 0";
        // single quotes are doubled so the value stays inside the SQL literal
        cmd = String.format(cmd, String.valueOf(newSelection).replace("'", "''"));
        System.out.println(cmd);
        // The two timing lines print to standard output and bracket both the query and the table
        // fill done by select.
        System.out.println("SELECT and WRITE START AT " + LocalDateTime.now().toString());
        tableView.select(cmd);
        System.out.println("SELECT and WRITE END AT " + LocalDateTime.now().toString());

    }

    public void initLanguagList() {
        // Cleared first so that calling this again does not list a language twice.
        langList.clear();

        // GROUP BY returns each enabled language once. With no ORDER BY, the list order, and so
        // the default selection, is whatever order the database returns.
        String cmd = "Select LANGUAGE from TRANSLATE where DISABLE =0 group by LANGUAGE";
        ResultSet rs = getDataController().select(cmd);
        try {
            while (rs.next()) {
                String lang = rs.getString("LANGUAGE");
                langList.add(lang);
            }
            rs.close();
        } catch (SQLException ex) {
            // If a read fails, the list keeps the languages read up to that point and the failure
            // is only logged.
            Logger.getLogger(EditTranslation.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void onRecordSelected(AjaxRequestTarget target, Record record) {

    }

}
