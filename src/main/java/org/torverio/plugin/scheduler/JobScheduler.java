/*
 * A background thread that polls SCHEDULED_JOB about once a second. On each pass pickupQue loads
 * every enabled row whose NEXT_QUE has passed, building jobs through Job.create and filling them
 * with capsule. run then executes each job and calls saveNextSchedule to move its NEXT_QUE
 * forward. stopJobScheduler ends the loop after the current pass.
 */
package org.torverio.plugin.scheduler;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.torverio.datawrapper.Jdbc;

public class JobScheduler extends Thread{

	Jdbc controller;

	/**
	 * Volatile, so a stop set from another thread is seen here; it is checked only between passes.
	 */
	private volatile boolean keepOnLoop = true;
	
	/**
	 * ジョブキュー。
	 */
	private ArrayList<Job> que = new ArrayList<>();
	
	/**
	 * コンストラクタ
	 * @param controller データベースコントローラ
	 */
	public JobScheduler(Jdbc controller){
		this.controller = controller;
	}
	
	public void stopJobScheduler(){
		keepOnLoop = false;
	}
	
	@Override
	public void run(){
		System.out.println("Job Scheduler Started.");
		
		while(keepOnLoop){
			//1秒毎に実行
			
			
			pickupQue();
			// Each job executes before it is rescheduled, so a job whose NEXT_QUE does not move is
			// picked up again on the next pass.
			for(Job job : que){
				job.execute();
				job.saveNextSchedule(controller);
			}
			
			try {
				// The period is one second plus the time the jobs took; an interrupt is only
				// logged, and the loop goes on until keepOnLoop is false.
				Thread.sleep(1000);
			} catch (InterruptedException ex) {
				Logger.getLogger(JobScheduler.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
	
	}
	
	private boolean isExistTable(){
		boolean rvalue = false;
		try (ResultSet rs = controller.getConnection().getMetaData().getTables(null, null, "SCHEDULED_JOB", new String[]{
				"TABLE"	})) {
			rvalue = rs.next();
		} catch (SQLException ex) {
			Logger.getLogger(JobScheduler.class.getName()).log(Level.SEVERE, null, ex);
		}
		
		return rvalue;
	}
	
	/**
	 * データベースから実行対象のジョブを読み込む。
	 */
	private void pickupQue(){
		if(isExistTable() == false)
			return;
		

		que.clear();
		
		//現在時刻よりも前のジョブを検索する。
		//つまりQueが現在時刻以前であるもの。また、disableがfalseであるもの。
		String cmd = "select * from SCHEDULED_JOB where NEXT_QUE <=CURRENT_TIMESTAMP and DISABLE = 0";
		ResultSet rs = controller.select(cmd);
		try {
			while(rs.next()){
				//ジョブに入れる
				Job job = Job.create(rs.getString("JOBCLASS"),controller);
				if(job == null)
					continue;
				job.capsule(rs);
				que.add(job);
			}
			rs.close();
		} catch (SQLException ex) {
			Logger.getLogger(JobScheduler.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
}
