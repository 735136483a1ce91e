/*
 * Shows one month as a table with one row per day, then fills each day's row from a query.
 * drawCalendar must run first: it adds the date and weekday columns and one record per day to the
 * inherited resultSetProvider. select then adds a column for each query column except the day
 * column. It walks the day records and the result rows side by side, copying each row into the
 * record of its day and blanking days without a row. setDayFieldName must be called before select,
 * because that one name is both the records' day field and the query's timestamp column.
 */
package org.torverio.plugin.timecard.component;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.extensions.markup.html.repeater.data.table.PropertyColumn;
import org.apache.wicket.model.Model;
import org.torverio.TorverioPage;
import org.torverio.components.tableview.Field;
import org.torverio.components.tableview.Record;
import org.torverio.components.tableview.ResultSetProvider;
import org.torverio.components.tableview.SelectableColumn;
import org.torverio.components.tableview.TableView;

public abstract class CalendarTable extends TableView{
    private String dayFieldName = "";
    public CalendarTable(String id, TorverioPage page) {
        super(id, page);
    }
    @Override
    public void defineSorter(ResultSetProvider resultSetProvider){
        
    }
    @Override
    public void initializeMenu() {
    }
    public void drawCalendar(int year, int month){
        this.clear();
        // 行の選択ボタンを定義
        SelectableColumn reccntl = new SelectableColumn(new Model<>(getSentence("日付")), "日付", this) {
            @Override
            public void onSelected(AjaxRequestTarget target, Record selected) {
                CalendarTable.this.onRecordSelected(target, selected);
            }
        };
        columns.add(reccntl);
        // 曜日カラムを定義
        PropertyColumn pcol = new PropertyColumn<>(new Model(getSentence("曜日")), "曜日", "曜日");
        columns.add(pcol);
        // lengthOfMonth covers leap years: February 2024 gives 29 day records, February 2023 gives
        // 28.
        LocalDate targetMonth = LocalDate.of(year, month, 1);
        int dayCount = targetMonth.lengthOfMonth();
        String dayCaption = getSentence("日付");
        String weekDayCaption = getSentence("曜日");
        for(int i = 1; i<=dayCount;i++ ){
            targetMonth = targetMonth.withDayOfMonth(i);
            Field dayNum = new Field(dayCaption,String.valueOf(i));
            // The weekday is the narrow Japanese display name, taken from the same LocalDate as
            // the day number so the two always agree.
            Field weekDay = new Field(weekDayCaption, targetMonth.getDayOfWeek().getDisplayName(TextStyle.NARROW, Locale.JAPANESE));
            // Each call adds one day's record, and select later reaches these records by index in
            // this same day order.
            resultSetProvider.select(new Field[]{dayNum, weekDay});
        }
    }
    @Override
    public void beforeCreateColumns(List<IColumn<Record, String>> columns) {
    }
    @Override
    public void afterCreateColumns(List<IColumn<Record, String>> columns) {
    }
    @Override
    public void select(String cmd) {
        try {
            // SQLで値を取得し、日付ごとのレコードに転記する。
            ResultSet rs = getDataController().select(cmd);
            ResultSetMetaData meta = rs.getMetaData();
            int colcount = rs.getMetaData().getColumnCount();
            ArrayList<String> captions = new ArrayList<>();
            for(int i = 1; i<=colcount; i++){
                String colName = rs.getMetaData().getColumnLabel(i);
                // captions is indexed from 0 while JDBC columns start at 1, so caption i-1 belongs
                // to column i. The day column's caption is kept too, so both lists stay aligned.
                captions.add(getSentence(colName));
                if(!dayFieldName.equals(colName)){
                    PropertyColumn pcol = new PropertyColumn<>(new Model(captions.get(i - 1)), colName, colName);
                    columns.add(pcol);
                }
            }
            // The cursor moves only when a row is used, so the query must return its rows ordered
            // by date. For example, rows for days 2 and 5 give blank fields to days 1, 3 and 4 and
            // values to days 2 and 5, and the days after 5 are left untouched.
            if(rs.next()){
                for(int cday = 0;cday<resultSetProvider.size();cday++){
                    Record rec = resultSetProvider.get(cday);
                    int iday = Integer.valueOf(rec.getField(dayFieldName));
                    int rsday = rs.getTimestamp(dayFieldName).toLocalDateTime().getDayOfMonth();
                    // One slot fewer than captions because the day column is left out, which
                    // expects the day label to occur exactly once among the query's columns.
                    Field[] fields = new Field[captions.size()-1];
                    int fc = 0;
                    // A row dated earlier than the current record, such as a second row for the
                    // same day, never matches, so every later day then gets blank fields.
                    if(iday == rsday){
                        if(iday == 10){
                            System.out.println("stop");
                        }
                        for(int metac = 0;metac< captions.size();metac++){
                            if(!meta.getColumnLabel(metac+1).equals(dayFieldName)){
                                // a NULL is shown blank, as Record does with a query row
                                fields[fc] = new Field(captions.get(metac), Objects.toString(rs.getString(metac+1), ""));
                                fc++;
                            }
                        }
                        // Once the last row has been used the loop ends here, so records after
                        // this day get no setFields call at all.
                        if(!rs.next()){
                            rec.setFields(fields);
                            break;
                        }
                    }else{
                        for(int metac = 0;metac< captions.size();metac++){
                            if(!meta.getColumnLabel(metac+1).equals(dayFieldName)){
                                fields[fc] = new Field(captions.get(metac), "");
                                fc++;
                            }
                        }
                    }
                    rec.setFields(fields);
                }
            }
        } catch (SQLException ex) {
            // On a SQL error the exception is only logged, and records filled before it keep their
            // new fields.
            Logger.getLogger(CalendarTable.class.getName()).log(Level.SEVERE, null, ex);
        }
        
    }
    public void setDayFieldName(String name){
        this.dayFieldName = name;
    }
}
