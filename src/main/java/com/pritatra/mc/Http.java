/*
 * Posts a JSON request to one fixed server endpoint and reports the outcome by mutating the same
 * JSONObject. On success it stores the reply under "response" and returns true. On failure it
 * stores a user-facing message under "error" and returns false. The constructor takes a Context
 * but keeps nothing, and the static submitRequest is the only entry point.
 */
package com.pritatra.mc;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class Http {

    public Http(Context context){
    }

    /**
     * Callers check the boolean and then read "response" or "error" from the object they passed
     * in. Only the JSON of the fields present at call time is sent.
     */
    public static boolean submitRequest(JSONObject request) throws Exception{

        final String urlString = "https://app-server.example/api/app/";
        String jsonString = request.toString();
        String response;

        try {

            Log.d(getLogPrefix(), "POSTING " + jsonString + " to " + urlString + " ..");

            URL url = new URL(urlString);

            HttpURLConnection con = (HttpURLConnection) url.openConnection();

            // With these timeouts, an unreachable or silent server fails after 20 s to connect or
            // 30 s of read silence, and the failure lands in the catch block.
            con.setReadTimeout(30000 /* milliseconds */);
            con.setConnectTimeout(20000 /* milliseconds */);
            con.setRequestMethod("POST");
            con.setDoInput(true);

            con.setDoOutput(true);


            OutputStream os = con.getOutputStream();

            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));

            writer.write(jsonString);

            writer.flush();
            // Flushing and closing the writer completes the request body before getResponseCode
            // waits for the server's reply.
            writer.close();
            os.close();

            int responseCode = con.getResponseCode();

            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.e(getLogPrefix(), "HTTP Response Code = " + responseCode);
                request.put("error", "Unexpected response from System. Please try again");
                return false;
            }

            BufferedReader in = new BufferedReader(
                    new InputStreamReader(con.getInputStream()));

            // Only the first line of the body is kept, so a reply spread over several lines
            // reaches the caller truncated to that line.
            response = in.readLine();
            in.close();


        } catch (Exception e) {
            Log.d(getLogPrefix(), e.toString());
            request.put("error", "Network Error. Please try again.");
            return false;
        }

        // The && binds before ||, so the reply is rejected when it is null or starts with neither
        // "{" nor "[". For example, "OK" fails and "[]" passes.
        if(response == null || !response.startsWith("{") && !response.startsWith("[")){
            request.put("error","submitRequest Unexpected response from system -- " + response);
            return false;
        }

        request.put("response", response);

        return true;


    }


    private static String getLogPrefix(){
        return "MOC.Http";
    }

}
