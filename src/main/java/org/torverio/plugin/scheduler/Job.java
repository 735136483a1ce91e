/*
 * Represents one row of the SCHEDULED_JOB table as a runnable job. create builds the subclass
 * named in the row's JOBCLASS by reflection, using its public constructor that takes a Jdbc.
 * capsule copies the row's columns into the public fields. execute does the job's work, and
 * saveNextSchedule moves NextQue forward by the interval fields and merges the row back. capsule
 * has to run before saveNextSchedule, because the interval, Cycle and NextQue it uses come from
 * the row.
 */
package org.torverio.plugin.scheduler;

import java.lang.reflect.InvocationTargetException;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.torverio.datawrapper.Jdbc;

/**
 * ジョブ基底クラス。
 * サブクラスはJdbcを引数に取るコンストラクタを持つ必要がある。
 */
public class Job{
	public static final int SPOT_JOB = 0;
	public static final int CYCLE_JOB = 1;
	
	//---- SCHEDULED_JOB table data start ----//
	public int		ScheduledJobId;	//ジョブID
	public int		Disable;		//使用不可フラグ
	/**
	 * Year through Second form the repeat interval; a value of -1 marks a part as unused, and
	 * saveNextSchedule skips that part.
	 */
	public int		Year;
	public int		Month;
	public int		Day;
	public int		Hour;
	public int		Minute;
	public int		Second;
	public short	Cycle;		// SPOT_JOB or CYCLE_JOB
	public LocalDateTime	NextQue = LocalDateTime.now();			//時刻
	/**
	 * Only filled by capsule; saveNextSchedule writes the runtime class name instead of this
	 * field.
	 */
	public String	JobClass;	//ジョブのclass name。データベースから読み込んで動的にロードする
	//---- SCHEDULED_JOB table data end ----//

	private Jdbc controller;


	/**
	 * ジョブコンストラクタ。
	 * @param controller 
	 */
	public Job(Jdbc controller){
		this.controller = controller;

	}	
	
	/**
	 * ResultSetのencapsulatingを担うメソッド。
	 * @param rs 
	 */
	public void capsule(ResultSet rs)throws SQLException{
		ScheduledJobId		= rs.getInt("SCHEDULED_JOB_ID");
		Disable				= rs.getShort("DISABLE");
		Year				= rs.getInt("YEAR");
		Month				= rs.getInt("MONTH");
		Day				= rs.getInt("DAY");
		Hour				= rs.getInt("HOUR");
		Minute				= rs.getInt("MINUTE");
		Second				= rs.getInt("SECOND");
		Cycle				= rs.getShort("CYCLE");
		
		
		// NEXT_QUE is read twice, as a date and as a time, and then joined; toLocalTime keeps only
		// hours, minutes and seconds, so any fraction of a second is lost.
		Date	dt = rs.getDate("NEXT_QUE");
		Time tm = rs.getTime("NEXT_QUE");
		NextQue = LocalDateTime.of(dt.toLocalDate(), tm.toLocalTime());
		JobClass			= rs.getString("JOBCLASS");
	}
	
	/**
	 * スケジュールをデータベースにセーブする。
	 */
	public void saveNextSchedule(Jdbc controller){
		String countCmd = "Select count(*) reccount from SCHEDULED_JOB ";
		ResultSet rs = getDataController().select(countCmd);
		// Stays -1 if the count query fails, so a new job would then get id 0 below.
		int reccount = -1;
		try {
			rs.next();
			reccount = rs.getInt("reccount");
			rs.close();
		} catch (SQLException ex) {
			Logger.getLogger(Job.class.getName()).log(Level.SEVERE, null, ex);
		}
		
		// Steps from the stored NextQue, not from now. With Hour = 1 and the rest -1, 10:00:00
		// becomes 11:00:00. If every part is -1 or 0, NextQue does not move and the job stays due.
		// A spot job gets year 2500, so NEXT_QUE stays after CURRENT_TIMESTAMP and pickupQue no
		// longer selects it, while the row is kept.
		if(Cycle == CYCLE_JOB){
			if(Year != -1)
				NextQue = NextQue.plusYears(Year);
			
			if(Month != -1)
				NextQue = NextQue.plusMonths(Month);
			
			if(Day != -1)
				NextQue = NextQue.plusDays(Day);
			if(Hour != -1)
				NextQue = NextQue.plusHours(Hour);
			if(Minute != -1)
				NextQue = NextQue.plusMinutes(Minute);
			
			if(Second != -1)
				NextQue = NextQue.plusSeconds(Second);
		}
		else{
			//スポットジョブの場合は2500年に固定。
			NextQue = NextQue.withYear(2500);
		}
		
		// Id 0 marks a job that is not yet stored; with 4 rows in the table it becomes 5.
		if(ScheduledJobId == 0){
			ScheduledJobId = ++reccount;
		}
		
		//既存キーがあっても更新できるよう、マージを使う。
		String cmd = "merge into SCHEDULED_JOB ( SCHEDULED_JOB_ID, DISABLE, YEAR, MONTH, DAY, HOUR, MINUTE, SECOND, CYCLE, NEXT_QUE,  JOBCLASS)" + 
			" values (%d, %d, %d, %d, %d, %d, %d, %d, %d, '%s', '%s')";
		cmd = String.format(cmd,
			ScheduledJobId	
			, Disable			
			, Year
			, Month
			, Day
			, Hour
			, Minute
			, Second
			, Cycle
			, Timestamp.valueOf(NextQue).toString()
			, getClass().getName()
		);
		// Writes through the controller passed in, while the row count above was read through the
		// one given to the constructor.
		controller.execute(cmd);
		
	}
	
	/**
	 * ジョブ本体
	 */
	public void execute(){
		System.out.println(LocalDateTime.now().toString());
	}
	
	public Jdbc getDataController(){
		return controller;
	}
	
	/**
	 * データベース登録されているクラス名からinstanceを作る。
	 */
	public static Job create(String className, Jdbc controller){
		// Stays null if the class can't be found, has no public (Jdbc) constructor, or its
		// constructor throws; callers must skip null.
		Job  rvalue = null;
		
        try {
            rvalue = (Job) Class.forName(className)
                    .getConstructor(Jdbc.class)
                    .newInstance(controller);
        } catch (ClassNotFoundException | InstantiationException |
                IllegalAccessException | NoSuchMethodException |
                SecurityException | IllegalArgumentException |
                InvocationTargetException ex) {
            Logger.getLogger(Job.class.getName()).log(Level.SEVERE, null, ex);
        }
		return rvalue;
	}
	
	
}
