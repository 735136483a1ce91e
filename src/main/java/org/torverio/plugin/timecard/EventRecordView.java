/*
 * Shows, for the month chosen in a month picker, each date that has rows in Event_Check along with
 * its row count, and for a date picked in that list, the employees' check times on that date.
 * drawContent makes sure the table exists and then builds a form holding the picker, a date table
 * and a result table. Changing the month clears the result table and reloads the date table.
 * Picking a date row goes from the selection column to the date table's onRecordSelected and then
 * to onDateSelected, which fills the result table. updateEventCalendar reads monthPicker, so it
 * can only run after drawContent has created the picker.
 */
package org.torverio.plugin.timecard;

import java.time.LocalDate;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.model.Model;
import org.torverio.TorverioPage;
import org.torverio.TorverioSection;
import org.torverio.components.MonthPicker;
import org.torverio.components.tableview.Record;
import org.torverio.components.tableview.ResultSetProvider;
import org.torverio.components.tableview.SelectableColumn;
import org.torverio.components.tableview.TableView;
import org.torverio.datawrapper.TorverioDatabaseException;
import org.torverio.plugin.employee.data.Employee;
import org.torverio.plugin.timecard.data.EventCheck;

/**
 * 複数人出力のイベントレコードコンポーネント
 */
public class EventRecordView extends TorverioSection{
    
    /**
     * These are set only in drawContent, and the Ajax handlers below use them, so they stay null
     * until that method has run.
     */
    private Form eventViewForm;
    private MonthPicker monthPicker;
    private TableView eventCalendar;
    private TableView eventResult;
    
    public EventRecordView(String id, TorverioPage cpage){
        super(id, cpage);
        
    }
    
    @Override
    public void drawContent() {
        // The table is created before updateEventCalendar queries Event_Check at the end of this
        // method.
        EventCheck eventCheck = new EventCheck();
        eventCheck.setJdbcSupplier(page);
        if(!eventCheck.isExist()) eventCheck.createTable();
        
        // Form
        this.eventViewForm = new Form("eventViewForm");
        
        // MontthPicker
        this.monthPicker  = new MonthPicker("monthPicker", page){
            @Override
            public void onYearMonthChanged(AjaxRequestTarget target) {
                // Hands off to the outer method so that a month change refreshes both tables.
                EventRecordView.this.onYearMonthChanged(target);
            }
        };
        this.monthPicker.setOutputMarkupId(true);
        this.eventViewForm.add(this.monthPicker);
        
        // 開催日付の選択テーブル
        this.eventCalendar = new TableView("eventCalendar", page){
            @Override
            public void initializeMenu() {
            }

            @Override
            public void defineSorter(ResultSetProvider resultSetProvider) {
            }

            @Override
            public void beforeCreateColumns(List<IColumn<Record, String>> cols) {
                // Selecting a row here does not query anything directly; it forwards to the date
                // table's own onRecordSelected, which calls onDateSelected.
                cols.add(new SelectableColumn(Model.of(""), "選択", EventRecordView.this.eventCalendar) {
                    @Override
                    public void onSelected(AjaxRequestTarget art, Record record) {
                        EventRecordView.this.eventCalendar.onRecordSelected(art, record);
                    }
                });
            }

            @Override
            public void afterCreateColumns(List<IColumn<Record, String>> cols) {
            }

            @Override
            public void onRecordSelected(AjaxRequestTarget art, Record record) {
                EventRecordView.this.onDateSelected(art, record);
            }
        };
        // A month has at most 31 days and the date query gives one row per date, so a whole month
        // fits on one page.
        this.eventCalendar.setItemsPerPage(31);
        // Needed so that onYearMonthChanged can re-render this table with target.add.
        this.eventCalendar.setOutputMarkupId(true);
        this.eventViewForm.add(this.eventCalendar);
        
        // 結果テーブル
         this.eventResult = new TableView("eventResult", page){
            @Override
            public void initializeMenu() {
            }

            @Override
            public void defineSorter(ResultSetProvider resultSetProvider) {
            }

            @Override
            public void onRecordSelected(AjaxRequestTarget art, Record record) {
            }

            @Override
            public void beforeCreateColumns(List<IColumn<Record, String>> cols) {
                
            }

            @Override
            public void afterCreateColumns(List<IColumn<Record, String>> cols) {
                           }
        };
        
        this.eventViewForm.add(this.eventResult);
        
        add(this.eventViewForm);
        
       // Initial load for the picker's starting month; it must follow the picker's creation above.
       updateEventCalendar();
        
    }
    
    /**
     * 日付が選択された際の動作
     * @param target
     * @param record 
     */
    public void onDateSelected(AjaxRequestTarget target, Record record){
              
        try {
            // This is the date value under the alias the date query gives to Check_Date in
            // updateEventCalendar.
            String day = record.getField("開催日");
            Employee emp = new Employee();
            emp.setJdbcSupplier(page);
            emp.setAlias("EMP");
            // With all columns unselected, only the columns marked setSelectable(true) below show
            // up in the query result.
            emp.unselectAllColumn();
            final EventCheck e1 = new EventCheck();
            e1.setJdbcSupplier(page);
            e1.setAlias("E1");
            e1.unselectAllColumn();
            final EventCheck e2 = new EventCheck();
            e2.setJdbcSupplier(page);
            e2.setAlias("E2");
            e2.unselectAllColumn();
            // E1 supplies the employee id and the entry time, EMP supplies the name, and E2's
            // time, compared with greater against E1's time, becomes the 出 column. Both check
            // tables are limited to the chosen date, and rows are sorted by employee id.
            String cmd = e1.getSelectSentence(
                    e1.EmployeeId.setAlias("ID").setSelectable(true),
                    emp.EmployeeName.setAlias("従業者").setSelectable(true), 
                    e1.RecordDateTime.setAlias("入").setSelectable(true),
                    e2.RecordDateTime.greater(e1.RecordDateTime).setColumnAlias("出").setSelectable(true),
                    e1.CheckDate.sameValueOf("'" + day+ "'"),
                    e2.CheckDate.sameValueOf("'" + day + "'"),
                    e1.EmployeeId.asc()
            );
            // Loads the rows into the result table, and the next line re-renders it on the page.
            eventResult.select(cmd);
            target.add(eventResult);
        } catch (TorverioDatabaseException ex) {
            // On a database error the result table keeps its previous contents and the error is
            // only logged.
            Logger.getLogger(EventRecordView.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * 表示対象年月が変更された時の動作
     * @param target 
     */
    public void onYearMonthChanged(AjaxRequestTarget target){
        // The old result belongs to a date in the previous month, so it is cleared before the date
        // list is rebuilt.
        this.eventResult.clear();
        target.add(this.eventResult);
        updateEventCalendar();
        target.add(this.eventCalendar);
    }
    
    public void updateEventCalendar(){
        
        
        // The start is day 1 of the picked month and the end is its last day; for a 30-day month,
        // lengthOfMonth returns 30, so endDate is day 30.
        LocalDate startDate = LocalDate.of(monthPicker.getYear(), monthPicker.getMonth(),1);
        LocalDate endDate = startDate.withDayOfMonth(startDate.lengthOfMonth());
        // Counts rows per Check_Date within the range; dates without any rows are left out of the
        // list.
        String cmd = "select Check_Date 開催日, count(*) 打刻回数 from Event_Check where Check_Date >= '%s' and Check_Date <='%s' group by Check_Date";
        // LocalDate.toString writes ISO yyyy-MM-dd, and that text fills both quoted bounds.
        cmd = String.format(cmd, startDate.toString(), endDate.toString());
        eventCalendar.select(cmd);
        
    }
    
    @Override
    public String getTitle() {
        // The title text is fetched through getSentence and not returned as a literal.
        return getSentence("イベント参加記録");
        
    }
    
}
