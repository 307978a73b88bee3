/*
 * Loads the probe host list from a JSON array in an app asset. Each element's "host" string gets
 * ":80/" appended before it becomes a URL, so the string must include a protocol. The first
 * exception of any kind stops parsing and is only printed, so the caller gets whatever hosts were
 * read before it, possibly none.
 */
package com.valtavo.master.mvp.speedtest;

import android.content.Context;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonLoader {
    public static List<URL> getURLList(Context context,String fileName){
         List<URL> hosts = new ArrayList<>();
        String jsonStr = null;
        try {

            jsonStr = readFileFromAssets(fileName, context);

            JSONArray jsonArray = new JSONArray(jsonStr);
            for(int i = 0; i< jsonArray.length(); ++i){
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                String hostStr = jsonObj.getString("host");
                URL tHost = new URL(hostStr + ":" + 80 + "/");
                hosts.add(tHost);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        catch (MalformedURLException e){
            e.printStackTrace();
        }
        catch (Exception exception){


            exception.printStackTrace();
        }

       return hosts;
    }
    public static String readFileFromAssets(String fileName, Context context) throws Exception {
        String text = "";
        try (InputStream is = context.getAssets().open(fileName);
             BufferedReader in =
                    new BufferedReader(new InputStreamReader(is))) {
            String line;
            // Lines are joined without separators; JSON treats line breaks as whitespace, so
            // parsing is unaffected.
            while ((line = in.readLine()) != null)
                text += line;
        }catch (EOFException e) {    }
        return text;
    }

}
