/*
 * Lets a management or admin user set the work type of one employee for one day. drawContent
 * builds a form with the selected id, the selected date or time, a text input, a radio list of six
 * work types and an update button; other roles get the form hidden by CSS. The owner sets the
 * employee with setEmployeeId and a day with setSelectedDate or setSelectedId. The button then
 * runs updateWorkTypeSubmitted, which writes one WORKTIME_REPORT row through a merge and calls the
 * subclass's afterUpdated. The selected day is kept only as the text of the selectedDatetime label
 * and is parsed back from it when needed.
 */
package org.torverio.plugin.timecard.component;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.form.AjaxButton;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.RadioChoice;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.model.Model;
import org.torverio.TorverioContentHolder;
import org.torverio.TorverioPage;
import org.torverio.TorverioSession;

/**
 * 出勤簿のデータを手動更新するためのフォーム
 */
public abstract class WorkTimeEdit extends TorverioContentHolder {

    private Form workTimeEditPanel;
    private Label selectedId;
    private Label selectedDatetime;
    private TextField timeInput;
    /**
     * Stays -1 until setEmployeeId is called, and updateWorkTypeSubmitted does nothing while it is
     * below 1.
     */
    private int employeeId = -1;
    private ArrayList<String> typeCommandList;
    private Model<String> typeCommand;
    private RadioChoice<String> typeCommandRadio;
    private AjaxButton updateWorkType;

    public void setEmployeeId(int id) {
        this.employeeId = id;
    }

    public int getEmployeeId() {
        return this.employeeId;
    }

    public WorkTimeEdit(String id, TorverioPage page) {
        super(id, page);
    }

    @Override
    public void drawContent() {
        workTimeEditPanel = new Form("workTimeEditPanel");
        add(workTimeEditPanel);
        selectedId = new Label("selectedId", Model.of(""));
        workTimeEditPanel.add(selectedId);
        selectedDatetime = new Label("selectedDatetime", Model.of(""));
        workTimeEditPanel.add(selectedDatetime);
        timeInput = new TextField("timeInput", Model.of(""));
        workTimeEditPanel.add(timeInput);
        if (!assertVisible()) {
            workTimeEditPanel.add(new AttributeModifier("style", Model.of("display:none;")));
        }
        this.typeCommand = Model.of(getSentence(""));
        this.typeCommandList = new ArrayList<>();
        this.typeCommandRadio = new RadioChoice<>("typeCommandRaido", typeCommand, typeCommandList);
        // With the default choice renderer, each entry's value is its list position. This add
        // order must therefore stay in step with WORKTYPE_NORMAL "0" through WORKTYPE_OVERTIME
        // "5", and reordering the entries would change which merge runs.
        typeCommandList.add(getSentence("通常勤務"));
        typeCommandList.add(getSentence("有休(全休)"));
        typeCommandList.add(getSentence("有休(半休)"));
        typeCommandList.add(getSentence("特休"));
        typeCommandList.add(getSentence("休出"));
        typeCommandList.add(getSentence("残業"));
        this.workTimeEditPanel.add(typeCommandRadio);
        this.updateWorkType = new AjaxButton("updateWorkType", Model.of(getSentence("更新"))) {

            @Override
            public void onSubmit(AjaxRequestTarget target, Form<?> form) {
                updateWorkTypeSubmitted(target, form);
            }
        };
        this.workTimeEditPanel.add(this.updateWorkType);
    }

    public void updateWorkTypeSubmitted(AjaxRequestTarget target, Form<?> form) {
        // The form is only hidden from the other roles, so their posts are refused here.
        if (!assertVisible()) {
            return;
        }
        // An empty label means no day has been selected yet, for instance after clear().
        if (this.selectedDatetime.getDefaultModelObjectAsString().length() < 1) {
            return;
        }
        if (this.employeeId < 1) {
            return;
        }
        String date = this.selectedDatetime.getDefaultModelObjectAsString();
        if (date.length() < 1) {
            return;
        }
        // A date set by setSelectedDate is 10 characters, e.g. 2024-03-05, and is padded to
        // 2024-03-05 00:00:00 so Timestamp.valueOf can parse it. A value from setSelectedId
        // already carries a time and is used as it is.
        if (date.length() < 11) {
            date = date.trim() + " 00:00:00";
        }
        // Gives the position of the chosen radio entry as text, which the switch compares with the
        // WORKTYPE codes.
        String selectedType = this.typeCommandRadio.getModelValue();
        java.sql.Timestamp recdate = java.sql.Timestamp.valueOf(date);
        // Only the date part is kept: both 2024-03-05 09:15:00.0 and 2024-03-05 give REC_DATE
        // 2024-03-05.
        String recDate = recdate.toLocalDateTime().toLocalDate().toString();
        // The chosen case below fills both %s, one with its column list and one with a value list
        // that must have as many entries.
        String cmd = "merge into WORKTIME_REPORT  (%s) values(%s)";
        String updateField = "";
        String updateValue = "";
        boolean recalculate = false;
        /**
         * "0" 通常勤務 "1" 有休(全休) "2" 有休(半休) "3" 特休 "4" 休出 "5" 残業
         */
        switch (selectedType) {
            // Normal work writes 0 to OVERTIME_COMMIT and to all three holiday columns; employee
            // 12 gives the values 12, '2024-03-05', CURRENT_TIMESTAMP,0, 0, 0, 0, 900.
            case WORKTYPE_NORMAL:
                updateField = "EMPLOYEE_ID, REC_DATE,  MDATE, OVERTIME_COMMIT, PAID_HOLIDAY, SPECIAL_HOLIDAY, HOLIDAY_WORK, STATUS";
                updateValue = "%d, '%s',  CURRENT_TIMESTAMP,0, 0, 0, 0, 900";
                updateValue = String.format(updateValue, this.employeeId, recDate);
                cmd = String.format(cmd, updateField, updateValue);
                break;
            // OVERTIME_COMMIT is not among the columns written in this case or in the three
            // holiday cases after it.
            case WORKTYPE_PAYEDHOLIDAY_FULL:
                updateField = "EMPLOYEE_ID, REC_DATE,  MDATE, PAID_HOLIDAY, SPECIAL_HOLIDAY, HOLIDAY_WORK, STATUS";
                updateValue = "%d, '%s',  CURRENT_TIMESTAMP, 1, 0, 0, 900";
                updateValue = String.format(updateValue, this.employeeId, recDate);
                cmd = String.format(cmd, updateField, updateValue);
                break;
            // A half day writes 0.5 to PAID_HOLIDAY, so the PAIDH sum in WorkTimeSummary counts it
            // as half a day.
            case WORKTYPE_PAYEDHOLIDAY_HALF:
                updateField = "EMPLOYEE_ID, REC_DATE, MDATE, PAID_HOLIDAY, SPECIAL_HOLIDAY, HOLIDAY_WORK, STATUS";
                updateValue = "%d, '%s',  CURRENT_TIMESTAMP, 0.5, 0, 0, 900";
                updateValue = String.format(updateValue, this.employeeId, recDate);
                cmd = String.format(cmd, updateField, updateValue);
                break;
            case WORKTYPE_SPECIAL_HOLIDAY:
                updateField = "EMPLOYEE_ID, REC_DATE, MDATE, PAID_HOLIDAY, SPECIAL_HOLIDAY, HOLIDAY_WORK, STATUS";
                updateValue = "%d, '%s',  CURRENT_TIMESTAMP, 0, 1, 0, 900";
                updateValue = String.format(updateValue, this.employeeId, recDate);
                cmd = String.format(cmd, updateField, updateValue);
                break;
            case WORKTYPE_HOLIDAY_WORK:
                updateField = "EMPLOYEE_ID, REC_DATE, MDATE, PAID_HOLIDAY, SPECIAL_HOLIDAY, HOLIDAY_WORK, STATUS";
                updateValue = "%d, '%s',  CURRENT_TIMESTAMP, 0, 0, 1, 900";
                updateValue = String.format(updateValue, this.employeeId, recDate);
                cmd = String.format(cmd, updateField, updateValue);
                break;
            // Overtime writes only OVERTIME_COMMIT besides the key, date, MDATE and STATUS, and
            // lists none of the holiday columns.
            case WORKTYPE_OVERTIME:
                updateField = "EMPLOYEE_ID, REC_DATE, MDATE, OVERTIME_COMMIT, STATUS";
                updateValue = "%d, '%s', CURRENT_TIMESTAMP, 1, 900";
                updateValue = String.format(updateValue, this.employeeId, recDate);
                cmd = String.format(cmd, updateField, updateValue);
                break;
            // Any code other than "0" to "5" lands here too, so no SQL runs and afterUpdated is
            // not called.
            case WORKTYPE_UNDEFINED:
            default:
                // no type chosen: nothing to save
                return;
        }
        getDataController().execute(cmd);
        if (recalculate) {
            cmd = "update TIME_RECORD set STATUS = 1, MDATE = CURRENT_TIMESTAMP where EMPLOYEE_ID = %s and CHECK_DATE = '%s'";
            cmd = String.format(cmd, this.employeeId, recDate);
            getDataController().execute(cmd);
        }
        // Reached only after the merge has been sent, because every early return above skips it.
        afterUpdated(target);
    }

    public abstract void afterUpdated(AjaxRequestTarget target);

    /**
     * 選択したレコードのレコードIDを設定する。
     *
     * @param id レコードのID
     */
    public void setSelectedId(int id) {
        // The id is shown as given even when no TIME_RECORD row matches, and the date fields are
        // then left unchanged.
        selectedId.setDefaultModel(Model.of(id));
        String cmd = "select * from TIME_RECORD where TIME_RECORD_ID = %d";
        cmd = String.format(cmd, id);
        ResultSet rs = getDataController().select(cmd);
        try {
            if (rs.next()) {
                java.sql.Timestamp ldt = rs.getTimestamp("RECORD_DATETIME");
                // Timestamp.toString gives text such as 2024-03-05 09:15:00.0, which is longer
                // than 10 characters, so later parsing uses it without padding.
                selectedDatetime.setDefaultModelObject(ldt.toString());
                this.timeInput.setModelObject(ldt.toString());
            }
        } catch (SQLException ex) {
            Logger.getLogger(WorkTimeEdit.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void setSelectedDate(LocalDate date) {
        this.selectedDatetime.setDefaultModelObject(date.toString());
        this.timeInput.setDefaultModelObject(date.toString());
    }
    
    /**
     * Parses the label the same way updateWorkTypeSubmitted does. With an empty label the padded
     * text is not a valid timestamp and Timestamp.valueOf throws IllegalArgumentException, so call
     * this only after a day is selected.
     */
    public LocalDate getSelectedDate(){
        String seldate = this.selectedDatetime.getDefaultModelObjectAsString();
        if(seldate.length()<11){
            seldate = seldate.trim() + " 00:00:00";
        }
        java.sql.Timestamp stamp = java.sql.Timestamp.valueOf(seldate);
        return stamp.toLocalDateTime().toLocalDate();
    }

    /**
     * Only the two labels are reset; the text input, the radio choice and the employee id keep
     * their values.
     */
    public void clear() {
        selectedId.setDefaultModelObject("");
        selectedDatetime.setDefaultModelObject("");
    }

    /**
     * The whole toString() of the session's roles must equal MANAGEMENT_USER or ADMIN exactly, and
     * any other text, such as several roles together, gives false.
     */
    private boolean assertVisible() {
        boolean rvalue = false;
        String roles = ((TorverioSession) getSession()).getRoles().toString();

        if (roles == null) {
            rvalue = false;
        } else {
            if (roles.equals("MANAGEMENT_USER")) {
                rvalue = true;
            }
            if (roles.equals("ADMIN")) {
                rvalue = true;
            }
        }
        return rvalue;
    }

    @Override
    public String getTitle() {
        return getSentence("編集フォーム");
    }

    @Override
    public void initializeMenu() {
    }
    /**
     * These codes are compared with the radio's model value, where "0" to "5" are positions in
     * typeCommandList.
     */
    public final static String WORKTYPE_UNDEFINED = "";
    public final static String WORKTYPE_NORMAL = "0";
    public final static String WORKTYPE_PAYEDHOLIDAY_FULL = "1";
    public final static String WORKTYPE_PAYEDHOLIDAY_HALF = "2";
    public final static String WORKTYPE_SPECIAL_HOLIDAY = "3";
    public final static String WORKTYPE_HOLIDAY_WORK = "4";
    public final static String WORKTYPE_OVERTIME = "5";
}
