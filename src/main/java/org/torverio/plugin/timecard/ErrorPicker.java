/*
 * A Wicket page that, given a groupid parameter, emails each enabled employee of that
 * organization. The mail lists the dates up to yesterday where a WORKTIME_REPORT row has STATUS
 * 999 and matches an enabled TIME_RECORD for the same employee and date. The constructor sets up
 * mail and calls start. start loads shops and employees into maps and asks getErrorCount about
 * each employee. For anyone with a count above zero, it queries the dates and sends them through
 * sendMail.
 */
package org.torverio.plugin.timecard;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.torverio.TorverioApplication;
import org.torverio.TorverioPage;
import org.torverio.plugin.mail.MailSender;
import org.torverio.plugin.mail.MailSetting;

public class ErrorPicker extends TorverioPage{
	private transient MailSender mailSender;
	private HashMap<Integer,String> shops;
	private HashMap<Integer,Integer> errorRecord;
	private HashMap<Integer, HashMap<String,String>> employee = new HashMap<>();
	private int	gid;

	public ErrorPicker(PageParameters parameters) {
		super(parameters);
		
		shops = new HashMap<>();
		errorRecord = new HashMap<>();
		
		String groupid = parameters.get("groupid").toString();		
	
		// Without groupid no mail is set up and nothing is checked or sent.
		if(groupid != null){
			mailSender = new MailSender();
			mailSender.loadSmtpSetting((TorverioApplication)getApplication());
			
			// A groupid that is not a number throws NumberFormatException here, before start runs.
			gid = Integer.valueOf(groupid);	
			
			start();
		}
	}
	
	private void start(){
		//店舗と担当者を読み込み、エラーのある担当者へメールを送る。

		loadShop(gid);
		loadEmployee();
		
		//全員チェックする
		for(int i : employee.keySet()){
			HashMap<String,String>  emp = employee.get(i);
			System.out.println(emp.get("EMPLOYEE_NAME"));
			
			String employeeName = emp.get("EMPLOYEE_NAME");
			String employeeEmail = emp.get("EMAIL");
			
			// The count comes first, so the date query and the mail happen only for employees with
			// at least one error.
			int errCount = getErrorCount(i);
			System.out.println(errCount);
			if(errCount > 0){
				// Yesterday in yyyy-MM-dd form; REC_DATE is compared with it as a quoted literal,
				// so today's records are left out.
				String ldate = LocalDate.now().minusDays(1).toString();
				
				// Uses the same join and filters as getErrorCount but returns the rows; DISTINCT
				// folds the duplicates that arise when several TIME_RECORD rows match one report.
				String cmd="SELECT DISTINCT WR.* FROM WORKTIME_REPORT  WR\n" +
						"inner join (\n  SELECT * FROM TIME_RECORD \n)TR\n" +
						"on WR.EMPLOYEE_ID = TR.EMPLOYEE_ID and WR.REC_DATE = TR.CHECK_DATE\n" +
						"where WR.STATUS = 999 and TR.DISABLE = 0 and WR.REC_DATE <= '%s' and WR.EMPLOYEE_ID = %d order by REC_DATE";
				cmd = String.format(cmd,
					ldate
					,i
				);
			
				ResultSet rs = ((TorverioApplication) getApplication()).getJdbc().select(cmd);
				String message = employeeName + " 様の打刻記録にエラーが見つかりましたのでご連絡します。\nご確認と訂正をよろしくお願いします。\n対象月日は以下の通りです。\n\n";
				
				try {
					while(rs.next()){
						// Each date goes on its own line, ending in " .".
						message += rs.getString("REC_DATE")  + " .\n";
					}
					rs.close();
				} 
				catch (SQLException ex) {
					Logger.getLogger(ErrorPicker.class.getName()).log(Level.SEVERE,
						null, ex);
				}
				
				message += "\n\n※このメッセージはタイムカードシステムより自動配信されております。";
				message += "\n配信時刻: " + LocalDateTime.now().toString() + "\n";
				
				// The result is only printed; a failed send leaves no other trace here.
				if(sendMail(employeeEmail, message)){
					System.out.println("SEND.");
				}
			}
		}
	}
	
	/**
	 * Reads the SMTP server, port, timeout, sender and password from MailSetting on every call,
	 * and always uses STARTTLS, authentication and debug mode. PORT and DEFAULT_TIMEOUT must parse
	 * as integers, or NumberFormatException is thrown.
	 */
	private boolean sendMail(String account,String message){
		MailSetting msetting = new MailSetting();
		msetting.setJdbcSupplier(this);

		MailSender  mailer = new MailSender();
		String smtpserver = msetting.getParameter("SMTP_SERVER");
		String szPort = msetting.getParameter("PORT");
		int port = Integer.valueOf(szPort);
		mailer
			.setSMTPServer(smtpserver, port)
			 .setStartTls(true)
			 .setAuthenticate(true);

		int timeout = Integer.valueOf(msetting.getParameter("DEFAULT_TIMEOUT"));
		mailer.setTimeout(timeout);

		String domain = msetting.getParameter("DOMAIN");
		String myaccount = msetting.getParameter("SYSTEM_MAIL_SENDER");
		String password = msetting.getParameter("PASSWORD");
		mailer.setMessageId(myaccount, domain);
		mailer.setDebugMode(true);
		mailer.createSession(myaccount, password);
		mailer.setFrom(myaccount)
			.setTo(account)
			.setSubject("タイムカードチェック結果のご案内")
			.setText(message);
		return mailer.sendMessage();
	}

	/**
	 * 担当者の打刻エラー件数を取得する。
	 * @param employeeId
	 * @return 
	 */
	private int getErrorCount(int employeeId){
		String ldate = LocalDate.now().minusDays(1).toString();
		// Counts over the distinct set, so the number matches the dates that start lists rather
		// than the raw join rows.
		String cmd = "SELECT count(*) reccount FROM (\n" +
						"Select distinct WR.* from WORKTIME_REPORT  WR\n" +
						"inner join (\n" +
						"  SELECT * FROM TIME_RECORD \n" +
						")TR\n" +
						"on WR.EMPLOYEE_ID = TR.EMPLOYEE_ID and WR.REC_DATE = TR.CHECK_DATE\n" +
						" where WR.STATUS = 999 and TR.DISABLE = 0  \n" +
						")WR where WR.REC_DATE <= '%s' and WR.EMPLOYEE_ID = %d";
		cmd = String.format(
			cmd
			, ldate
			, employeeId
		);
		
		ResultSet rs = ((TorverioApplication) getApplication()).getJdbc().select(cmd);
		int rvalue = 0;
		try {
			// Expects exactly one row; if the query fails the count stays 0 and no mail is sent.
			rs.next();
			rvalue = rs.getInt("reccount");
		} 
		catch (SQLException ex) {
			Logger.getLogger(ErrorPicker.class.getName()).log(Level.SEVERE,
				null, ex);
		}
		return rvalue;
	}
	
	/**
	 * 担当者をロード
	 */
	private void loadEmployee(){
		// Only enabled employees whose ORGANIZATION_ID is gid itself; %s prints the int as its
		// number.
		String cmd="select EMPLOYEE_ID, EMPLOYEE_NAME, EMAIL from EMPLOYEE where DISABLE = 0 and ORGANIZATION_ID = %s";
		cmd = String.format(cmd
		  ,gid
		);
		
		ResultSet rs = ((TorverioApplication) getApplication()).getJdbc().select(cmd);
		try {
			while(rs.next()){
				int employeeId = rs.getInt("EMPLOYEE_ID");
				HashMap<String, String> emp = new HashMap<>();
				emp.put("EMPLOYEE_NAME", rs.getString("EMPLOYEE_NAME"));
				emp.put("EMAIL", rs.getString("EMAIL"));
				// Keyed by EMPLOYEE_ID, so a repeated id keeps the last row read.
				employee.put(employeeId, emp);
			}
			rs.close();
		} 
		catch (SQLException ex) {
			Logger.getLogger(ErrorPicker.class.getName()).log(Level.SEVERE,
				null, ex);
		}
	}
	
	/**
	 * 店舗をロード
	 * @param groupid 
	 */
	private void loadShop(int groupid){
		// Direct children of groupid, leaving out any row that is its own parent.
		String cmd="select ORGANIZATION_ID, ORGANIZATION_NAME from ORGANIZATION where DISABLE = 0 and PARENT_ID = %d and ORGANIZATION_ID <> PARENT_ID ";
		cmd = String.format(cmd
		  ,groupid
		);
		
		ResultSet rs = ((TorverioApplication) getApplication()).getJdbc().select(cmd);
		try {
			while(rs.next()){
				int sid = rs.getInt("ORGANIZATION_ID");
				String sname = rs.getString("ORGANIZATION_NAME");
				shops.put(sid, sname);
				System.out.println(sid + " " + sname);
			}
			rs.close();
		} 
		catch (SQLException ex) {
			Logger.getLogger(ErrorPicker.class.getName()).log(Level.SEVERE,
				null, ex);
		}
	}
}
