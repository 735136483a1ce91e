/*
 * Admin section for editing a department's business hours by weekday. A company selector narrows a
 * section selector to that company's sections. Picking a section stores its id as the
 * TargetSection attribute and redraws a FlexTable with one row per weekday, each row holding one
 * StartEndTimePicker per enabled OrganizationBizHours entry. The plus button on a row adds an
 * empty picker with the next entry number. A picker's save button merges that day and entry with
 * its times and Disable 0, and its remove button merges Disable 1 and drops the picker from the
 * row.
 */
package org.torverio.admin.organization;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.model.Model;
import org.apache.wicket.util.visit.IVisit;
import org.torverio.TorverioPage;
import org.torverio.TorverioSection;
import org.torverio.admin.organization.data.Organization;
import org.torverio.admin.organization.data.OrganizationBizHours;
import org.torverio.components.StartEndTimePicker;
import org.torverio.components.flexible.FlexColumn;
import org.torverio.components.flexible.FlexRow;
import org.torverio.components.flexible.FlexTable;
import org.torverio.components.tableview.Record;

public class OrganizationBusinessTimeEditor extends TorverioSection {

    /**
     * Attribute keys shared by rows and pickers. They hold the day number from 1 (Monday) to 7,
     * the 1-based entry number within a day, and, on this section, the selected section id.
     */
    public static final String ATTR_DAY_OF_WEEK = "DayOfWeek";
    public static final String ATTR_ENTRY_NUMBER = "EntryNumber";
    public static final String ATTR_TARGET_SECTION = "TargetSection";

    private Form organizationBusinessTimeEditorForm;
    private OrganizationSelecter companySelecter;
    private Organization company;
    /**
     * Set as text from the company selector, both on a normal selection and when the selector is
     * locked.
     */
    private String currentCompanyId = "";
    private OrganizationSelecter sectionSelecter;
    private Organization section;
    private FlexTable bizTimeTable;
    private Label orgNameCaption;
    private Label orgName;

    public OrganizationBusinessTimeEditor(String id, TorverioPage page) {
        super(id, page);

    }

    @Override
    public void drawContent() {
        company = new Organization();
        company.setJdbcSupplier(page);
        company.setAliasFromLogicalName(page.getLanguage());

        // The section table supplies the column aliases that the section callback and
        // drawSectionBusinessTime use to read fields from a record.
        section = new Organization();
        section.setJdbcSupplier(page);
        section.setAliasFromLogicalName(page.getLanguage());

        organizationBusinessTimeEditorForm = new Form("organizationBusinessTimeEditorForm");
        companySelecter = new OrganizationSelecter("companySelecter", page) {

            @Override
            public String getTitle() {
                return getSentence("会社選択");
            }

            @Override
            public void onSelected(AjaxRequestTarget target, Record record) {
                currentCompanyId = "" + getSelectedOrganizationId();
                // After a company change, the section search resets to "%" and the section list
                // reloads with that company's sections.
                sectionSelecter.setParentId(getSelectedOrganizationId());
                sectionSelecter.setSearchText("%");
                sectionSelecter.select(target);

            }

            @Override
            public int getMode() {
                return MODE_COMPANY_ONLY;
            }

            @Override
            public void onSelectAndLocked() {
                currentCompanyId = "" + getSelectedOrganizationId();

            }

        };
        organizationBusinessTimeEditorForm.add(companySelecter);

        sectionSelecter = new OrganizationSelecter("sectionSelecter", page) {
            @Override
            public String getTitle() {
                return getSentence("部署の選択");
            }

            @Override
            public void onSelected(AjaxRequestTarget target, Record record) {
                // Save and remove cast this attribute to String and parse it with Integer.valueOf
                // as the OrganizationId, so it has to hold the record's text field.
                OrganizationBusinessTimeEditor.this.setTorverioContentAttribute(ATTR_TARGET_SECTION,
                        record.getField(OrganizationBusinessTimeEditor.this.section.OrganizationId.getAlias()));
                drawSectionBusinessTime(target, record);
            }

            @Override
            public int getMode() {
                return MODE_ORGAN_ONLY;
            }

        };
        organizationBusinessTimeEditorForm.add(sectionSelecter);

        bizTimeTable = new FlexTable("bizTimeTable", page) {
            @Override
            public void onRowPlusButtonClicked(AjaxRequestTarget target, FlexRow row) {
                // The new column is appended to the clicked weekday row, and the picker built for
                // it removes this same column when its remove button is pressed.
                FlexColumn column = row.newFlexColumn();
                StartEndTimePicker picker = new StartEndTimePicker("flexContent", page) {
                    @Override
                    public void onRemoveButtonClicked(AjaxRequestTarget target) {
                        OrganizationBusinessTimeEditor.this.onRemoveButtonClicked(target, this);
                        row.removeFlexColumn(column);
                        target.add(row);
                    }

                    @Override
                    public void onSaveButtonClicked(AjaxRequestTarget target) {
                        OrganizationBusinessTimeEditor.this.onSaveButtonClicked(target, this);
                    }
                };
                // Entry numbers are 1-based. The new picker takes the number after the highest one
                // shown in the row, so that after a removal it does not take a shown entry's number.
                int[] entryNumber = {0};
                row.visitChildren(StartEndTimePicker.class, (StartEndTimePicker shown, IVisit<Void> visit) ->
                        entryNumber[0] = Math.max(entryNumber[0], (int) shown.getTorverioContentAttribute(ATTR_ENTRY_NUMBER)));
                // For example, if the row shows entries 1 and 3 after entry 2 was removed, the
                // visit yields 3 and the new picker gets 4. An empty row gives 1.
                picker.setTorverioContentAttribute(ATTR_ENTRY_NUMBER, entryNumber[0] + 1);
                picker.setOutputMarkupId(true);
                // The row's day number is copied onto the picker, so save and remove know the
                // weekday without going back to the row.
                picker.setTorverioContentAttribute(ATTR_DAY_OF_WEEK, row.getTorverioContentAttribute(ATTR_DAY_OF_WEEK));
                // Hides the picker's first two controls, the same as for pickers built from stored
                // entries.
                picker.setControlVisiblie(false, 0);
                picker.setControlVisiblie(false, 1);
                column.setContent(picker);
                target.add(row);
                String dayName = row.getCaption();
                System.out.println(dayName + " selected.");
            }

        };
        bizTimeTable.setCaption(getSentence("営業時間"));
        organizationBusinessTimeEditorForm.add(bizTimeTable);

        orgNameCaption = new Label("orgNameCaption", Model.of(getSentence("選択中の部署")));
        organizationBusinessTimeEditorForm.add(orgNameCaption);

        orgName = new Label("orgName", Model.of(""));
        orgName.setOutputMarkupId(true);
        organizationBusinessTimeEditorForm.add(orgName);

        add(organizationBusinessTimeEditorForm);
    }

    @Override
    public String getTitle() {
        return getSentence("部署の営業時間編集");
    }
    private String targetSectionId = "";

    public void drawSectionBusinessTime(AjaxRequestTarget target, Record record) {
        String sectionId = record.get(section.OrganizationId.getAlias());
        // Kept as the section whose hours are shown. Save and remove take the id from the
        // TargetSection attribute instead.
        targetSectionId = sectionId;
        String sectionName = record.get(section.OrganizationName.getAlias());
        orgName.setDefaultModelObject(sectionName);
        target.add(orgName);
        // Clearing first drops the previous section's rows and pickers before the seven new rows
        // are made.
        bizTimeTable.clear();
        // dow runs from 1 to 7 and DayOfWeek.of maps it to Monday through Sunday, so each row sits
        // at index dow - 1. Titles always use Japanese day names, whatever the page language is.
        for (int dow = 1; dow < 8; dow++) {
            FlexRow row = bizTimeTable.newFlexRow();
            row.setTitle(DayOfWeek.of(dow).getDisplayName(TextStyle.FULL, Locale.JAPAN));
            row.setTorverioContentAttribute(ATTR_DAY_OF_WEEK, dow);
        }

        OrganizationBizHours bizhour = new OrganizationBizHours();
        bizhour.setJdbcSupplier(page);
        bizhour.setAliasFromLogicalName(page.getLanguage());
        // All columns are unselected first, so only the ones marked setSelectable(true) below are
        // read back.
        bizhour.unselectAllColumn();

        // Ordered by day and then entry, so pickers appear in entry order within each row.
        // Removed entries (Disable = 1) are left out.
        ResultSet rs = bizhour.select(bizhour.OrganizationId.sameValueOf(sectionId).setSelectable(true),
                bizhour.Disable.sameValueOf(0),
                bizhour.DayOfWeek.setSelectable(true),
                bizhour.EntryNum.setSelectable(true), bizhour.StartTime.setSelectable(true),
                bizhour.EndTime.setSelectable(true),
                bizhour.DayOfWeek.asc(), bizhour.EntryNum.asc());

        // try-with-resources closes the result set on both the normal and the error path. On a SQL
        // error, the pickers built so far stay and the table is still re-rendered.
        try (rs) {
            while (rs.next()) {
                int dow = bizhour.DayOfWeek.of(rs);
                // Rows were created in day order, so index dow - 1 finds the weekday row. This
                // requires the stored DayOfWeek to be between 1 and 7.
                FlexRow row = bizTimeTable.getRows().get(dow - 1);
                row.setTorverioContentAttribute(ATTR_DAY_OF_WEEK, dow);
                FlexColumn column = row.newFlexColumn();

                StartEndTimePicker picker = new StartEndTimePicker("flexContent", page) {
                    @Override
                    public void onRemoveButtonClicked(AjaxRequestTarget target) {
                        OrganizationBusinessTimeEditor.this.onRemoveButtonClicked(target, this);
                        row.removeFlexColumn(column);
                        target.add(row);
                    }

                    @Override
                    public void onSaveButtonClicked(AjaxRequestTarget target) {
                        OrganizationBusinessTimeEditor.this.onSaveButtonClicked(target, this);
                    }
                };
                picker.setControlVisiblie(false, 0);
                picker.setControlVisiblie(false, 1);
                picker.setTorverioContentAttribute(ATTR_DAY_OF_WEEK, dow);
                // The stored entry number stays on the picker, so a save or remove on it merges
                // the same database row back.
                int entryNumber = bizhour.EntryNum.of(rs);
                picker.setTorverioContentAttribute(ATTR_ENTRY_NUMBER, entryNumber);
                // Times are shown in HH:mm:ss form, for example 09:30:00. Control 2 gets the start
                // time and control 3 gets the end time.
                String start = bizhour.StartTime.of(rs).toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
                picker.setControlValue(start, 2);
                String end = bizhour.EndTime.of(rs).toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
                picker.setControlValue(end, 3);
                column.setContent(picker);

            }
        } catch (SQLException ex) {
            Logger.getLogger(OrganizationBusinessTimeEditor.class.getName()).log(Level.SEVERE, null, ex);
        }

        // Re-renders the whole table so the new rows and pickers reach the browser.
        target.add(bizTimeTable);

    }

    public void setOrgName(String value) {
        orgName.setDefaultModelObject(value);
    }

    /**
     * Marks a stored entry as removed instead of deleting it. The key is the section id, the day
     * and the entry number, and Disable = 1 makes the loader skip this entry on the next draw.
     * clearValues resets the table object before these fields are set.
     */
    private void onRemoveButtonClicked(AjaxRequestTarget target, StartEndTimePicker picker) {
        int dow = (int) picker.getTorverioContentAttribute(ATTR_DAY_OF_WEEK);
        int entry = (int) picker.getTorverioContentAttribute(ATTR_ENTRY_NUMBER);

        OrganizationBizHours bizhours = new OrganizationBizHours();
        bizhours.setJdbcSupplier(page);
        bizhours.clearValues();
        bizhours.OrganizationId.setValue(Integer.valueOf((String) getTorverioContentAttribute(ATTR_TARGET_SECTION)));
        bizhours.DayOfWeek.setValue(dow);
        bizhours.EntryNum.setValue(entry);
        bizhours.Disable.setValue((short) 1);
        bizhours.merge();

    }

    /**
     * Writes a picker's times for its section, day and entry number with Disable = 0, so saving
     * under an entry number that was removed makes it active again. LocalTime.parse accepts text
     * such as 09:00 or 09:00:00. Text it cannot parse throws DateTimeParseException before
     * anything is merged.
     */
    private void onSaveButtonClicked(AjaxRequestTarget target, StartEndTimePicker picker) {
        int dow = (int) picker.getTorverioContentAttribute(ATTR_DAY_OF_WEEK);
        String startTime = picker.getStartTime();
        String endTime = picker.getEndTime();
        int entryNum = (int) picker.getTorverioContentAttribute(ATTR_ENTRY_NUMBER);
        short Disable = 0;

        OrganizationBizHours bizhours = new OrganizationBizHours();
        bizhours.setJdbcSupplier(page);
        bizhours.OrganizationId.setValue(Integer.valueOf((String) getTorverioContentAttribute(ATTR_TARGET_SECTION)));
        bizhours.DayOfWeek.setValue(dow);
        bizhours.StartTime.setValue(Time.valueOf(LocalTime.parse(startTime)));
        bizhours.EndTime.setValue(Time.valueOf(LocalTime.parse(endTime)));
        bizhours.EntryNum.setValue(entryNum);
        bizhours.Disable.setValue(Disable);
        bizhours.merge();
        System.out.println(picker.toString() + " dow " + dow);

    }


}
