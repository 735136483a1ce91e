/*
 * Shows a clock that refreshes every second and a table of today's time records that are not
 * disabled, newest first. Both buttons re-run the same query and re-render the form and table.
 * drawContent loads the table once after building it, and the buttons reload it on demand.
 */
package org.torverio.plugin.timecard;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.AjaxSelfUpdatingTimerBehavior;
import org.apache.wicket.ajax.markup.html.form.AjaxButton;
import org.apache.wicket.datetime.PatternDateConverter;
import org.apache.wicket.datetime.markup.html.basic.DateLabel;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.util.time.Duration;
import org.torverio.TorverioPage;
import org.torverio.TorverioSection;
import org.torverio.components.tableview.Record;
import org.torverio.components.tableview.ResultSetProvider;
import org.torverio.components.tableview.TableView;

public class TimeCardMain extends TorverioSection {
	private Form recordViewForm;
	private Form timeRecorder;
	private AjaxButton update1;
	private AjaxButton update2;
	private TableView tableView;

	public TimeCardMain(String id, TorverioPage pageClass) {
		super(id, pageClass);
	}

	@Override
	public void drawContent() {
		timeRecorder = new Form("timeRecorder");
		// getObject builds a new Date on every call, so each render shows the current time.
		IModel<Date> clockModel = new AbstractReadOnlyModel<Date>() {
			@Override
			public Date getObject() {
				return new Date();
			}
		};
		timeRecorder.add(new DateLabel("clock", clockModel, new PatternDateConverter("yyyy/MM/dd HH:mm:ss", true)) {

			@Override
			protected void onInitialize() {
				super.onInitialize();
				// The timer is attached after super.onInitialize, and it re-renders the label
				// every second, which reads the model again.
				this.add(new AjaxSelfUpdatingTimerBehavior(Duration.seconds(1)));
			}
		});
		add(timeRecorder);
		recordViewForm = new Form("recordViewForm");
		// update1 and update2 share one handler, so either button refreshes the list in the same
		// way.
		update1 = new AjaxButton("update1") {

			@Override
			public void onSubmit(AjaxRequestTarget target, Form form) {
				showCurrentRecord();
				// The table sits inside the form, but it is added explicitly as well as the form.
				target.add(form);
				target.add(tableView);
			}
		};
		recordViewForm.add(update1);
		update2 = new AjaxButton("update2") {

			@Override
			public void onSubmit(AjaxRequestTarget target, Form form) {
				showCurrentRecord();
				target.add(form);
				target.add(tableView);
			}
		};
		recordViewForm.add(update2);
		// Every hook is left empty, so the table only displays rows and reacts to no selection.
		tableView = new TableView("tableView", page) {
			public void onRecordSelected(AjaxRequestTarget target, Record record) {
			}
			public void initializeMenu() {
			}
			public void defineSorter(ResultSetProvider resultSetProvider) {
			}
			public void beforeCreateColumns(List<IColumn<Record, String>> columns) {
			}
			public void afterCreateColumns(List<IColumn<Record, String>> columns) {
			}
		};
		tableView.setOutputMarkupId(true);
		recordViewForm.add(tableView);
		add(recordViewForm);
		// Fills the table on first display, before any button is pressed.
		showCurrentRecord();
	}

	private void showCurrentRecord() {
		// Clearing first keeps rows from an earlier query out of the new result.
		tableView.clear();
		LocalDateTime currentTime = LocalDateTime.now();
		// Only the date part is formatted, so the seconds and nanoseconds that are left over do
		// not matter. plusDays rolls past the end of a month, so the last day of a month gives the
		// first day of the next as the upper bound.
		LocalDateTime todayStart = currentTime.withHour(0).withMinute(0).withSecond(0);
		String szCurrentTime = todayStart.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
		LocalDateTime nextStart = todayStart.plusDays(1);
		String szNextTime = nextStart.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));

		// The bounds are today inclusive and tomorrow exclusive, so only records whose CHECK_DATE
		// is today appear. The inner joins drop records without a matching employee or
		// organization.
		String cmd = "select  TIME_RECORD_ID 打刻ID, CHECK_DATE 勤務日, RECORD_DATETIME 打刻日時, EMPLOYEE_NAME 従業者, ORGANIZATION_NAME 場所 from TIME_RECORD TR\n" + 
				"inner join EMPLOYEE E on\n" + 
				"  E.EMPLOYEE_ID = TR.EMPLOYEE_ID\n" + 
				"inner join ORGANIZATION O on\n" + 
				"  TR.ORGANIZATION_ID = O.ORGANIZATION_ID  where CHECK_DATE >= '%s' and CHECK_DATE < '%s' and TR.DISABLE = 0 " + 
				" order by RECORD_DATETIME desc";
		cmd = String.format(cmd, szCurrentTime, szNextTime);
		tableView.select(cmd);
	}

	@Override
	public String getTitle() {
		return getSentence("タイムカード");
	}
}
