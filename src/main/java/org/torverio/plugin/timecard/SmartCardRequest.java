/*
 * Handles smart-card requests for a time-card plugin. onRecieved reads the method parameter and
 * hands off to one handler per method code. Each handler queries or updates the EMPLOYEE,
 * TIME_RECORD and ORGANIZATION tables through getJdbc() and answers by passing a hand-built JSON
 * string to putJson. The writing handlers first turn a smart card ID into EMPLOYEE_ID through
 * getEmpoyeeInfo. SQL text is assembled with String.format: sqlText doubles single quotes in
 * quoted values, and sqlNumber reparses numeric values as long. A clock-out that is the first
 * record of its date is filed under the previous day's CHECK_DATE, so getRecord filters on
 * CHECK_DATE rather than on the raw timestamp.
 */
package org.torverio.plugin.timecard;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.torverio.admin.organization.data.Organization;
import org.torverio.admin.organization.data.OrganizationUserLink;
import org.torverio.admin.users.data.User;
import org.torverio.admin.users.data.UserAuth;
import org.torverio.admin.users.data.UserAuthLink;
import org.torverio.datawrapper.TorverioDatabaseException;
import org.torverio.json.Request;
import org.torverio.json.RequestParameters;

/**
 * 
 * 
 * NFISと出勤簿プラグインのアクセス用スマートカードリクエスト
 * 
 * 
 */
public class SmartCardRequest extends Request
{

	// 実装するメソッドコード
	final public static String REQUEST_METHOD = "method";
	/**
	 * Values of the method parameter. They must stay compile-time constants because onRecieved
	 * uses them as case labels.
	 */
	final public static String REQUEST_METHOD_ISEXIST = "isexist";
	final public static String REQUEST_METHOD_RECORD = "record";
	final public static String REQUEST_METHOD_GET_RECORD = "getrecord";
	final public static String REQUEST_METHOD_GET_ORGINFO = "getorginfo";
	final public static String REQUEST_METHOD_GET_ORGLIST = "getorglist";
	final public static String REQUEST_METHOD_TOUCH = "touch";
	final public static String REQUEST_METHOD_APPEND = "append";
	final public static String REQUEST_METHOD_REMOVE = "remove";
	final public static String REQUEST_METHOD_OVERWRITE = "overwrite";
	
	// 各種パラメーターのコード
	final public static String REQUEST_PARAM_APIKEY = "apikey";
	/**
	 * Names of request parameters read through RequestParameters.get. The author ID is also a
	 * smart card ID, matched against EMPLOYEE.SCARD_ID.
	 */
	final public static String REQUEST_PARAM_CARD_ID = "cardid";
	final public static String REQUEST_PARAM_ORG_ID = "orgid";
	final public static String REQUEST_PARAM_AUTHOR_ID = "authorid";
	final public static String REQUEST_PARAM_PERIOD = "period";
	final public static String REQUEST_PARAM_FROM = "from";
	final public static String REQUEST_PARAM_DATETIME = "datetime";
	final public static String REQUEST_PARAM_TIMERECORD_ID = "timerecordid";
	final public static String REQUEST_PARAM_NEWTIME = "newtime";
	final public static String REQUEST_PARAM_CHECKTYPE = "checktype";
	final public static String REQUEST_PARAM_MESSAGEKEY = "msgkey";
	
	
	
	
	
	// 記録取得期間定数
	final public static String REQUEST_DEFINE_DAY = "day";
	/**
	 * Period values matched by the switch in getRecord; any other value gives an empty date range.
	 */
	final public static String REQUEST_DEFINE_WEEK = "week";
	final public static String REQUEST_DEFINE_MONTH = "month";
	
	// 退勤を表すチェック種別
	final public static String REQUEST_DEFINE_TAIKIN="3";
	
	
	
	/**
	 * Only passes the page parameters to Request; each call is then handled in onRecieved.
	 */
	public SmartCardRequest(PageParameters parameters)
	{
		super(parameters);
		
	}
	
	
	/**
	 * リクエストをメソッドごとに振り分ける。
	 * 
	 *  REQUEST_METHOD で来るコードで処理方法を選択する 
	 *  
	 */
	@Override
	public void onRecieved(RequestParameters requestParams)
	{
		
		// These three are read before dispatch for every method. Method must be non-null, because
		// switching on a null String throws NullPointerException.
		String method = requestParams.get(REQUEST_METHOD).getValue();
		String apiKey = requestParams.get(REQUEST_PARAM_APIKEY).getValue();
		String cardid = requestParams.get(REQUEST_PARAM_CARD_ID).getValue();
		String orgid="";
		String authId="";
		String timerecordId="";
		String newTime = "";
		
		// An unrecognised method falls to default, and no JSON is written.
		switch(method){
		
			case REQUEST_METHOD_TOUCH:
				this.touch();
				break;
			
			case REQUEST_METHOD_ISEXIST:
				// Card ID checks return early after writing an error, so handlers that are reached
				// with cardid checked never see a null card.
				if( cardid == null ){
					putJson(getErrorMessage ( "Invalid CARD_ID" ) );
					return;
				}
				this.returnIsExist(cardid);
				break;

			case REQUEST_METHOD_RECORD:
				if( cardid == null ){
					putJson(getErrorMessage ( "Invalid CARD_ID" ) );
					return;
				}
				String orgId = requestParams.get(REQUEST_PARAM_ORG_ID).getValue();
				if( orgId == null ){
					putJson(getErrorMessage ( "Invalid orgid" ) );
					return;
				}
				String recordtime = requestParams.get(REQUEST_PARAM_DATETIME).getValue();
				String checkType = requestParams.get(REQUEST_PARAM_CHECKTYPE).getValue();
				String messageKey = "";
				// The message key is optional. It is fetched only when present, so an absent key
				// is stored as an empty quoted string in MESSAGE_KEY.
				if ( requestParams.indexOf(REQUEST_PARAM_MESSAGEKEY) >-1 ){
					messageKey = requestParams.get(REQUEST_PARAM_MESSAGEKEY).getValue();
				}
				
				
				recordTime(cardid, orgId, recordtime, checkType,messageKey );
				
				break;
				
			case REQUEST_METHOD_GET_RECORD:
				
				if( cardid == null ){
					putJson(getErrorMessage ( "Invalid CARD_ID" ) );
					return;
				}
				// Period and from are passed on unchecked; getRecord needs from in yyyy-MM-dd
				// HH:mm:ss form.
				String period = requestParams.get(REQUEST_PARAM_PERIOD).getValue();
				String from = requestParams.get(REQUEST_PARAM_FROM).getValue();
				getRecord(cardid,period,from);
				break;			
				
			case REQUEST_METHOD_GET_ORGINFO:
				orgid = requestParams.get(REQUEST_PARAM_ORG_ID).getValue();
				this.getOrgInfo(orgid);
				break;
				
			case REQUEST_METHOD_GET_ORGLIST:
				getOrgList(apiKey);
				break;
			// For append, cardid names the employee who gets the new record and authorid names the
			// modifier; both are resolved by card ID.
			case REQUEST_METHOD_APPEND:
				orgid = requestParams.get(REQUEST_PARAM_ORG_ID).getValue();
				authId = requestParams.get(REQUEST_PARAM_AUTHOR_ID).getValue();
				newTime = requestParams.get(REQUEST_PARAM_NEWTIME).getValue();
				modifyAppend(cardid, authId, orgid, newTime );
				break;
				
			case REQUEST_METHOD_REMOVE:
				// Remove needs no card or organization, only the record ID and the modifier's card
				// ID.
				authId =  requestParams.get(REQUEST_PARAM_AUTHOR_ID).getValue();
				timerecordId = requestParams.get(REQUEST_PARAM_TIMERECORD_ID).getValue();
				modifyRemove(timerecordId, authId);
				break;
				
			case REQUEST_METHOD_OVERWRITE:
				authId =  requestParams.get(REQUEST_PARAM_AUTHOR_ID).getValue();
				timerecordId = requestParams.get(REQUEST_PARAM_TIMERECORD_ID).getValue();
				orgid = requestParams.get(REQUEST_PARAM_ORG_ID).getValue();
				newTime = requestParams.get(REQUEST_PARAM_NEWTIME).getValue();
				modifyOverwrite(timerecordId, authId, orgid, newTime);
				break;
				
			default:
				break;
		}
		
	}
	
	
	
	
	/**
	 * 記録を変更する。指定されたIDの、指定された内容に上書きする。
	 * 
	 * @param timeRecordId
	 * @param authId　修正者のid
	 * @param orgId
	 * @param newTime
	 */
	public void modifyOverwrite( String timeRecordId, String authId, String orgId, String newTime  ){
		
		
		
		try {
			int	iAuthId = -1;
			

			// The modifier is found by smart card ID. If no employee holds that card, iAuthId
			// stays -1 and FAILED is returned without touching TIME_RECORD.
			ResultSet rs = getEmpoyeeInfo ( authId);
			if ( rs.next()){
				iAuthId = rs.getInt ( "EMPLOYEE_ID" );
			}
			rs.close();
			
			if ( iAuthId != -1 ){
			
				// Only RECORD_DATETIME and ORGANIZATION_ID change. CHECK_DATE is kept, so the
				// record still appears in getRecord under its original check date.
				String cmd  = 
				"update TIME_RECORD set MODIFIED = 1, MODIFIER_ID = %s, " + 
				" ORGANIZATION_ID = %s, RECORD_DATETIME = '%s', MDATE = CURRENT_TIMESTAMP " +
				", STATUS = 1 " +
				" where TIME_RECORD_ID = %s ";
				
				
				// Organization and record IDs go in unquoted through sqlNumber, with null becoming
				// SQL null. The new time goes inside quotes after quote doubling.
				cmd  = String.format( cmd, iAuthId, sqlNumber( orgId ), sqlText( newTime ), sqlNumber( timeRecordId )  );
				
				getJdbc().execute(cmd);
				
				String jvalue = "{\"STATUS\":\"SUCCESS\"}";
				
				this.putJson(jvalue);
			}
			else{
				
				String jvalue = "{\"STATUS\":\"FAILED\"}";
				
				this.putJson(jvalue);
			}
			
		} catch (SQLException ex) {
			// On SQLException the error is only logged and no JSON reply is written.
			Logger.getLogger(SmartCardRequest.class.getName()).log(Level.SEVERE, null, ex);
		}
		
		
		
	}
	
	
	
	
	/**
	 * 記録を削除する。実際には削除せず、DISABLEをtrueにする
	 * 
	 * @param timeRecordId
	 * @param authorId　修正者のid
	 */
	public void modifyRemove(String timeRecordId, String authorId  ){
		
		
		
		try {
			int	iAuthorId = -1;
			
			
			// 修正者の特定
			ResultSet rs = getEmpoyeeInfo ( authorId );
			if ( rs.next()){
				iAuthorId = rs.getInt ( "EMPLOYEE_ID" );
			}
			rs.close();
			
			if ( iAuthorId != -1 ){
			
				// 記録の抹消・更新
				String cmd  = 
				"update TIME_RECORD set DISABLE = 1, MODIFIED = 1,  MODIFIER_ID = %d , " +
				"MDATE=CURRENT_TIMESTAMP " +
				", STATUS = 1 " +
				"where TIME_RECORD_ID = %s ";
				
				
				cmd  = String.format( cmd, iAuthorId, sqlNumber( timeRecordId )  );
				
				getJdbc().execute(cmd);
				
				String jvalue = "{\"STATUS\":\"SUCCESS\"}";
				
				this.putJson(jvalue);
			}
			else{
				
				String jvalue = "{\"STATUS\":\"FAILED\"}";
				
				this.putJson(jvalue);
			}
			
		} catch (SQLException ex) {
			Logger.getLogger(SmartCardRequest.class.getName()).log(Level.SEVERE, null, ex);
		}
		
		
		
	}
	
	
	
	
	
	/**
	 * 修正記録を追記する。
	 * 
	 * @param cardId
	 * @param szAuthorId
	 * @param orgId
	 * @param newDateTime
	 */
	public void modifyAppend(String cardId, String szAuthorId, String orgId, String newDateTime  ){
		
		try {
			int employeeId =-1, authorId = -1;
			
			// targetの特定
			ResultSet rs = getEmpoyeeInfo ( cardId );
			if ( rs.next()){
				employeeId = rs.getInt ( "EMPLOYEE_ID" );
			}
			rs.close();
			
			// authorの特定
			rs = getEmpoyeeInfo ( szAuthorId );
			if ( rs.next()){
				authorId = rs.getInt ( "EMPLOYEE_ID" );
			}
			
			
			if ( employeeId != -1 && authorId != -1 ){
			
				String cmd = 
				"Insert into TIME_RECORD (EMPLOYEE_ID, CHECK_DATE, ORGANIZATION_ID, " +
				"RECORD_DATETIME, MODIFIED, MODIFIER_ID, STATUS) values(%d, '%s', %s, '%s', 1, %d, 1)";
			
				// CHECK_DATE comes from the first ten characters of newDateTime, the yyyy-MM-dd
				// part of a yyyy-MM-dd HH:mm:ss value. A shorter string throws
				// StringIndexOutOfBoundsException. Unlike recordTime, no previous-day shift is
				// applied and CHECK_TYPE is not set.
				cmd = String.format (cmd, employeeId, sqlText( newDateTime.substring(0,10) ), sqlNumber( orgId ), sqlText( newDateTime ), authorId );
				
				getJdbc().execute(cmd);
				
				String putValue =  "{\"STATUS\":\"SUCCESS\"}";
				
				this.putJson( putValue );
				
			}
			else{
				
				String errValue = "{\"STATUS\":\"FAILED\"}";
				
				this.putJson(errValue);
				
			}
			

			
		} catch (SQLException ex) {
			Logger.getLogger(SmartCardRequest.class.getName()).log(Level.SEVERE, null, ex);
		}
		
	}
	
	
	
	/**
	 * APIキーから組織リストを推定して返却する。
	 * 
	 * 組織情報は
	 * 
	 * ORGANIZATION_ID
	 * ORGANIZATION_NAME
	 * 
	 * @param apiKey
	 */
	public void getOrgList (String apiKey){
		
		// -1 marks that no user or organization was found for the API key.
		int orgId = -1;
		int usrId = -1;
		
		// APIキーから、APIをリリースしたユーザを洗い出す。
		User user = new User();
		OrganizationUserLink organizationUserLink = new OrganizationUserLink();
		user.setJdbcSupplier ( this );
		user.unselectAllColumn ();

		// Only the first matching row is used, so a user linked to several organizations is
		// treated as belonging to one of them.
		ResultSet rs = user.select (
				user.UserApikey.sameValueOf ( apiKey ),
				user.UserId.setSelectable( true),
				organizationUserLink.OrganizationId.setSelectable ( true )
		);

		// 組織IDを取得
		try {
			if ( rs.next ( ) ) {
				orgId = organizationUserLink.OrganizationId.of ( rs );
				usrId = user.UserId.of ( rs );
			}
		} catch (SQLException ex) {
			Logger.getLogger(SmartCardRequest.class.getName()).log(Level.SEVERE, null, ex);
		}
		
		if ( orgId == -1 ){
			
			this.putJson( getErrorMessage( getString( "APIキー所有者が組織に登録されていません。" ) )  );
			
			return;
		}
		
		// Default used when the user has no auth row. Any value other than ADMIN takes the
		// restricted branch below.
		String auth = "MANAGEMENT_USER" ;
		
		// ユーザの権限種別を確認する
		UserAuth userAuth = new UserAuth(); 
		UserAuthLink userAuthLink = new UserAuthLink();
		userAuth.setJdbcSupplier ( this );
		userAuth.unselectAllColumn ();
		
		rs = userAuth.select(
				userAuthLink.UserId.sameValueOf (String.valueOf( usrId )),
				userAuth.AuthType.setSelectable( true )
		);
		
		
		try {
			
			// 権限情報を取得する
			if (rs.next()){
				auth = rs.getString(  userAuth.AuthType.getName() );
			}
			
		} catch (SQLException ex) {
			Logger.getLogger(SmartCardRequest.class.getName()).log(Level.SEVERE, null, ex);
		}
		
		
		
		
		
		
		
		//　IDからグループデータを生成する。
		Organization organization = new Organization();
		organization.setJdbcSupplier( this );
		organization.unselectAllColumn();
		
		organization.OrganizationId.setSelectable(true);
		organization.OrganizationName.setSelectable( true );
		
		
		// 選択条件文の生成
		String cmd = "";
		try {
			// ADMIN sees every organization. Everyone else sees only organizations whose PARENT_ID
			// equals the caller's organization ID, that is its direct children.
			if ( auth.equals( "ADMIN"  ) ){	// 管理者の場合は全組織
				cmd = organization.getSelectSentence( );
			}
			else{	// 管理者でない場合は、所属組織を親に持つ組織のみ

				cmd = organization.getSelectSentence( organization.ParentId.sameValueOf(String.valueOf(orgId)));
				
			}
			
		} catch (TorverioDatabaseException ex) {
			Logger.getLogger(SmartCardRequest.class.getName()).log(Level.SEVERE, null, ex);
		}
		
		// カラムを引き出す。
		rs = getJdbc().select(cmd);
		
		
		
		// 値を埋め込む
		String jsonData = "{\"STATUS\":\"SUCCESS\",\"RESULT\":[%s]}";
		
		String lines = "";
		try {
			
			
			while( rs.next() ){
				
				// ORGANIZATION_ID is formatted with %d but sits inside quotes, so clients receive
				// it as a JSON string.
				String jsonline = "{\"ORGANIZATION_ID\":\"%d\",\"ORGANIZATION_NAME\":\"%s\"},";
				jsonline = String.format( jsonline, rs.getInt ( "ORGANIZATION_ID" ), escape(rs.getString ( "ORGANIZATION_NAME" )) );
				lines += jsonline;
				
			}
			
			// Every element ends with a comma, and the last one is cut off here. For two rows
			// "{a},{b}," becomes "{a},{b}"; with no rows lines stays empty and RESULT is [].
			if  ( lines.length() > 0 ){
				lines = lines.substring (0, lines.length() - 1 );
			}
			
			jsonData = String.format( jsonData, lines );
			
			this.putJson( jsonData );
			
		} catch (SQLException ex) {
			Logger.getLogger(SmartCardRequest.class.getName()).log(Level.SEVERE, null, ex);
		}
		
		
	}
	
	
	
	
	
	/**
	 * 応答を確認するためのメソッド
	 * 
	 */
	public void touch(){
		
		// Fixed reply with no database access, used to check that the endpoint answers.
		String rvalue = "{\"STATUS\":\"SUCCESS\",\"RESULT\":\"TOUCHED\"}";
		
		
		this.putJson( rvalue );
		
	}
	
	
	
	
	/**
	 * 組織情報を取得し、JSONをセットする。
	 * 
	 * 組織に関する情報を取得し、JSONをセットしてくれる。
	 * 
	 * 
	 * @param orgId
	 */
	public void getOrgInfo( String orgId  ){
		
		// JSON情報の作成
		
		String cmd= "" +
		"select  O.ORGANIZATION_ID,  O.ORGANIZATION_NAME, O.PARENT_ID,  P.ORGANIZATION_NAME PARENT_NAME, " + 
		" O.ORGANIZATION_KANA,  O.ZIPCODE,  O.ADDRESS,  O.PHONE,  O.FAX,  O.WEBSITE  FROM ORGANIZATION O " + 
		" left join ORGANIZATION P on O.PARENT_ID = P.ORGANIZATION_ID " + 
		" where O.ORGANIZATION_ID = %s " + 
		"" ;
		
		// The self left join still returns a top-level organization that has no parent; its
		// PARENT_NAME comes back null.
		cmd = String.format( cmd, sqlNumber( orgId ) );
		ResultSet rs = getJdbc().select(cmd);
		
		try {
			
			String jsonfmt = 
			"{\n" +
			"    \"STATUS\":\"SUCCESS\",\n" +

			"    \"ORGANIZATION_ID\":\"%s\",\n" +
			"    \"ORGANIZATION_NAME\":\"%s\",\n" +
			"    \"PARENT_ID\":\"%s\",\n" +
			"    \"PARENT_NAME\":\"%s\",\n" +
			"    \"ORGANIZATION_KANA\":\"%s\",\n" +
			"    \"ZIPCODE\":\"%s\",\n" +
			"    \"ADDRESS\":\"%s\",\n" +
			"    \"PHONE\":\"%s\",\n" +
			"    \"FAX\":\"%s\",\n" +
			"    \"WEBSITE\":\"%s\"\n" +
			"}";
			
			
			if( rs.next() ){
				jsonfmt = String.format( jsonfmt, rs.getString ( "ORGANIZATION_ID" ),
						escape(rs.getString ( "ORGANIZATION_NAME" )),
						rs.getString ( "PARENT_ID" ),
						escape(rs.getString ( "PARENT_NAME" )),
						escape(rs.getString ( "ORGANIZATION_KANA" )),
						escape(rs.getString ( "ZIPCODE" )),
						escape(rs.getString ( "ADDRESS" )),
						escape(rs.getString ( "PHONE" )),
						escape(rs.getString ( "FAX" )),
						escape(rs.getString ( "WEBSITE" )) );
			}
			rs.close();
			
			this.putJson(jsonfmt);
			
			
		} catch (SQLException ex) {
			Logger.getLogger(SmartCardRequest.class.getName()).log(Level.SEVERE, null, ex );
		}

	}
	
	
	
	
	
	/**
	 * 日時から記録を得る。
	 * 
	 * @param cardid
	 * @param period
	 * @param from
	 */
	public void getRecord( String cardid, String period, String from ){
		
		// Both values are parsed from the same string, and a value not in yyyy-MM-dd HH:mm:ss form
		// throws DateTimeParseException. Only ldtFrom is truncated to midnight below.
		LocalDateTime ldtFrom = LocalDateTime.parse(from, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss") );
		LocalDateTime ldtTo = LocalDateTime.parse(from, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")   );

		ldtFrom =ldtFrom.withHour( 0 );
		ldtFrom =ldtFrom.withMinute( 0 );
		ldtFrom =ldtFrom.withSecond( 0 );
		ldtFrom =ldtFrom.withNano( 0 );
		
		
		
		// fromとperiodから、from～toの情報を作成する。
		switch ( period  ){
			
			case REQUEST_DEFINE_DAY:
				// Day covers the half-open range from midnight of the given date to midnight of
				// the next day.
				ldtTo=ldtFrom.plusDays( 1 );
				break;
				
			case REQUEST_DEFINE_WEEK:	// 曜日の算定方式を利用すること。
				// DAY_OF_WEEK runs from 1 for Monday to 7 for Sunday, and % 7 turns Sunday into 0,
				// so weeks start on Sunday. A Wednesday (3) moves back three days to Sunday, and a
				// Sunday (0) stays put.
				ldtFrom = ldtFrom.minusDays(  ldtFrom.get(ChronoField.DAY_OF_WEEK) % 7  );
				ldtTo = ldtFrom.plusDays( 7 );
				break;
				
			case REQUEST_DEFINE_MONTH:	// 日付の算定方式を利用すること。
				// Month runs from the first of the given month to the first of the next month.
				ldtFrom = ldtFrom.withDayOfMonth ( 1 );
				ldtTo = ldtFrom.plusMonths (  1 );
				break;
				
			// Here ldtTo keeps the untruncated time but has the same date as ldtFrom. Both format
			// to the same yyyy-MM-dd, so the half-open CHECK_DATE filter matches nothing.
			default:
				break;
		}
		
		// 対象範囲の決定(ldtFromから、ldtTo　までの範囲に絞り込む）
		
		String szFrom = ldtFrom.format( DateTimeFormatter.ofPattern("yyyy-MM-dd") );
		String szTo = ldtTo.format( DateTimeFormatter.ofPattern("yyyy-MM-dd") );
		
		
		// カードIDに紐づく社員の、期間内の有効な記録を取得する。
		
		String cmd = 
		"select  TIME_RECORD_ID, RECORD_DATETIME, EMPLOYEE_NAME, TR.ORGANIZATION_ID, ORGANIZATION_NAME, MODIFIED from TIME_RECORD TR\n" +
		" inner join EMPLOYEE E on\n" +
		" E.EMPLOYEE_ID = TR.EMPLOYEE_ID\n" +
		" inner join ORGANIZATION O on\n" +
		" TR.ORGANIZATION_ID = O.ORGANIZATION_ID \n" +
		" where CHECK_DATE >= '%s' and CHECK_DATE < '%s'\n" +
		" and SCARD_ID = '%s' and TR.DISABLE = 0 \n" +
		"  order by RECORD_DATETIME ";
		
		// The filter is on CHECK_DATE, not RECORD_DATETIME, so a clock-out filed under the
		// previous day shows up in that day's range. Disabled records are excluded.
		cmd = String.format( cmd, szFrom, szTo, sqlText( cardid ) );
		
		
		ResultSet rs = getJdbc().select(cmd);
		
		
		
		// Only a null ResultSet is reported as an error; an empty one still gives SUCCESS with
		// RECORD_COUNT 0.
		if ( rs != null ){
			
			String jsonFormat = 
				"{\n" + 
				"  \"STATUS\":\"SUCCESS\",\n" + 
				"  \"RESULT\":{\n" + 
				"    \"CARD_ID\":\"%s\",\n" + 
				"    \"EMPLOY_NAME\":\"%s\",\n" +
				"    \"RECORD_COUNT\":\"%d\",\n" + 
				"    \"RECORD\":[\n" + 
				"    %s\n" + 
				"    ]\n" + 
				"  }\n" + 
				"}";
			
			String records = "";
			
			
			String employeeName = "";
			
			int recncount = 0;
			try {
				while ( rs.next() ){
					// Holds the name from the last row read. It stays empty when no records fall
					// in the range.
					employeeName = rs.getString ( "EMPLOYEE_NAME" );
					
					String lineFormat = 
					"{" + 
					"    \"RECORD_ID\":\"%d\",\n" +
					"    \"RECORD_TIME\":\"%s\",\n" +
					"    \"ORG_ID\":\"%d\",\n" +
					"    \"ORG_NAME\":\"%s\",\n" +
					"    \"MODIFY_CODE\":\"%d\"\n" + 
					"},\n";
					
					lineFormat = String.format( lineFormat, 
					rs.getInt("TIME_RECORD_ID"),
					rs.getString("RECORD_DATETIME"),
					rs.getInt("ORGANIZATION_ID"),
					escape(rs.getString("ORGANIZATION_NAME")),
					rs.getInt("MODIFIED")
					);
					
					records += lineFormat;
					recncount++;
					
				}
				
				// Each element ends with ",\n". trim removes the final newline so that the last
				// character is the comma, and substring then drops it; with no rows records is
				// empty and is left as is.
				records = records.trim();
				if ( records.length() > 1 ){
					records = records.substring(0, records.length() - 1 );
				}
				
				
				// RECORD_COUNT is formatted with %d inside quotes, so it is sent as a JSON string.
				jsonFormat = String.format (  jsonFormat, escape( cardid ), escape( employeeName ),  recncount, records );
				
				
				this.putJson(jsonFormat);
				
				
			} catch (SQLException ex) {
				Logger.getLogger(SmartCardRequest.class.getName()).log(Level.SEVERE, null, ex );
			}
			
		}
		else{
			this.putJson( this.getErrorMessage( "Invalid Api result." ) );
		}
		
	}
	
	

	
	/**
	 * カードIDが登録されているかどうかを返す。
	 * 
	 * @param cardId
	 */
	public void returnIsExist( String cardId ) 
	{
		// A count is taken first; the name is looked up in a second query only when the count is
		// above zero.
		String cmd = " select count(*) rcount from EMPLOYEE where SCARD_ID = '%s'" ;		
		
		cmd = String.format( cmd, sqlText( cardId ) );
		
		ResultSet rs = getJdbc().select(cmd);
		
		String jsoncode = "";
		
		try {
			if ( rs.next() ){
				int rcount = rs.getInt ( "rcount" );
				rs.close();
				
				if ( rcount > 0 ){
					
					String ename = "";
					
					cmd = "select EMPLOYEE_NAME from EMPLOYEE where SCARD_ID = '%s'" ;		
					
					cmd = String.format( cmd, sqlText( cardId ) );
					
					rs = getJdbc().select(cmd);
					
					if  ( rs.next() ){
						// If several employees share the card, only the first row's name is
						// returned.
						ename = rs.getString ( "EMPLOYEE_NAME" );
					}
					
					jsoncode = "{\"STATUS\":\"SUCCESS\",\"RESULT\":\"EXIST\",\"EMPLOYEE_NAME\":\"%s\" }";
					jsoncode = String.format( jsoncode , escape( ename ) );
				}
				else{
					// An unknown card is still STATUS SUCCESS; clients must check RESULT for
					// NOT_EXIST.
					jsoncode ="{\"STATUS\":\"SUCCESS\",\"RESULT\":\"NOT_EXIST\"}";
				}
			}
			else{
				this.putJson( this.getErrorMessage( "DATA SELECTION FAILER." )  );
			}
			
			this.putJson( jsoncode );
			
		} catch (SQLException ex) {
			Logger.getLogger(SmartCardRequest.class.getName()).log(Level.SEVERE, null, ex);
		}
		
		
	}
	
	
	
	/**
	 * Looks up employees by SCARD_ID. Callers read only the first row and close the ResultSet
	 * themselves.
	 */
	private ResultSet getEmpoyeeInfo (String cardId ){
		String cmd = "select EMPLOYEE_ID, EMPLOYEE_NAME from EMPLOYEE where SCARD_ID = '%s'";
		cmd = String.format( cmd, sqlText( cardId ) );
		return getJdbc().select(cmd);
	}
	
	
	private static String sqlText( String value ){
		// String.valueOf turns null into the text "null", and each single quote is doubled, so a'b
		// becomes a''b inside the quoted SQL literal.
		return String.valueOf( value ).replace( "'", "''" );
	}
	
	
	private static String sqlNumber( String value ){
		// Null becomes unquoted SQL null. Other input is trimmed and reparsed, so " 42 " becomes
		// 42. Non-numeric text throws NumberFormatException, which the callers' SQLException
		// handlers do not catch.
		if ( value == null ){
			return "null";
		}
		return Long.toString( Long.parseLong( value.trim() ) );
	}
	
	
	
	
	/**
	 * 記録を実行させる。
	 * 
	 * 
	 * @param cardId
	 * @param orgId
	 * @param datetime
	 * @param checkType
	 * @param messageKey
	 */
	public void recordTime( String cardId, String orgId, String datetime, String checkType, String messageKey  )
	{
		if ( checkType == null ){
			// A missing check type is stored as -1, which never equals the clock-out code "3".
			checkType = "-1";
		}

		
		
		ResultSet rs = getEmpoyeeInfo (cardId);
		int id = -1 ;
		String name = "" ;

		try {
			if ( rs.next()){
				id 		= rs.getInt ( "EMPLOYEE_ID" );
				name 	= rs.getString ( "EMPLOYEE_NAME" );
			}
			rs.close();
		} catch (SQLException ex) {
			Logger.getLogger(SmartCardRequest.class.getName()).log(Level.SEVERE, null, ex);
		}
		
		// id < 1 rejects an unknown card (id still -1), a failed lookup, and an EMPLOYEE_ID of 0.
		if ( id < 1 ){
			this.putJson ( getErrorMessage ( "Invalid Employee id" ) );
			return;
		}
		
		LocalDateTime now = LocalDateTime.parse( datetime, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss") );

		LocalDateTime checkDay = now;
		
		// その日最初の記録が退勤の場合は、前日分の記録として扱う
		if ( isTodayFirstRecord( id,now)  )
		{
			if ( checkType.equals ( REQUEST_DEFINE_TAIKIN ) ){
				checkDay = checkDay.minusDays( 1  );
			}
		}
		
		
		// CHECK_TYPE goes in unquoted through sqlNumber, so a non-numeric check type throws before
		// the insert runs.
		String cmd = "insert into TIME_RECORD (EMPLOYEE_ID, ORGANIZATION_ID, CHECK_DATE, RECORD_DATETIME, CHECK_TYPE, MESSAGE_KEY, STATUS) values (%d, %s, '%s', '%s', %s, '%s', 1)";
		
		cmd = String.format( cmd, id, sqlNumber( orgId ), checkDay.format( DateTimeFormatter.ofPattern("yyyy-MM-dd") ), now.format( DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss") ), sqlNumber( checkType ), sqlText( messageKey ) );
		
		getJdbc().execute( cmd );
		
		

		String format = "{\"STATUS\":\"SUCCESS\",\"RESULT\":\"RECORDED\",\"EMPLOYEE_NAME\":\"%s\"}";
		format = String.format ( format, escape( name ) );
		this.putJson( format );
		
		
	}
	
	
	
	/**
	 * 指定日の記録が最初かどうかを判定する。
	 *  
	 * @param userId
	 * @param targetTime
	 * @return
	 */
	public boolean isTodayFirstRecord( int userId, LocalDateTime targetTime )
	{
		boolean rvalue = false;
		
		
			// The count is keyed on CHECK_DATE. A clock-out already moved to the previous day does
			// not count for this date, so a later clock-out on the same date is also treated as
			// first.
			String cmd = "select count(*) RECCOUNT from TIME_RECORD where EMPLOYEE_ID = %d and CHECK_DATE = '%s' and DISABLE = 0 ";

			cmd = String.format ( cmd, userId, targetTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
			ResultSet rs = getJdbc().select(cmd);
			try {
				
				
				if ( rs.next()  ){
					int rcount = rs.getInt ( "RECCOUNT" );
					
					// The result is false both when records exist and when the query returns no
					// row or fails.
					if ( rcount == 0 ){
						rvalue = true;
					}
					
					rs.close();
				}
				
				
			} catch (SQLException ex) {
				Logger.getLogger(SmartCardRequest.class.getName()).log(Level.SEVERE, null, ex);
			}
		
			return rvalue;
	}
	
	
}
