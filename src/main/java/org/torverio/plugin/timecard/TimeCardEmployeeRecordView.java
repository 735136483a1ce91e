/*
 * Builds a per-employee time-card screen in which a month picker and an employee picker decide
 * which monthly working report and work-time summary are drawn. Clicking a day in the report loads
 * that day's time records into a raw table and points the editor at that date and employee.
 * Selecting a raw record passes its ID to the editor, and saving in the editor redraws the report
 * and summary. The callbacks use fields that are assigned later in drawContent, which works
 * because they only run on Ajax events after drawContent has finished. The report holds the
 * employee, year and month that the summary is drawn from.
 */
package org.torverio.plugin.timecard;

import java.time.LocalDate;
import java.util.List;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.model.Model;
import org.torverio.TorverioPage;
import org.torverio.TorverioSection;
import org.torverio.TorverioSession;
import org.torverio.components.MonthPicker;
import org.torverio.components.tableview.DataTableView;
import org.torverio.components.tableview.Record;
import org.torverio.components.tableview.ResultSetProvider;
import org.torverio.components.tableview.SelectableColumn;
import org.torverio.plugin.timecard.component.EmployeePicker;
import org.torverio.plugin.timecard.component.WorkTimeEdit;
import org.torverio.plugin.timecard.component.WorkingReportView;

public class TimeCardEmployeeRecordView extends TorverioSection {
	private MonthPicker monthPicker;
	private EmployeePicker employeePicker;
	/**
	 * Holds the current employee ID, year and month, which the summary and the day query read back
	 * from it.
	 */
	private WorkingReportView workingReportView;
	private DataTableView rawDataView;
	private Label rawDate;
	private org.torverio.plugin.timecard.component.WorkTimeSummary workTimeSummary;
	private WorkTimeEdit workTimeEdit;

	public TimeCardEmployeeRecordView(String id, TorverioPage page) {
		super(id, page);
	}

	@Override
	public void drawContent() {

		// 年月選択コンポーネント作成
		monthPicker = new MonthPicker("monthPicker", page) {
			@Override
			public void onYearMonthChanged(AjaxRequestTarget target) {
				// Only the year and month change here, so the report keeps whichever employee was
				// last set.
				workingReportView.setYear(getYear());
				workingReportView.setMonth(getMonth());
				workingReportView.drawWorkingReport();
				target.add(workingReportView);
				// The summary takes the employee from the report, so it follows the last picked
				// employee or the logged-in user.
				workTimeSummary.drawSummary(workingReportView.getEmployeeId(), getYear(), getMonth());
				target.add(workTimeSummary);
			}
		};
		monthPicker.setOutputMarkupId(true);
		add(monthPicker);

		// 従業者選択コンポーネント作成
		employeePicker = new EmployeePicker("employeePicker", page) {
			@Override
			public void onEmployeePickerSelected(AjaxRequestTarget target, EmployeePicker.EmployeeInfo info) {
				// レポート表示とタイムカード表示
				loadTimeRecords(info);
				// The raw record list, the date label and the editor belonged to the previous
				// employee's day, so they are emptied before the new report is drawn.
				rawDataView.clear();
				target.add(rawDataView);
				rawDate.setDefaultModelObject("");
				target.add(rawDate);
				workTimeEdit.clear();
				// The editor is cleared before it gets the new employee, so no earlier selection
				// is carried over to this employee.
				workTimeEdit.setEmployeeId(info.getEmployeeId());
				target.add(workTimeEdit);
				// The report takes the picker's current year and month, so the new employee's
				// report matches the month already shown.
				workingReportView.setYear(monthPicker.getYear());
				workingReportView.setMonth(monthPicker.getMonth());
				workingReportView.setEmployeeId(info.getEmployeeId());
				workingReportView.drawWorkingReport();
				target.add(workingReportView);
				workTimeSummary.drawSummary(workingReportView.getEmployeeId(), workingReportView.getYear(), workingReportView.getMonth());
				target.add(workTimeSummary);
			}
		};
		employeePicker.setOutputMarkupId(true);
		add(employeePicker);
		
		// Starts empty, is set to an ISO date when a day row is clicked, and is emptied again when
		// the employee changes.
		rawDate = new Label("rawDate", Model.of(""));
		rawDate.setOutputMarkupId(true);
		add(rawDate);
		workTimeEdit = new WorkTimeEdit("workTimeEdit", page) {
			
			@Override
			public void afterUpdated(AjaxRequestTarget target) {
				// Nothing is reassigned before redrawing, so the report and summary keep the
				// employee, year and month they already hold.
				workingReportView.drawWorkingReport();
				target.add(workingReportView);
				workTimeSummary.drawSummary(workingReportView.getEmployeeId(), workingReportView.getYear(), workingReportView.getMonth());
				target.add(workTimeSummary);
			}
		};
		workTimeEdit.setOutputMarkupId(true);
		add(workTimeEdit);

		// 月間勤怠表を作成
		workingReportView = new WorkingReportView("workingReportView", page) {
			
			@Override
			public void onRowClicked(AjaxRequestTarget target, Record row) {
				// The 日付 field holds the day of the month: with report year Y and month 3, a value
				// of "7" gives Y-03-07. A non-numeric field makes parseInt throw, and a day that
				// is past the end of the month makes LocalDate.of throw.
				int date = Integer.parseInt(row.getField("日付"));
				int year = getYear();
				int month = getMonth();
				LocalDate selectedDate = LocalDate.of(year, month, date);
				rawDate.setDefaultModelObject(selectedDate.toString());
				target.add(rawDate);
				rawDataView.clear();
				// Lists the day's records that are not disabled, oldest first. The inner join on
				// ORGANIZATION drops records that have no matching organization, and the left join
				// on MODIFIER_ID gives an empty 承認者 when no approver is set. The alias ID is the
				// key that onRecordSelected reads.
				String cmd = "select TIME_RECORD_ID ID, RECORD_DATETIME 打刻時刻, ORGANIZATION_NAME 場所, \n" + 
						"case WHEN EMPLOYEE_NAME is not null then EMPLOYEE_NAME else '' END 承認者 from TIME_RECORD TR\n" + 
						"inner join ORGANIZATION O on O.ORGANIZATION_ID = TR.ORGANIZATION_ID\n" + 
						"left join EMPLOYEE on EMPLOYEE.EMPLOYEE_ID = MODIFIER_ID\n" + 
						" where TR.EMPLOYEE_ID = %d and CHECK_DATE = '%s' and TR.DISABLE = 0 order by RECORD_DATETIME";
				// The employee ID fills %d and the yyyy-MM-dd string of the clicked day fills the
				// CHECK_DATE literal.
				cmd = String.format(cmd, this.getEmployeeId(), selectedDate.toString());
				rawDataView.select(cmd);
				target.add(rawDataView);
				// The editor is cleared before it receives the new date and employee, so it starts
				// from an empty state for the clicked day.
				workTimeEdit.clear();
				workTimeEdit.setSelectedDate(selectedDate);
				workTimeEdit.setEmployeeId(this.getEmployeeId());
				target.add(workTimeEdit);
				
			}
		};
		workingReportView.setOutputMarkupId(true);
		add(workingReportView);
		
		// 選択された日の打刻一覧を作成
		rawDataView = new DataTableView("rawDataView", page) {
			
			@Override
			public void onRecordSelected(AjaxRequestTarget target, Record record) {
				// Reads the ID alias from the day query and unboxes it into clickRawData's int
				// parameter.
				String id = record.getField("ID");
				clickRawData(target, Integer.valueOf(id));
			}
			
			@Override
			public void initializeMenu() {
				// NO Implement
			}
			
			@Override
			public void defineSorter(ResultSetProvider resultSetProvider) {
				// NO Implement
			}
			
			@Override
			public void beforeCreateColumns(List<IColumn<Record, String>> columns) {
				// The selection column forwards to onRecordSelected, so clicking it and selecting
				// a record both end in clickRawData.
				SelectableColumn controller = new SelectableColumn(new Model<String>(getSentence("")), "選択", rawDataView) {
					@Override
					public void onSelected(AjaxRequestTarget target, Record selected) {
						onRecordSelected(target, selected);
					}
				};
				columns.add(controller);
			}
			
			@Override
			public void afterCreateColumns(List<IColumn<Record, String>> columns) {
				// NO Implement
			}
		};
		rawDataView.setOutputMarkupId(true);
		add(rawDataView);
		
		// 勤務時間集計コンポーネントの作成
		workTimeSummary = new org.torverio.plugin.timecard.component.WorkTimeSummary("workTimeSummary", page);
		workTimeSummary.setOutputMarkupId(true);
		add(workTimeSummary);
		
		// For USER and MANAGEMENT_USER the report and summary are drawn at once for the employee
		// linked to the logged-in user ID. Other roles see nothing until they pick an employee.
		if (((TorverioSession) getSession()).getRoles().hasRole("USER") || ((TorverioSession) getSession()).getRoles().hasRole("MANAGEMENT_USER")) {
			String userId = ((TorverioSession) getSession()).getUserId();
			String empId = employeePicker.getEmployeeIdByUserId(userId);
			// The lookup must return a numeric string; otherwise parseInt throws while the section
			// is being built.
			workingReportView.setEmployeeId(Integer.parseInt(empId));
			workingReportView.drawWorkingReport();
			int year = monthPicker.getYear();
			int month = monthPicker.getMonth();
			workTimeSummary.drawSummary(Integer.parseInt(empId), year, month);
		}
	}

	@Override
	public String getTitle() {
		return getSentence("出勤簿");
	}

	/**
	 * 従業者選択時に呼び出され、選択された従業者の情報を出力する
	 * 
	 * @param info
	 */
	public void loadTimeRecords(EmployeePicker.EmployeeInfo info) {
		// Only prints the employee info to standard output; the data on screen is refreshed by the
		// caller.
		System.out.println(info.toString());
	}

	
	/**
	 * 編集したいタイムカードが選択されたら呼び出される。
	 * @param target
	 * @param id TIME_RECORD.TIME_RECORD_IDの値
	 */
	public void clickRawData(AjaxRequestTarget target, int id) {
		// The date and employee were already given to the editor by the last day-row click, so
		// only the record ID changes here.
		workTimeEdit.setSelectedId(id);
		target.add(workTimeEdit);
		
	}
}
