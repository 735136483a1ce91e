/*
 * A client for the timecard server that sends each request as a form-encoded HTTP POST to the
 * server URL. The API key and server URL are read from the attributes table through the JDBC
 * supplier when the object is built, and a touch request then sets the alive flag. Each operation
 * builds name and value pairs, getPostParameters joins them and getJason posts them and returns
 * the response body. Most calls count as successful when that body contains "SUCCESS". The
 * organisation list is cached in shopList as id to name, is filled by getOrgList and is filled on
 * first use by getShopId.
 */
package org.torverio.timcard.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.torverio.datawrapper.IJdbcSupplier;
import org.torverio.timcard.client.data.Attributes;

public class Communicator {
    
    private String apiKey;
    private String serverUrl;
    private Properties shopList;
    private String errMessage;
    private boolean alive;
    
    /**
     * The key and URL are fetched before touch, which sends them; a missing attribute leaves the
     * value as "".
     */
    public Communicator(IJdbcSupplier supplier) {
        apiKey = getAttributes(supplier,Attributes.KEY_API);
        serverUrl = getAttributes(supplier,Attributes.KEY_URL);
        shopList = new Properties();
        touch();
    }
    
    public boolean isServerAlived() {
        return alive;
    }
    
    /**
     * A MissingNode when the text is empty or no JSON.
     */
    public JsonNode getJsonNode(String json) {
        JsonNode rvalue = MissingNode.getInstance();
        try {
            ObjectMapper mapper = new ObjectMapper();
            rvalue = mapper.readTree(json);
        } catch (IOException ex) {
            Logger.getLogger(ModifyPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
        return rvalue;
    }
    
    public Properties getShopList() {
        return shopList;
    }
    
    /**
     * Returns the value column of the first row whose key matches, or "" when there is no row or
     * the query throws.
     */
    public String getAttributes(IJdbcSupplier supplier,String key) {
        String rvalue = "";
        Attributes attributes = new Attributes();
        attributes.setJdbcSupplier(supplier);
        try {
            ResultSet rs = attributes.select(attributes.AttributeKey.sameValueOf(key));
            if (rs.next()) {
                rvalue = rs.getString(attributes.AttributeValue.getName());
            }
        } catch (SQLException ex) {
            Logger.getLogger(Communicator.class.getName()).log(Level.SEVERE, null, ex);
        }
        return rvalue;
    }
    
    /**
     * Both markers must appear in the body; an empty body from a failed request sets alive to
     * false.
     */
    public boolean touch() {
        String[][] params = {
            {"method","touch"},
            {"apikey",apiKey}
        };
        String json = getJason(params);
        if (json.contains("SUCCESS") && json.contains("\"RESULT\":\"TOUCHED\"")) {
            alive = true;
            return true;
        }
        alive = false;
        return false;
    }

    /**
     * On failure the server's MESSAGE field is kept for getErrorMessage; success and the other
     * methods leave the stored message as it was.
     */
    public boolean record(String userId,String orgId,String newTime,String checkType,String messageKey) {
        String[][] params = {
            {"method","record"},
            {"apikey",apiKey},
            {"cardid",userId},
            {"orgid",orgId},
            {"checktype",checkType},
            {"datetime",newTime},
            {"msgkey",messageKey}
        };
        String json = getJason(params);
        if (json.contains("SUCCESS")) {
            return true;
        }
        errMessage = getJsonNode(json).path("MESSAGE").asText();
        return false;
    }
    
    public boolean addTimeRecord(String userId,String authId,String orgId,String newTime) {
        String[][] params = {
            {"method","append"},
            {"apikey",apiKey},
            {"cardid",userId},
            {"authorid",authId},
            {"orgid",orgId},
            {"newtime",newTime}
        };
        String json = getJason(params);
        if (json.contains("SUCCESS")) {
            return true;
        }
        return false;
    }
    
    public boolean modifyTimeRecord(String authId,String orgId,String recordId,String newTime) {
        String[][] params = {
            {"method","overwrite"},
            {"apikey",apiKey},
            {"authorid",authId},
            {"orgid",orgId},
            {"timerecordid",recordId},
            {"newtime",newTime}
        };
        String json = getJason(params);
        if (json.contains("SUCCESS")) {
            return true;
        }
        return false;
    }
    
    public boolean removeTimeRecord(String authId,String recordId) {
        String[][] params = {
            {"method","remove"},
            {"apikey",apiKey},
            {"authorid",authId},
            {"timerecordid",recordId}
        };
        String json = getJason(params);
        if (json.contains("SUCCESS")) {
            return true;
        }
        return false;
    }
    
    public boolean isCardExists(String cardId) {
        String[][] params = {
            {"method","isexist"},
            {"apikey",apiKey},
            {"cardid",cardId}
        };
        String json = getJason(params);
        if (json.contains("SUCCESS")) {
            return true;
        }
        return false;
    }
    
    /**
     * Sends the same isexist request as isCardExists, but returns the raw JSON body instead of a
     * flag.
     */
    public String getUserInfo(String cardId) {
        String[][] params = {
            {"method","isexist"},
            {"apikey",apiKey},
            {"cardid",cardId}
        };
        return getJason(params);
    }
    
    /**
     * Asks for one day of records starting at midnight of the given date, sent in yyyy-MM-dd
     * HH:mm:ss form.
     */
    public String getRecordsOf(String cardId,LocalDate date) {
        String[][] params = {
            {"method","getrecord"},
            {"apikey",apiKey},
            {"cardid",cardId},
            {"period","day"},
            {"from",date.atTime(0, 0).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))}
        };
        return getJason(params);
    }
    
    public Properties getOrgList() {
        // Cleared first, so a failed request or a STATUS other than SUCCESS leaves the list empty.
        shopList.clear();
        String[][] parameters = {
            {"apikey", apiKey},
            {"method", "getorglist"}
        };
        String json = getJason(parameters);
        ObjectMapper mapper = new ObjectMapper();
        try {
            JsonNode jnode = mapper.readTree(json);
            String result = jnode.path("STATUS").asText();
            if (result.equals("SUCCESS")) {
                jnode = jnode.get("RESULT");
                // RESULT is read as an array of objects, each giving one ORGANIZATION_ID and
                // ORGANIZATION_NAME pair.
                for (int i=0; i < jnode.size(); i++){
                    JsonNode company = jnode.get(i);
                    String orgId = company.get("ORGANIZATION_ID").asText();
                    String orgName = company.get("ORGANIZATION_NAME").asText();
                    shopList.setProperty(orgId, orgName);
                }
            }
        } catch (IOException ex) {
            Logger.getLogger(Communicator.class.getName()).log(Level.SEVERE, null, ex);
        }
        System.out.println(json);
        return shopList;                
    }
    
    /**
     * Fetches the list only when it is empty, and returns "" when no name matches. Each match
     * overwrites the last one, and Properties keys come in no set order, so with two organisations
     * of the same name either id may be returned.
     */
    public String getShopId(String name) {
        String rvalue = "";
        if (shopList.size() < 1) {
            shopList = getOrgList();
        }
        for (Object key : shopList.keySet()) {
            String szKey = (String)key;
            if (shopList.getProperty(szKey).equals(name)) {
                rvalue = szKey;
            }
        }
        return rvalue;
    }
    
    public String getJason(String[][] param) {
        String result = "";
        String params = getPostParameters(param);
        try {
            URL url = new URL(serverUrl);
            HttpURLConnection httpcon = (HttpURLConnection)url.openConnection();
            // getOutputStream opens the connection, so the body is sent before the connect call
            // below, which then has no further effect.
            httpcon.setDoOutput(true);
            httpcon.setRequestMethod("POST");
            httpcon.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
            try (OutputStreamWriter writer =
                new OutputStreamWriter(httpcon.getOutputStream())) {
                writer.write(params);
                writer.flush();
            }
            httpcon.connect();
            // Any status other than 200, and any failed request, returns "", which the callers
            // read as no success.
            if (httpcon.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStreamReader reader =
                    new InputStreamReader(httpcon.getInputStream(), "UTF-8");
                BufferedReader br =
                    new BufferedReader(reader);
                String line;
                while ((line = br.readLine()) != null) {
                    // Lines are joined without line breaks.
                    result += line;
                }
            }
        } catch (MalformedURLException ex) {
            Logger.getLogger(Communicator.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(Communicator.class.getName()).log(Level.SEVERE, null, ex);
        }
        System.out.println(result);
        return result;
    }
    
    /**
     * Example: method=touch and apikey=k give "&method=touch&apikey=k", and dropping the first
     * character leaves "method=touch&apikey=k". Names and values are joined exactly as given, and
     * at least one pair is needed, since an empty array leaves nothing to drop.
     */
    public String getPostParameters(String[][] params) {
        String rvalue = "";
        for (String[] param : params) {
            rvalue += "&" + param[0] + "=" + param[1];
        }
        rvalue = rvalue.substring(1);
        return rvalue;
    }
    
    /**
     * The message from the most recent failed record call, or null if none has failed yet.
     */
    public String getErrorMessage() {
        return errMessage;
    }
    
    public boolean isAlived() {
        return alive;
    }
}
