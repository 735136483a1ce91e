/*
 * Declares the columns of the SCHEDULED_JOB table for the data wrapper; defineColumns sets the
 * key, the nullability and the defaults that Job and JobScheduler read.
 */
package org.torverio.plugin.scheduler.data;

import java.sql.Timestamp;

import org.torverio.datawrapper.Column;
import org.torverio.datawrapper.Table;

/**
 * スケジュールテーブル。
 */
public class ScheduledJob extends Table{
	
	public Column<Integer>	ScheduledJobId;	//ジョブID
	public Column<Short>	Disable;		//使用不可フラグ
	
	//以下の六つの項目で実行間隔を設定する。
	//たとえば YEAR のみ2であれば、最初の動作以降、2年置きに動作する。
	//たとえば DAY のみ3であれば、3日置きに動作する。
	public Column<Integer>	Year;
	public Column<Integer>	Month;
	public Column<Integer>	Day;
	public Column<Integer>	Hour;
	public Column<Integer>	Minute;
	public Column<Integer>	Second;
	
	//ジョブの種類。CYCLE_JOBは何度も実行されるジョブで、上記のパラメータに従い繰り返し動作する。
	//SPOT_JOBは一回こっきりの実行。
	public Column<Short>	Cycle;			// SPOT_JOB or CYCLE_JOB
	public Column<Timestamp> NextQue;
	
	/**
	 * ジョブのクラス名。
	 * データベースからロードして動的にクラスを構築する。
	 */
	public Column<String> Jobclass;
	
	@Override
	public void defineColumns(){
		ScheduledJobId.setPrimaryKey(true).setAutoIncrement(true);
		Disable.setAllowNull(false).setDefault("0");
		// A default of -1 marks an interval part as unused, and Job.saveNextSchedule skips it when
		// advancing NEXT_QUE.
		Year.setAllowNull(false).setDefault("-1");
		Month.setAllowNull(false).setDefault("-1");
		Day.setAllowNull(false).setDefault("-1");
		Hour.setAllowNull(false).setDefault("-1");
		Minute.setAllowNull(false).setDefault("-1");
		Second.setAllowNull(false).setDefault("-1");
		// The default -1 is neither SPOT_JOB nor CYCLE_JOB; Job.saveNextSchedule treats any value
		// other than CYCLE_JOB as a spot job.
		Cycle.setAllowNull(false).setDefault("-1");
		// A new row is due at once, so the scheduler picks it up on its next pass.
		NextQue.setAllowNull(false).setDefault("CURRENT_TIMESTAMP");
		Jobclass.setLength(2048).setAllowNull(false);
	}


}
