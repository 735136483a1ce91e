/*
 * Sums each employee's WORKTIME_REPORT rows over a month range and shows them in two tables, one
 * row per month and one row for the whole period. Picking an organization narrows the employee
 * selecter, and picking an employee sets employeeId. A change to either month picker, or a
 * selection in either selecter, runs select, which does nothing until an employee has been chosen.
 * The month bounds and the employee ID are formatted into the two query strings.
 */
package org.torverio.plugin.timecard;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.model.Model;
import org.torverio.TorverioPage;
import org.torverio.TorverioSection;
import org.torverio.admin.organization.OrganizationSelecter;
import org.torverio.components.MonthPicker;
import org.torverio.components.tableview.DataTableView;
import org.torverio.components.tableview.Record;
import org.torverio.components.tableview.ResultSetProvider;
import org.torverio.plugin.employee.EmployeeSelecter;
import org.joda.time.DateTimeFieldType;
import org.joda.time.LocalDateTime;

public class WorkTimeSummary extends TorverioSection {
	private OrganizationSelecter companySelecter;
	private EmployeeSelecter employeeSelecter;
	private Label spanSelecterLabel;
	private MonthPicker yearMonthFrom;
	private MonthPicker yearMonthTo;
	private DataTableView summaryView;
	private Label labelTotalView;
	private DataTableView totalView;
	/**
	 * Stays null until the first employee selection, and select returns early while it is null. It
	 * is kept as a string so it can be formatted directly into the queries.
	 */
	private String employeeId;
	
	
	public WorkTimeSummary(String id, TorverioPage page) {
		super(id, page);
	}

	@Override
	public void drawContent() {
		companySelecter = new OrganizationSelecter("companySelecter", page) {
			public void onSelected(AjaxRequestTarget target, Record record) {
				onCompanySelected(target, record);
			}
			
			public int getMode() {
				return 0;
			}
			
			public String getTitle() {
				return getSentence("会社選択");
			}
		};
		companySelecter.setOutputMarkupId(true);
		add(companySelecter);
		employeeSelecter = new EmployeeSelecter("employeeSelecter", page) {

			@Override
			public String getTitle() {
				return getSentence("従業者選択");
			}

			@Override
			public void onEmployeeSelected(AjaxRequestTarget target, Record record) {
				WorkTimeSummary.this.onEmployeeSelected(target, record);				
			}
		};
		employeeSelecter.setOutputMarkupId(true);
		add(employeeSelecter);
		spanSelecterLabel = new Label("spanSelecterLabel", getSentence("表示期間"));
		add(spanSelecterLabel);
		yearMonthFrom = new MonthPicker("yearMonthFrom", page) {
			@Override
			public void onYearMonthChanged(AjaxRequestTarget target) {
				select(target);
			}
		};
		// The start picker defaults to the previous year, read through Joda-Time, so the range
		// starts about one year back. The end picker keeps its own default.
		yearMonthFrom.setYear(LocalDateTime.now().get(DateTimeFieldType.year()) - 1);
		yearMonthFrom.setLabelCaption("開始年月");
		yearMonthFrom.setOutputMarkupId(true);
		add(yearMonthFrom);
		yearMonthTo = new MonthPicker("yearMonthTo", page) {
			@Override
			public void onYearMonthChanged(AjaxRequestTarget target) {
				select(target);
			}
		};
		yearMonthTo.setLabelCaption("終了年月");
		yearMonthTo.setOutputMarkupId(true);
		add(yearMonthTo);
		summaryView = new DataTableView("summaryView", page) {

			@Override
			public void onRecordSelected(AjaxRequestTarget target, Record record) {
				// NO Implement
			}

			@Override
			public void defineSorter(ResultSetProvider resultSetProvider) {
				// NO Implement
			}

			@Override
			public void beforeCreateColumns(List<IColumn<Record, String>> columns) {
				// NO Implement
			}

			@Override
			public void afterCreateColumns(List<IColumn<Record, String>> columns) {
				// NO Implement
			}
		};
		summaryView.setOutputMarkupId(true);
		add(summaryView);
		labelTotalView = new Label("labelTotalView", Model.of(getSentence("期間合計")));
		add(labelTotalView);
		totalView = new DataTableView("totalView", page) {

			@Override
			public void onRecordSelected(AjaxRequestTarget target, Record record) {
				// NO Implement
			}

			@Override
			public void defineSorter(ResultSetProvider resultSetProvider) {
				// NO Implement
			}

			@Override
			public void beforeCreateColumns(List<IColumn<Record, String>> columns) {
				// NO Implement
			}

			@Override
			public void afterCreateColumns(List<IColumn<Record, String>> columns) {
				// NO Implement
			}
		};
		totalView.setOutputMarkupId(true);
		add(totalView);
	}

	@Override
	public String getTitle() {
		return getSentence("勤務記録サマリー");
	}

	private void onEmployeeSelected(AjaxRequestTarget target, Record record) {
		// The keys are the labels that the selecters give their columns.
		String selectedText = record.getField("従業者名");
		// Auto-selection is switched off only while the search text is replaced with the chosen
		// name, then switched back on.
		employeeSelecter.setAutoSelection(false);
		employeeSelecter.setSearchText(selectedText);
		employeeSelecter.setAutoSelection(true);
		target.add(employeeSelecter);
		// The ID is read from the selecter after its search text has been set to the chosen name.
		employeeId = String.valueOf(employeeSelecter.getSelectedEmployeeId());
		select(target);
	}

	private void onCompanySelected(AjaxRequestTarget target, Record record) {
		String selectedText = record.getField("組織名称");
		companySelecter.setAutoSelection(false);
		companySelecter.setSearchText(selectedText);
		companySelecter.setAutoSelection(true);
		target.add(companySelecter);
		int companyId = companySelecter.getSelectedOrganizationId();
		// Only the employee list is narrowed; the employeeId chosen earlier is kept and the totals
		// are requeried for it.
		employeeSelecter.setOrganizationId(companyId);
		select(target);
	}

	private void select(AjaxRequestTarget target) {
		// The lower bound is the first day of the start month. The upper bound is the first day of
		// the month after the end month and is exclusive. For example, a start of Y/04 and an end
		// of Y+1/03 give 'Y-04-01' and '(Y+1)-04-01', and an end month of 12 rolls over to January
		// of the next year. If the start is later than the end, no rows match.
		String ymfrom = "%04d-%02d-01";
		ymfrom = String.format(ymfrom, yearMonthFrom.getYear(), yearMonthFrom.getMonth());
		LocalDate ld = LocalDate.of(yearMonthTo.getYear(), yearMonthTo.getMonth(), 1);
		ld = ld.plusMonths(1);
		String ymto = ld.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
		// The bounds are built before this check, so picker changes before an employee has been
		// chosen do no query work.
		String eid = employeeId;		
		if (eid == null) {
			return;
		}
		
		// left(REC_DATE, 7) gives one yyyy-MM group per month, each sum is cast to decimal(10, 2),
		// and the rows are sorted by that month key.
		String cmd = "SELECT left(REC_DATE, 7) 年月, cast(sum(WORK_TIME) as decimal(10, 2)) 勤務時間, cast(sum(OVER_TIME) as decimal(10, 2)) 残業時間, cast(sum(LATENIGHT_TIME) as decimal(10, 2)) 深夜時間, " + 
				" cast(sum(PAID_HOLIDAY) as decimal(10,2)) 有休, cast(sum(SPECIAL_HOLIDAY) as decimal(10,2)) 特休, cast(sum(HOLIDAY_WORK) as decimal(10,2)) 休出 " + 
				" FROM WORKTIME_REPORT\n" + 
				" where\n" + 
				"  employee_id = %s and REC_DATE >= '%s' and REC_DATE <'%s' group by 年月\n" + 
				"order by 年月";
		cmd = String.format(cmd, eid, ymfrom, ymto);
		System.out.println(cmd);
		summaryView.select(cmd);
		target.add(summaryView);
		// Applies the same filter without grouping, so it returns one row of totals for the whole
		// range.
		cmd = "SELECT cast(sum(WORK_TIME) as decimal(10, 2)) 勤務時間, cast(sum(OVER_TIME) as decimal(10, 2)) 残業時間, cast(sum(LATENIGHT_TIME) as decimal(10, 2)) 深夜時間, " + 
				" cast(sum(PAID_HOLIDAY) as decimal(10,2)) 有休, cast(sum(SPECIAL_HOLIDAY) as decimal(10,2)) 特休, cast(sum(HOLIDAY_WORK) as decimal(10,2)) 休出 " + 
				" FROM WORKTIME_REPORT\n" + 
				" where\n" + 
				"  employee_id = %s and REC_DATE >= '%s' and REC_DATE <'%s' ";
		cmd = String.format(cmd, eid, ymfrom, ymto);
		System.out.println(cmd);
		// The per-month table is filled first and this table second; each is added to the target,
		// so both re-render in one response.
		totalView.select(cmd);
		target.add(totalView);
	}
}
