/*
 * Base page for JSON API requests. The constructor merges POST and page parameters and checks the
 * apikey parameter against the USER table. It then either schedules an error reply or calls
 * onRecieved, which subclasses override; the default echoes every parameter back. Replies go out
 * through putJson, and paramOk records whether every required value read so far was present.
 */
package org.torverio.json;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.request.IRequestParameters;
import org.apache.wicket.request.cycle.RequestCycle;
import org.apache.wicket.request.handler.TextRequestHandler;
import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.torverio.TorverioApplication;
import org.torverio.datawrapper.IJdbcSupplier;
import org.torverio.datawrapper.Jdbc;

import com.fasterxml.jackson.core.io.JsonStringEncoder;

/**
 * JSON形式でのリクエストを受け取る
 */

public class Request extends WebPage implements IJdbcSupplier {
  
    
    
    public static final String REQUEST_PARAM_METHOD="method";//アクセスされたAPI名

    private final RequestParameters requestParameters;

    /**
     * Set false by getParameter at the first missing or empty value; afterwards getParameter skips
     * its checks and returns null.
     */
    protected boolean paramOk=true;

    public Request(final PageParameters parameters) {
        final RequestCycle cycle = getRequestCycle();
        final IRequestParameters params = cycle.getRequest().getPostParameters();

        requestParameters = new RequestParameters(params, parameters);

        if (!checkApikey(requestParameters.get("apikey").getValue())) {
            //APIキーが無効です
            putJson(getErrorMessage("API key is null or not valid."));
        } else {
            paramOk = true;
            // onRecieved runs inside this constructor, before a subclass constructor body or its
            // field initializers have run.
            onRecieved( requestParameters);
        }



    }

    public void onRecieved( RequestParameters requestParams){
        String jsondata = "";
        // Example: apikey=k alone yields {"STATUS":"SUCCESS","parameters":{ then "apikey":"k" then
        // }} once the last comma is cut.
        for (RequestParameter rparam : requestParams) {
            String fmt = "\"%s\":\"%s\",\n";
            fmt = String.format(fmt, escape(rparam.getName()), escape(rparam.getValue()));
            jsondata += fmt;
        }
        jsondata = jsondata.trim();
        jsondata = jsondata.substring(0, jsondata.length() - 1);
        jsondata = "{\"STATUS\":\"SUCCESS\",\"parameters\":{\n" + jsondata + "\n}}";

        putJson(jsondata);

    }
    /**
     * JSON形式のデータとしてレスポンスを返却する
     *
     * @param jsonData
     */
    public final void putJson(String jsonData) {
        // The JSON is sent by a handler scheduled after the current one, in UTF-8 with the
        // application/json type.
        getRequestCycle()
                .scheduleRequestHandlerAfterCurrent(new TextRequestHandler("application/json", "UTF-8", jsonData));

    }


    public RequestParameters getRequstParameters() {
        return requestParameters;
    }

    public final String getErrorMessage(String message) {
        String rvalue = "{\"STATUS\":\"ERROR\",\"MESSAGE\":\"%s\"}";
        // The message goes into the JSON string as given, so callers pass text without quotes or
        // backslashes.
        rvalue = String.format(rvalue, message);

        return rvalue;
    }

    /**
     * JSONの文字列の中身として引用符、バックスラッシュ、改行などをエスケープする。nullは"null"になる
     */
    protected static String escape(String value) {
        // quoteAsString escapes without adding surrounding quotes; callers supply those.
        return value == null ? "null" : new String(JsonStringEncoder.getInstance().quoteAsString(value));
    }

    public final boolean checkApikey(String apikey) {
        boolean rvalue = false;
        String cmd = "select count(*) reccount from USER where USER_APIKEY = '%s'";
        // 引用符をエスケープしてSQLインジェクションを防ぐ
        String escaped = apikey == null ? null : apikey.replace("\\", "\\\\").replace("'", "''");
        cmd = String.format(cmd, escaped);
        ResultSet rs = ((TorverioApplication) getApplication()).getJdbc().select(cmd);

        try (rs) {
            if (rs.next()) {
                int result = rs.getInt("reccount");
                // Any positive count passes, so a key held by several users is accepted; an SQL
                // error leaves the result false.
                if (result > 0) {
                    rvalue = true;
                }

            }
        } catch (SQLException ex) {
            Logger.getLogger(QueryResult.class.getName()).log(Level.SEVERE, null, ex);
        }

        return rvalue;
    }
    
    public final String getParameter(String param){
        String rvalue=null;
        if(paramOk){
            
            // RequestParameters.get returns a placeholder with a null value for absent names, so
            // only the value needs checking.
            String data=getRequstParameters().get(param).getValue();
            if(data==null){
                putJson(getErrorMessage(param+" IS NULL."));
                paramOk=false;
            }else if(data.length()==0){
                putJson(getErrorMessage(param+" IS NEEDED."));
                paramOk=false;
            }
            
            // The value is returned even after an error is queued, so an empty parameter comes
            // back as an empty string.
            rvalue=data;
        }
        return rvalue;
    }
    
    public final String getNullableParameter(String param){
        String data=getRequstParameters().get(param).getValue();
        if(data==null){
            return "";
        }else{
        return data;
        }
    }


    @Override
    public Jdbc getJdbc() {
        return ((TorverioApplication)getApplication()).getJdbc();
                
    }
}
