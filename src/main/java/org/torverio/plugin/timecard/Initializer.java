/*
 * Sets up the time card plugin. It creates its tables and re-registers three scheduled jobs, then
 * merges seed data from tab-separated UTF-8 files under WEB-INF/var, and finally registers its
 * menu entries. Each seed loader reads its entire file, skips blank lines, splits each line on
 * tabs using the index constants, and runs one or more MERGE statements per line. mergeInitialData
 * loads organizations first, then business hours, then employees; each employee line also creates
 * or updates a user account, its authority link and its organization link.
 */
package org.torverio.plugin.timecard;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.wicket.Application;
import org.torverio.TorverioApplication;
import org.torverio.TorverioPage;
import org.torverio.InitializerBase;
import org.torverio.PasswordCripter;
import org.torverio.admin.organization.data.OrganizationUserLink;
import org.torverio.index.Index;
import org.torverio.plugin.scheduler.data.ScheduledJob;
import org.torverio.plugin.timecard.autojob.LateTimeCalculator;
import org.torverio.plugin.timecard.autojob.WorkReportEditor;
import org.torverio.plugin.timecard.autojob.WorkTimeCalculator;
import org.torverio.plugin.timecard.data.TimeRecord;

public class Initializer extends InitializerBase{
    
    public static final int COLUMN_USER_NAME = 0;
    public static final int COLUMN_USER_KANA = 1;
    public static final int COLUMN_SCARD_ID = 2;
    
    /**
     * Field positions in a tab-split line of organization.txt. COLUMN_ORG_ID is also used for the
     * first field of orgbizhours.txt.
     */
    public static final int COLUMN_ORG_ID = 0;
    public static final int COLUMN_ORG_PARENT_ID = 1;
    public static final int COLUMN_ORG_NAME = 2;
    public static final int COLUMN_ORG_KANA = 3;
    public static final int COLUMN_ORG_ZIP = 4;
    public static final int COLUMN_ORG_ADDRESS = 5;
    public static final int COLUMN_ORG_PHONE = 6;
    public static final int COLUMN_ORG_FAX = 7;
    public static final int COLUMN_ORG_MAIL = 8;
    public static final int COLUMN_ORG_WEB = 9;
    
    /**
     * Field positions in a tab-split line of employee.txt; the name field also serves as the login
     * account.
     */
    public static final int COLUMN_EMP_ORG_ID = 0;
    public static final int COLUMN_EMP_NAME = 1;
    public static final int COLUMN_EMP_KANA = 2;
    public static final int COLUMN_EMP_SCID = 3;
    public static final int COLUMN_EMP_MAIL = 4;
    public static final int COLUMN_EMP_PASS = 5;
    
    /**
     * Field positions in orgbizhours.txt; position 0 is the organization id, read through
     * COLUMN_ORG_ID.
     */
    public static final int COLUMN_DAY_OF_WEEK = 1;
    public static final int COLUMN_ENTRY_NUM = 2;
    public static final int COLUMN_START_TIME = 3;
    public static final int COLUMN_END_TIME = 4;
    
    
    @Override
    public String getVersion() {
        return "0.0.0";
    }

    @Override
    public void initDb() {
        // Each of these statements uses "if not exists", so running initDb again leaves existing
        // tables and their data in place.
        getJdbc().execute(getCreateOrganizationTable());
        getJdbc().execute(getCreateSqlOrganiztionUserLink());
        getJdbc().execute(getCreateSqlOrgBizHours());
        getJdbc().execute(getCreateSqlEmployee());
        
        TimeRecord timerecord = new TimeRecord();
        // The time record table goes through alterOrCreateTable, with this initializer passed as
        // the argument.
        timerecord.alterOrCreateTable(this);
        
        getJdbc().execute(getCreateSqlWorkTimeReport());
        
        new ScheduledJob().alterOrCreateTable(this);
        // Deletes every scheduled job row, so right after this line only the three jobs saved
        // below are present.
        getJdbc().execute("truncate table SCHEDULED_JOB");
        
        // 勤務表修正
        WorkReportEditor wre = new WorkReportEditor(getJdbc());
        // The jobs get ids 1, 2 and 3; each job's fields are set before saveNextSchedule is
        // called.
        wre.ScheduledJobId = 1;
        wre.Cycle = 1;
        wre.Second = 10;
        wre.saveNextSchedule(getJdbc());
        
        
        // 勤務時間計算
        WorkTimeCalculator wtc = new WorkTimeCalculator(getJdbc());
        wtc.ScheduledJobId = 2;
        wtc.Cycle = 1;
        wtc.Second = 30;
        wtc.saveNextSchedule(getJdbc());
        
        // 遅刻早退計算
        LateTimeCalculator ltc = new LateTimeCalculator(getJdbc());
        ltc.ScheduledJobId = 3;
        ltc.Cycle = 1;
        ltc.Second = 30;
        ltc.saveNextSchedule(getJdbc());
        
    }
    
    /**
     * 部門情報のパッチデータ
     */
    public void insertOrganizaitonData(){
        // The file path is resolved through the web application's real path; if no such file
        // exists, the method does nothing.
        String srcPath = ((TorverioApplication) Application.get()).getRealPath("/WEB-INF/var/organization/organization.txt");
        File efile = new File(srcPath);
        if(efile.exists() == true){
            try {
                // The whole file is read into memory and the reader is closed before any SQL runs.
                BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(efile), "UTF-8"));
                ArrayList<String> lines = new ArrayList<>();
                String line = "";
                while ((line = br.readLine()) != null) {
                    lines.add(line);
                }
                br.close();        
                for(String l : lines){
                    // Lines made only of whitespace are skipped.
                    if(l.trim().length() > 0){
                         String[] cols = l.split("\t");
                         // An empty kana field falls back to the name, so a line with a name and
                         // an empty kana field stores the name in both columns.
                         if(cols[COLUMN_ORG_KANA].length() < 1) cols[COLUMN_ORG_KANA] = cols[COLUMN_ORG_NAME];
                         
                        // The two id fields go in unquoted as numbers and every other field is
                        // quoted text. A MERGE with no KEY clause matches on the primary key, so
                        // loading again updates rows instead of adding copies.
                        String cmd = "merge into ORGANIZATION ( ORGANIZATION_ID,  PARENT_ID, ORGANIZATION_NAME, ORGANIZATION_KANA, ZIPCODE, ADDRESS, PHONE, FAX, MAIL, WEBSITE) values (%s,%s,'%s','%s','%s', '%s', '%s', '%s', '%s', '%s')";
                        String web ="";
                        // String.split drops trailing empty fields, so a line with an empty
                        // website field splits into 9 parts, and this check then leaves web empty.
                        if(cols.length > COLUMN_ORG_WEB) web = cols[COLUMN_ORG_WEB];
                        cmd = String.format(cmd, cols[COLUMN_ORG_ID], cols[COLUMN_ORG_PARENT_ID], cols[COLUMN_ORG_NAME],cols[COLUMN_ORG_KANA],
                                cols[COLUMN_ORG_ZIP], cols[COLUMN_ORG_ADDRESS],
                                cols[COLUMN_ORG_PHONE], cols[COLUMN_ORG_FAX], cols[COLUMN_ORG_MAIL], web
                        );
                        getJdbc().execute(cmd);
                    }
                }
            } catch (FileNotFoundException ex) {
                // Any exception stops the loop, so lines after the failure are not loaded.
                Logger.getLogger(Initializer.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(Initializer.class.getName()).log(Level.SEVERE, null, ex);
            }   
        }
    }

    
    public void insertEmployeeData(){
        String srcPath = ((TorverioApplication) Application.get()).getRealPath("/WEB-INF/var/employee/employee.txt");
        File efile = new File(srcPath);
        if(efile.exists() == true){
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(efile), "UTF-8"));
                ArrayList<String> lines = new ArrayList<>();
                String line = "";
                while ((line = br.readLine()) != null) {
                    lines.add(line);
                }
                br.close();        

                // 従業者許可IDの取得
                String cmd = "select AUTH_ID from USER_AUTH where AUTH_TYPE = 'USER'";
                ResultSet rs = getJdbc().select(cmd);
                rs.next();
                int authId = rs.getInt("AUTH_ID");
                rs.close();
                
                
                for(String l : lines){
                    if(l.trim().length() > 0){
                         String[] cols = l.split("\t");
                         if(cols[COLUMN_EMP_KANA].length() < 1) cols[COLUMN_EMP_KANA] = cols[COLUMN_EMP_NAME];
                         String account = cols[COLUMN_EMP_NAME];
                         String email= cols[COLUMN_EMP_MAIL];
                         String pass = cols[COLUMN_EMP_PASS];
                         // The merge is keyed on USER_ACCOUNT, which is filled from the employee
                         // name field, so the same name updates the same user.
                         cmd = "merge into USER (USER_ACCOUNT, USER_EMAIL, USER_PASSKEY, USER_APIKEY) key(USER_ACCOUNT) values('%s', '%s', '%s', '%s')";
                         // The stored passkey is derived from the account and the plain password.
                         // The API key is then derived from the account and that derived value, so
                         // changing the password changes both.
                         String pwd = PasswordCripter.get(account,pass);
                         String apikey = PasswordCripter.get(account, pwd);
                         cmd = String.format(cmd, account, email,pwd,apikey);
                         getJdbc().execute(cmd);
    
                        // uidを得る
                        cmd ="select USER_ID from USER where USER_ACCOUNT = '%s' ";
                        cmd = String.format(cmd, account);
                        rs = getJdbc().select(cmd);
                        rs.next();
                        int uid = rs.getInt("USER_ID");
                        rs.close();

                        // 権限の登録
                        cmd = "merge into USER_AUTH_LINK(USER_ID, AUTH_ID) values (%d,%d)";
                        cmd = String.format(cmd, uid, authId);
                        getJdbc().execute(cmd);
                                                
                        // 従業者
                        cmd = "merge into EMPLOYEE ( EMPLOYEE_NAME, EMPLOYEE_KANA, SCARD_ID, ORGANIZATION_ID, USER_ID) key(USER_ID) values ('%s','%s','%s', %s, %d)";
                        cmd = String.format(cmd, cols[COLUMN_EMP_NAME], cols[COLUMN_EMP_KANA], cols[COLUMN_EMP_SCID], cols[COLUMN_EMP_ORG_ID], uid);
                        getJdbc().execute(cmd);
                        // 部門従業者
                         cmd = "merge into ORGANIZATION_USER_LINK (ORGANIZATION_ID, USER_ID) values (%s, %s)";
                        cmd = String.format(cmd, cols[COLUMN_EMP_ORG_ID], uid);
                        getJdbc().execute(cmd);
                    }
                }
            } catch (FileNotFoundException ex) {
                Logger.getLogger(Initializer.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException | SQLException ex) {
                Logger.getLogger(Initializer.class.getName()).log(Level.SEVERE, null, ex);
            }   
            
        }
        
    }
    
    public void insertOrgBizHours(){
        String srcPath = ((TorverioApplication) Application.get()).getRealPath("/WEB-INF/var/organization/orgbizhours.txt");
        File efile = new File(srcPath);
        if(efile.exists() == true){
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(efile), "UTF-8"));
                ArrayList<String> lines = new ArrayList<>();
                String line = "";
                while ((line = br.readLine()) != null) {
                    lines.add(line);
                }
                br.close();        
                for(String l : lines){
                    if(l.trim().length() > 0){
                         String[] cols = l.split("\t");
                         // Every field is quoted, including the numeric ones.
                         String cmd = "merge into ORGANIZATION_BIZ_HOURS ( ORGANIZATION_ID, DAY_OF_WEEK, ENTRY_NUM , START_TIME, END_TIME ) values ('%s','%s','%s','%s','%s')";
                         cmd = String.format(cmd, cols[COLUMN_ORG_ID], cols[COLUMN_DAY_OF_WEEK], cols[COLUMN_ENTRY_NUM], cols[COLUMN_START_TIME], cols[COLUMN_END_TIME]);
                         getJdbc().execute(cmd);
                    }
                }
            } catch (FileNotFoundException ex) {
                Logger.getLogger(Initializer.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(Initializer.class.getName()).log(Level.SEVERE, null, ex);
            }   
            
        }
        
    }
    
    /**
     * ENTRY_NUM is part of the primary key, so an organization can hold several time ranges on the
     * same day of the week.
     */
    public final String getCreateSqlOrgBizHours(){
        return " create table if not exists ORGANIZATION_BIZ_HOURS (  " + 
                "ORGANIZATION_ID int not null,   "+
                "DAY_OF_WEEK int not null,   "+
                "ENTRY_NUM int not null default 1,   "+
                "STAMP datetime not null default CURRENT_TIMESTAMP,   "+
                "MDATE datetime not null default CURRENT_TIMESTAMP, "+
                "\u3000DISABLE smallint not null default 0,   "+
                "START_TIME time not null,   " +
                "END_TIME time not null,   " +
                "primary key (ORGANIZATION_ID, DAY_OF_WEEK, ENTRY_NUM) )";
    }
    
    /**
     * One row per employee per date. Time columns default to a fixed placeholder timestamp, and
     * the duration columns are decimals that default to zero.
     */
    public final String getCreateSqlWorkTimeReport(){
        String cmd = "create table if not exists WORKTIME_REPORT ( ";
        cmd += "EMPLOYEE_ID int not null, ";
        cmd += "REC_DATE DATE not null, ";
        cmd += "STAMP DATETIME not null default CURRENT_TIMESTAMP, ";
        cmd += "MDATE DATETIME not null default CURRENT_TIMESTAMP, ";
        cmd += "DISABLE smallint not null default 0,  ";
        cmd += "START_TIME DATETIME not null default '1900-01-01 0:0:0', ";
        cmd += "GOOUT_TIME DATETIME not null default '1900-01-01 0:0:0', ";
        cmd += "RETURN_TIME DATETIME not null default '1900-01-01 0:0:0', ";
        cmd += "END_TIME DATETIME not null default '1900-01-01 0:0:0', ";
        cmd += "WORK_TIME decimal(18,9) not null default 0.0, ";
        cmd += "BREAKE_TIME decimal(18,9) not null default 0.0, ";
        cmd += "OVER_TIME decimal(18,9) not null default 0.0, ";
        cmd += "LATENIGHT_TIME decimal(18,9) not null default 0.0,  ";
        cmd += "DETAIL_INFO varchar(1024), ";
        cmd += "OVERTIME_COMMIT smallint not null default 0, ";
        cmd += "PAID_HOLIDAY decimal(18,9) not null default 0, ";
        cmd += "SPECIAL_HOLIDAY smallint not null default 0, ";
        cmd += "HOLIDAY_WORK smallint not null default 0, ";
        cmd += "STATUS smallint not null default 0, ";
        cmd += "primary key (EMPLOYEE_ID, REC_DATE))";
        
        return cmd;
    }

    public final String getCreateSqlTimeRecording(){
        return "";
    }
    
    public final String getCreateSqlOrganiztionUserLink(){
        // The DDL comes from the OrganizationUserLink data class instead of a literal string.
        return new OrganizationUserLink().getCreateSentence();
    }
        
    public final String getCreateSqlOrganizationEmployeeLink(){
        // The composite primary key allows each organization and employee pair only once.
        return "create table IF NOT EXISTS ORG_EMPLOYEE_LINK ("
                + " ORGANIZATION_ID int not null,"
                + " EMPLOYEE_ID int not null, "
                + " STAMP datetime not null default CURRENT_TIMESTAMP, "
                + " MDATE datetime not null default CURRENT_TIMESTAMP,"
                + " DISABLE smallint not null default 0,"
                + " primary key (ORGANIZATION_ID, EMPLOYEE_ID)"
                + " )";
    }
    
    public final String getCreateSqlEmployee(){
        // ORGANIZATION_ID and USER_ID default to -1 when not given; insertEmployeeData always
        // supplies both.
        return "create table if not exists EMPLOYEE("
                + " EMPLOYEE_ID int primary key AUTO_INCREMENT, "
                + " STAMP datetime not null default CURRENT_TIMESTAMP, "
                + " MDATE datetime not null default CURRENT_TIMESTAMP,"
                + " DISABLE smallint not null default 0,"
                + " ORGANIZATION_ID int not null default -1,"
                + " USER_ID int not null default -1, "
                + " EMPLOYEE_NAME varchar(128) not null,"
                + " EMPLOYEE_KANA varchar(128) not null,"
                + " SCARD_ID varchar(32), "
                + " NORMALIZE_TIME smallint not null default 30, "            // 正規化時間
                + " ZIPCODE varchar(16) ,"
                + " ADDRESS varchar(128) ,"
                + " PHONE varchar(16), "
                + " EMAIL varchar(128),"
                + " MEMO varchar(512) )";
    }
    
    public final String getCreateOrganizationTable(){
        // PARENT_ID defaults to -1 when no parent is given. The contact columns ZIPCODE, ADDRESS
        // and PHONE are not null, so the seed file must supply them.
        return "create table if not exists ORGANIZATION ( "
                + " ORGANIZATION_ID int primary key auto_increment, "
                + "  STAMP datetime not null default current_timestamp, "
                + "  MDATE datetime not null default current_timestamp, "
                + "  DISABLE smallint not null default 0,"
                + "  PARENT_ID int not null default -1, "
                +"  ORGANIZATION_NAME varchar(128) not null, "
                + "  ORGANIZATION_KANA varchar(128) not null, "
                + "  ZIPCODE varchar(16) not null, "
                + "  ADDRESS varchar(128) not null,"
                + "  PHONE varchar(16) not null, "
                + "  FAX varchar(16), "
                + "  USER_NAME varchar(128), "
                + "  MAIL varchar(128), "
                + "  WEBSITE varchar(256)"
                + " )";
    }

    
    @Override
    public void mergeInitialData() {
        // Organizations load first because the business hours and employee lines refer to
        // organization ids.
        insertOrganizaitonData();
        insertOrgBizHours();
        insertEmployeeData();
        
    }

    @Override
    public void registMenus() {
        // One top-menu entry leads to TimeCardManager showing TimeCardMain. The remaining entries
        // are sub-menu items on TimeCardManager, each naming the class it opens.
        registMenu("toTimeCard", "タイムカード", 100, "topMenu", TorverioPage.class,4, 1, TimeCardManager.class, TimeCardMain.class, true);
        registMenu("000_toTop","トップに戻る",100,"subMenu", TimeCardManager.class, 2, 1, Index.class, null);
        registMenu("001_toTimeCardMain", "タイムカード", 100, "subMenu", TimeCardManager.class, 4, 1,TimeCardManager.class,TimeCardMain.class);
        registMenu("004_toEmployeeRecordView", "出勤記録の表示", 100, "subMenu", TimeCardManager.class, 4, 1,TimeCardManager.class,TimeCardEmployeeRecordView.class);
        registMenu("005_toWorkTimeSummary","勤務記録サマリー",100,"subMenu",TimeCardManager.class, 4,1,TimeCardManager.class, WorkTimeSummary.class);
        registMenu("006_toEventRecordView","イベント参加記録",100,"subMenu",TimeCardManager.class, 3,1,TimeCardManager.class, EventRecordView.class);
    }

    @Override
    public void removeDb() {
        // do nothing
    }

    @Override
    public void removeMenus() {
        // do nothing
    }
    
}
