package org.torverio.json;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.wicket.request.http.WebResponse;
import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.torverio.TorverioApplication;

/**
 *    SQLクエリの実行結果をJSONの形で返却する
 */
public class QueryResult extends Request {

    public QueryResult(PageParameters parameters) {
        super(parameters);

    }

    @Override
    public void onRecieved(RequestParameters requestParams) {
        String table = getParameter("table");
        String fieldorder = getParameter("fields");
        String apiKey = getParameter("apikey");
        String where = getNullableParameter("where");
        
        if(paramOk && where!=null){
            if (!checkApikey(apiKey)) {
                String msg = getErrorMessage("MISSING API KEY.");
                putJson(msg);
                return;
            }
            
            if(where.length()>0)where=" where "+where;
        
        String cmd = "select %s from %s %s";
        cmd = String.format(cmd, fieldorder, table, where);

        ResultSet rs = ((TorverioApplication) getApplication()).getJdbc().select(cmd);

        String jsonResult = "";


            try {
                String[] fields = fieldorder.split(",");
                int order=1;
                while(rs.next()){
                    String row="";
                    for(String field:fields){
                        field=field.trim();
                        row+="\""+field+"\":\""+rs.getString(field)+"\", ";
                    }
                    row=row.trim();
                    row=row.substring(0, row.length()-1);
                    row="\""+order+"\":{"+row+"}, \n";
                    jsonResult+=row;
                    order++;
                }
                //末尾のカンマを取り除く
                jsonResult=jsonResult.trim();
                if(jsonResult.length()>1)
                    jsonResult=jsonResult.substring(0, jsonResult.length()-1);
                jsonResult="{\n"+jsonResult+"\n}";
                jsonResult="{\"STATUS\":\"SUCCESS\",\"DATA\":"+jsonResult+"\n}";

            } catch (SQLException ex) {
                Logger.getLogger(QueryResult.class.getName()).log(Level.SEVERE, null, ex);
            }
        
        
        putJson(jsonResult);
        
        }else{
            putJson(getErrorMessage("SQL FAILED"));
        }
    }

    @Override
    protected void configureResponse(WebResponse response) {
        response.setContentType("application/json");
        super.configureResponse(response);
    }

}
