/*
 * Client for a set of HTTP POST endpoints that check, link, unlink and fetch device authorization
 * for a user account. Each public method builds parallel key and value lists. DataWrapper turns
 * them into a JSON array of tag/value objects, and MakePostRequest sends that array and returns
 * the body text. The method then trims the body, parses it as a JSONObject and reduces it to a
 * boolean, a String array or a JSONObject. Several methods read the stored credentials in
 * CyvaToSiteInfo, and checkAuth writes the accepted device id into MPortalMain.deviceid. Parsing
 * failures are caught inside each method, so callers see false, null or a payload flagged
 * loginStatus false rather than an exception.
 */
package com.cyvato.school.tcpa.api;

import android.util.Base64;
import android.util.Log;

import com.cyvato.school.tcpa.HttpToolkit;
import com.cyvato.school.tcpa.MPortalMain;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchoolAPI {

    /**
     * Log tag for the class; several methods declare a local variable also named tag that holds
     * the JSON key to test, which hides this field inside those methods.
     */
    private static final String tag = "SchoolAPI";

    /**
     * Lazily created shared instance; the class keeps no instance fields, so the object carries no
     * state between calls.
     */
    private static SchoolAPI instance = null;

    /**
     * Creates the instance on the first call; later calls return the same object until reset
     * clears it.
     */
    public static SchoolAPI getInstance() {

        if (instance == null) {
            instance = new SchoolAPI();
        }
        return instance;
    }
    /**
     * Clearing the reference makes the next getInstance call build a fresh object; the null check
     * means repeated calls are harmless.
     */
    public static void reset(){
        if (instance != null) {
            instance = null;
        }
    }

    /**
     * Sends the stored CyvaToSiteInfo username and password with the device id to ShowPower.aspx,
     * and returns true only when the response's type field, lowercased, equals y; a non-JSON
     * response or a missing type field ends in the JSONException catch and gives false.
     */
    public boolean showPower(String deviceId){
        boolean ok = false;
        String tag = "type";
        String API = "http://sso.portal.example/skyapp/ShowPower.aspx?";

        ArrayList<String> keys = new ArrayList<String>();
        ArrayList<String> values = new ArrayList<String>();

        keys.add("uid");
        values.add(CyvaToSiteInfo.USERNAME);

        Log.i("here", "userId: "+CyvaToSiteInfo.USERNAME);

        keys.add("pwd");
        values.add(CyvaToSiteInfo.PASSWORD);

        keys.add("deviceid");
        values.add(deviceId);

        String result;

        // If MakePostRequest failed it returns an empty string, which trims to empty and makes the
        // JSONObject constructor throw a JSONException, so that case also returns false.
        try {
            //post
            JSONArray array = this.DataWrapper(keys, values);
            result = this.MakePostRequest(API, array);
            //清理字串
            result = result.trim();

            //拆解字串
            JSONObject resp = new JSONObject(result);
            // Lowercasing lets both Y and y count as success.
            String status = resp.getString(tag).toLowerCase();
            if ("y".equals(status)) {
                ok = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ok;
    }

    /**
     * Same request and test as the one-argument form, but with a caller-supplied id and password
     * instead of the stored CyvaToSiteInfo values.
     */
    public boolean showPower(String id, String password,String deviceId){
        boolean ok = false;
        String tag = "type";
        String API = "http://sso.portal.example/skyapp/ShowPower.aspx?";

        ArrayList<String> keys = new ArrayList<String>();
        ArrayList<String> values = new ArrayList<String>();

        keys.add("uid");
        values.add(id);

        Log.i("here", "userId: "+id);

        keys.add("pwd");
        values.add(password);

        keys.add("deviceid");
        values.add(deviceId);

        String result;

        try {
            //post
            JSONArray array = this.DataWrapper(keys, values);
            result = this.MakePostRequest(API, array);
            //清理字串
            result = result.trim();

            //拆解字串
            JSONObject resp = new JSONObject(result);
            String status = resp.getString(tag).toLowerCase();
            if ("y".equals(status)) {
                ok = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ok;
    }

    //check authorized status, known pw and id
    public boolean checkPower(String deviceId, String API){
        // Posts action=checkPower with the device id to the caller-given URL and returns true when
        // the status field lowercases to exactly success; unlike showPower, no user credentials
        // are sent.
        boolean ok = false;
        String tag = "status";

        String result;

        //資料
        ArrayList<String> keys = new ArrayList<String>();
        ArrayList<String> values = new ArrayList<String>();

        keys.add("action");
        values.add("checkPower");

        keys.add("deviceId");
        values.add(deviceId);

        try {
            //post
            JSONArray array = this.DataWrapper(keys, values);
            result = this.MakePostRequest(API, array);
            //清理字串
            result = result.trim();

            //拆解字串
            JSONObject resp = new JSONObject(result);
            String status = resp.getString(tag).toLowerCase();
            if ("success".equals(status)) {
                ok = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ok;
    }

    //check authorized status, known pw and id
    public String[] checkPowerAndGetInfo(String deviceId, String API){
        // Same request as checkPower, but on success returns {status, userId, password} taken from
        // the response, otherwise null. The userId and password fields are read before the status
        // test, so a response lacking either one lands in the catch and yields null even when the
        // status is success.
        String tag = "status";
        String[] accountInfo = null;
        String result;

        //資料
        ArrayList<String> keys = new ArrayList<String>();
        ArrayList<String> values = new ArrayList<String>();

        keys.add("action");
        values.add("checkPower");

        keys.add("deviceId");
        values.add(deviceId);

        try {
            //post
            JSONArray array = this.DataWrapper(keys, values);
            result = this.MakePostRequest(API, array);
            //清理字串
            result = result.trim();

            //拆解字串
            JSONObject resp = new JSONObject(result);
            String status = resp.getString(tag).toLowerCase();
            String accountId = resp.getString("userId");
            Log.i("hey", "accountId: "+accountId);
            String password = resp.getString("password");

            if ("success".equals(status)) {
                accountInfo = new String[]{status,accountId,password};
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return accountInfo;
    }

    /**
     * Same ShowPower.aspx request as the one-argument showPower, but when type is y it returns
     * {uid, status, deviceid} taken from the response. The local named type holds the response's
     * status field, while the success test uses its type field. If any of the four fields is
     * missing, the method returns null.
     */
    public String[] showPowerAndGetUrlInfo(String deviceId){
        String tag = "type";
        String API = "http://sso.portal.example/skyapp/ShowPower.aspx?";
        String result;
        String[] accountInfo = null;


        ArrayList<String> keys = new ArrayList<String>();
        ArrayList<String> values = new ArrayList<String>();
        keys.add("uid");
        values.add(CyvaToSiteInfo.USERNAME);

        keys.add("pwd");
        values.add(CyvaToSiteInfo.PASSWORD);

        keys.add("deviceid");
        values.add(deviceId);

        try {
            //post
            JSONArray array = this.DataWrapper(keys, values);
            result = this.MakePostRequest(API, array);

            //清理字串
            result = result.trim();

            JSONObject resp = new JSONObject(result);

            String status = resp.getString(tag).toLowerCase();
            String accountId = resp.getString("uid");
            Log.i("hey", "accountId: "+accountId);
            String deviceid = resp.getString("deviceid");
            Log.i("hey", "deviceid: "+deviceid);
            String type = resp.getString("status");
            Log.i("hey", "type: "+type);


            if ("y".equals(status)) {
                accountInfo = new String[]{accountId,type,deviceid};
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return accountInfo;
    }

    /**
     * Posts only the stored username and the device id to CheckPower.aspx, with no password. It
     * reads the reply the same way as showPowerAndGetUrlInfo, returning {uid, status, deviceid}
     * when type is y and null otherwise.
     */
    public String[] checkPowerAndGetUrlInfo(String deviceId){
        String tag = "type";
        String API = "http://sso.portal.example/skyapp/CheckPower.aspx?";
        String result;
        String[] accountInfo = null;


        ArrayList<String> keys = new ArrayList<String>();
        ArrayList<String> values = new ArrayList<String>();
        keys.add("uid");
        values.add(CyvaToSiteInfo.USERNAME);

        keys.add("deviceid");
        values.add(deviceId);

        try {
            //post
            JSONArray array = this.DataWrapper(keys, values);
            result = this.MakePostRequest(API, array);

            //清理字串
            result = result.trim();

            JSONObject resp = new JSONObject(result);

            String status = resp.getString(tag).toLowerCase();
            String accountId = resp.getString("uid");
            Log.i("hey", "accountId: "+accountId);
            String deviceid = resp.getString("deviceid");
            Log.i("hey", "deviceid: "+deviceid);
            String type = resp.getString("status");
            Log.i("hey", "type: "+type);


            if ("y".equals(status)) {
                accountInfo = new String[]{accountId,type,deviceid};
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return accountInfo;
    }

    /**
     * Posts the device id with status N to ChangePower.aspx; the result is true only when the
     * server's reply carries type n.
     */
    public boolean unlink(String deviceId){
        boolean ok = false;
        String tag = "type";
        String result;
        String type;

        String API = "http://sso.portal.example/skyapp/ChangePower.aspx?";
        ArrayList<String> kList = new ArrayList<String>();
        ArrayList<String> vList = new ArrayList<String>();

        kList.add("deviceid");
        vList.add(deviceId);

        kList.add("status");
        vList.add("N");

        try {
            JSONArray array = this.DataWrapper(kList, vList);
            result = this.MakePostRequest(API, array);
            //清理字串
            result = result.trim();

            JSONObject resp = new JSONObject(result);
            type = resp.getString(tag).toLowerCase();
            Log.i("SettingsView","type: "+type);
            // The comparison uses the lowercased type, so a reply of N or n both count.
            if (type.equals("n")){
                ok = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ok;
    }

    /**
     * Returns true only when the response type is y, the returned uid lowercased equals
     * CyvaToSiteInfo.USERNAME, and the returned deviceid equals the id sent. On that path it also
     * stores the id in MPortalMain.deviceid. Because only the response side is lowercased, a
     * stored username containing capitals never matches.
     */
    public boolean checkAuth(String device_id, String API){
        boolean ok = false;

        ArrayList<String> kList = new ArrayList<String>();
        ArrayList<String> vList = new ArrayList<String>();

        kList.add("deviceid");
        vList.add(device_id);

        // The catch covers Exception, not just JSONException, so a null response reaching trim
        // also falls through to false with a warning.
        try {
            JSONArray array = this.DataWrapper(kList, vList);
            String result = this.MakePostRequest(API, array);
            //清理字串
            result = result.trim();
            JSONObject resp = new JSONObject(result);
            String type = resp.getString("type").toLowerCase();
            if ("y".equals(type)){
                String userId = "" +resp.getString("uid").toLowerCase();
                String current_id = ""+resp.getString("deviceid");
                if (userId.equals(CyvaToSiteInfo.USERNAME) && device_id.equals(current_id)){
                    Log.i("here", "check suss");
                    MPortalMain.deviceid=device_id;
                    ok = true;
                }else{
                    Log.i("here", "check fail");
                    ok = false;
                }
            }
        } catch (Exception e){
            Log.w(SchoolAPI.tag, "getAuth status failed, "+e.getMessage());
        }
        return ok;
    }

    //return: {"loginStatus":boolean, "userId":string, "password":string, "device_id":string}
    public JSONObject getAuth(String id, String device_id){

        // Asks the portal's sso_request.php for the credentials tied to a device and user. If the
        // status contains success, the payload holds loginStatus true, the userId, the
        // Base64-decoded password and the device id. Any other status gives loginStatus false with
        // an empty userId and password and the sent device id.
        String userId = "", password="", decode_pw = "";
        JSONObject payload = new JSONObject();

        //URL
        String API = CyvaToEnv.PORTAL_URI+"/api/sso_request.php";

        ArrayList<String> kList = new ArrayList<String>();
        ArrayList<String> vList = new ArrayList<String>();

        kList.add("schoolName");
        vList.add("ntua");

        kList.add("action");
        vList.add("getAuth");

        kList.add("deviceId");
        vList.add(device_id);

        kList.add("userId");
        vList.add(id);

        try {
            //post
            JSONArray array = this.DataWrapper(kList, vList);
            String response = this.MakePostRequest(API, array);
            //清理字串
            response = response.trim();
            // In this inner block, a bad JSON body, a missing field or a password that is not
            // valid Base64 leaves only loginStatus false in the payload, with no userId, password
            // or device_id keys.
            try{
                //解析回傳資料
                JSONObject resp = new JSONObject(response);
                // contains is case-sensitive and matches success anywhere in the status text,
                // unlike the lowercased equals tests in the other methods.
                if(resp.getString("status").contains("success")) {
                    userId = resp.getString("userId");
                    password = resp.getString("password");
                    decode_pw = BaseToString(password);
                    payload.put("loginStatus", true);
                    payload.put("userId", userId);
                    payload.put("password", decode_pw);
                    payload.put("device_id", device_id);
                }else{
                    payload.put("loginStatus", false);
                    payload.put("userId", "");
                    payload.put("password", "");
                    payload.put("device_id", device_id);
                }
            }catch(Exception e){
                payload.put("loginStatus", false);
                Log.w(SchoolAPI.tag, "json decode failed, "+e.getMessage());
            }
        }catch (Exception e){
            // Failures outside the inner block, such as a null body reaching trim, return the
            // payload still empty, with no loginStatus key at all.
            Log.w(SchoolAPI.tag, "get authorization failed, "+e.getMessage());
        }
        return payload;
    }

    //return: {"loginStatus":boolean, "userId":string, "password":string, "device_id":string}
    public JSONObject getAuth(String device_id){

        // Same as the two-argument getAuth except that no userId is sent, so only schoolName,
        // action and deviceId are posted.
        String userId = "", password="", decode_pw = "";
        JSONObject payload = new JSONObject();

        //URL
        String API = CyvaToEnv.PORTAL_URI+"/api/sso_request.php";

        ArrayList<String> kList = new ArrayList<String>();
        ArrayList<String> vList = new ArrayList<String>();

        kList.add("schoolName");
        vList.add("ntua");

        kList.add("action");
        vList.add("getAuth");

        kList.add("deviceId");
        vList.add(device_id);

        try {
            //post
            JSONArray array = this.DataWrapper(kList, vList);
            String response = this.MakePostRequest(API, array);
            //清理字串
            response = response.trim();
            try{
                //解析回傳資料
                JSONObject resp = new JSONObject(response);
                if(resp.getString("status").contains("success")) {
                    userId = resp.getString("userId");
                    password = resp.getString("password");
                    decode_pw = BaseToString(password);
                    payload.put("loginStatus", true);
                    payload.put("userId", userId);
                    payload.put("password", decode_pw);
                    payload.put("device_id", device_id);
                }else{
                    payload.put("loginStatus", false);
                    payload.put("userId", "");
                    payload.put("password", "");
                    payload.put("device_id", device_id);
                }
            }catch(Exception e){
                payload.put("loginStatus", false);
                Log.w(SchoolAPI.tag, "json decode failed, "+e.getMessage());
            }
        }catch (Exception e){
            Log.w(SchoolAPI.tag, "get authorization failed, "+e.getMessage());
        }
        return payload;
    }

    //return: {"loginStatus":boolean, "userId":string, "password":string, "device_id":string}
    public JSONObject getAuth2(String domain,String device_id){

        // Same as the one-argument getAuth except that the caller's domain replaces
        // CyvaToEnv.PORTAL_URI as the base: a domain value D gives D/api/sso_request.php, so D
        // should not end in a slash.
        String userId = "", password="", decode_pw = "";
        JSONObject payload = new JSONObject();

        //URL
        String API = domain +"/api/sso_request.php";

        ArrayList<String> kList = new ArrayList<String>();
        ArrayList<String> vList = new ArrayList<String>();

        kList.add("schoolName");
        vList.add("ntua");

        kList.add("action");
        vList.add("getAuth");

        kList.add("deviceId");
        vList.add(device_id);

        try {
            //post
            JSONArray array = this.DataWrapper(kList, vList);
            String response = this.MakePostRequest(API, array);
            //清理字串
            response = response.trim();
            try{
                //解析回傳資料
                JSONObject resp = new JSONObject(response);
                if(resp.getString("status").contains("success")) {
                    userId = resp.getString("userId");
                    password = resp.getString("password");
                    decode_pw = BaseToString(password);
                    payload.put("loginStatus", true);
                    payload.put("userId", userId);
                    payload.put("password", decode_pw);
                    payload.put("device_id", device_id);
                }else{
                    payload.put("loginStatus", false);
                    payload.put("userId", "");
                    payload.put("password", "");
                    payload.put("device_id", device_id);
                }
            }catch(Exception e){
                payload.put("loginStatus", false);
                Log.w(SchoolAPI.tag, "json decode failed, "+e.getMessage());
            }
        }catch (Exception e){
            Log.w(SchoolAPI.tag, "get authorization failed, "+e.getMessage());
        }
        return payload;
    }

    //將 base64 編碼資料轉為一般字串
    private String BaseToString(String text){
        // Invalid Base64 throws IllegalArgumentException, which the getAuth methods catch. The
        // decoded bytes become text through the platform default charset; for example, aGk=
        // decodes to hi.
        byte[] b_str = Base64.decode(text.getBytes(), Base64.DEFAULT);
        String decode_str = new String(b_str);
        return decode_str;
    }

    //負責包裹 JSON Array
    private JSONArray DataWrapper(ArrayList<String> key, ArrayList<String> value){
        // Pairs the two lists by index into [{"tag":k0,"value":v0}, ...]; for keys uid and
        // deviceid with values u and d, the result is two objects in that order. If the sizes
        // differ, nothing is added and an empty array is returned after a warning, so the request
        // goes out with no fields.
        JSONArray array = new JSONArray();
        if (key.size() == value.size()){
            try{
                for(int i = 0; i < key.size();i++){
                    String k = key.get(i);
                    String v = value.get(i);
                    JSONObject obj = ObjectWrapper(k, v);
                    array.put(obj);
                }
            }catch (Exception e){
                Log.w(SchoolAPI.tag, "封裝過程出現問題, "+e.getMessage());
            }
        }else{
            String rt = key.size() + ", value = "+value.size();
            Log.w(SchoolAPI.tag, "警告, 資料與標籤數量不一致, 停止 JSON Array 封裝, key = "+rt);
        }
        return array;
    }

    //負責包裹 JSON Object
    private JSONObject ObjectWrapper(String key, String value){
        // Every field is wrapped under the fixed names tag and value, the shape sent to all the
        // endpoints. If a put fails, the error is logged and the object comes back without that
        // entry.
        String keyName = "tag";
        String valueName = "value";

        JSONObject object = new JSONObject();
        try {
            object.put(keyName, key);
            object.put(valueName, value);
        } catch (Exception e) {
            Log.w(SchoolAPI.tag, "JSONObject 封裝失敗, " + e.getMessage());
        }
        return object;
    }// end ObjectWrapper


    /**
     * Sends the array through a new HttpToolkit on each call and returns its body text. On any
     * exception it returns the empty string, which the callers' JSON parsing then rejects.
     */
    private String MakePostRequest(String API, JSONArray array){
        String result = "";
        try {
            HttpToolkit tk = new HttpToolkit();
            String Response = tk.send_post_multi(API, array);
            // The status code is read only for logging; callers never see it, so the HTTP status
            // does not affect any method's result.
            int status = tk.statusCode;
            // responses may carry credentials, so only their length is logged
            Log.d(SchoolAPI.tag, "response length : "+(Response == null ? 0 : Response.length()));
            Log.d(SchoolAPI.tag, "status Code " + status);
            result = Response;
        } catch (Exception e) {
            Log.w(SchoolAPI.tag, "streaming post request failed, "+e.getMessage());
        }
        return result;
    }// end MakePostRequest
}//end Class Space SchoolAPI
