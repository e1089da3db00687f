/*
 * Fetches weather forecasts from the OpenWeatherMap HTTP API and turns them into lists of
 * ForecastItem or a six-hour rain total. Each public method builds a query URL from the base URL,
 * coordinates and app id. It logs the URL with the id masked, then passes it to getJSONfromURL,
 * which downloads the body and parses it into a JSONObject. The caller walks the "list" array and
 * copies time, temperatures, rain, weather id and icon into items. A failed download or parse
 * yields null, which callers turn into an empty list or 0.0.
 */
package com.welrotro.itsraining;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to fetch weather data from http://api.openweathermap.org
 * Weather forecasts are requested from the daily forecast api.
 * To get the total precipitations a call to the forecast api is made.
 */

public class WeatherFacade {

    // The openweathermap.url system property points the requests at another server.
    private static final String URL = System.getProperty("openweathermap.url",
            "http://api.openweathermap.org/data/2.5/");
    /**
     * Appended to every request as the APPID query parameter, and replaced by "***" in each logged
     * URL.
     */
    private static final String APPID = "YOUR_OPENWEATHERMAP_APPID";


    /**
     * Blocks on the HTTP request and reads the whole body as text before parsing. IO and encoding
     * errors are printed rather than thrown. The method returns null when the text does not parse
     * as a JSON object, so callers must check for null.
     */
    private JSONObject getJSONfromURL(String url){
        // initialize
        InputStream is = null;
        String json = "";
        JSONObject jObj = null;

        // http get
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            HttpGet httpGet = new HttpGet(url);
            HttpResponse httpResponse = httpClient.execute(httpGet);
            HttpEntity httpEntity =httpResponse.getEntity();
            is = httpEntity.getContent();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(is, "UTF-8"),8);
            StringBuilder sb = new StringBuilder();
            String line = null;

            while ((line = reader.readLine())!=null){
                // readLine strips line terminators, so a newline is put back after each line.
                sb.append(line+"\n");
            }
            is.close();
            json = sb.toString();

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Releases the connection and its stream, also after a failed read.
            httpClient.getConnectionManager().shutdown();
        }
                // try parse the string to a JSON object
        try {
            jObj = new JSONObject(json);
        } catch (JSONException e){
            e.printStackTrace();
        }

        //return JSON object
        return jObj;
    }


    /**
     * Asks the daily endpoint for cnt=days entries without a units parameter, which is why the
     * temperatures below are converted from Kelvin.
     */
    public ArrayList<ForecastItem> getDailyForecast(double latitude, double longitude, int days){

        ArrayList<ForecastItem> forecasts = new ArrayList<>();
        String url = URL+ "forecast/daily?lat=" + latitude + "&lon=" + longitude + "&cnt="+days+
                "&APPID="+APPID;

        // The app id is masked in the log
        Log.d("DBG", "Forecast URL: "+url.replace(APPID, "***"));

        JSONObject jsonObject = getJSONfromURL(url);

        // A null object means the fetch or parse failed, and the caller then gets an empty list.
        if (jsonObject!=null) {

            try {
                Log.d("DBG", "JSON: "+jsonObject.toString());

                JSONArray jsonArray = jsonObject.getJSONArray("list");

                // The i<days bound caps the result even if the server returns more entries than
                // requested.
                for (int i = 0; i < jsonArray.length() && i<days; i++){

                    JSONObject forecastObject = jsonArray.getJSONObject(i);

                    ForecastItem forecastItem = new ForecastItem();
                    forecastItem.setTime(forecastObject.getLong("dt"));

                    // Temperatures are provided in K. Conversion to Celsius
                    forecastItem.setTemperature(forecastObject.getJSONObject("temp").getDouble("day") - 273.15);
                    // For example, a max of 300.15 K becomes 27.0.
                    forecastItem.setMaxTemperature(forecastObject.getJSONObject("temp").getDouble("max") - 273.15);
                    forecastItem.setMinTemperature(forecastObject.getJSONObject("temp").getDouble("min") - 273.15);

                    // In the daily feed "rain" is a plain number. A missing key or a JSON null
                    // both count as 0.0.
                    if (forecastObject.isNull("rain")) {
                        forecastItem.setRain(0.0);
                    }else{
                        forecastItem.setRain(forecastObject.getDouble("rain"));
                    }

                    // Only the first "weather" entry is used. An empty array throws JSONException,
                    // which ends the loop and keeps the items already added.
                    forecastItem.setType(forecastObject.getJSONArray("weather").getJSONObject(0).getInt("id"));
                    forecastItem.setIcon(forecastObject.getJSONArray("weather").getJSONObject(0).getString("icon"));

                    // When rain is at most 0.05, icons 09x and 10x are swapped for 03x and 02x,
                    // keeping the d/n suffix; for example, "10n" with rain 0.0 becomes "02n". Each
                    // replacement yields an icon that no later check matches, so at most one swap
                    // applies.
                    if (forecastItem.getIcon().equals("09d")&&forecastItem.getRain()<=0.05) forecastItem.setIcon("03d");
                    if (forecastItem.getIcon().equals("09n")&&forecastItem.getRain()<=0.05) forecastItem.setIcon("03n");
                    if (forecastItem.getIcon().equals("10d")&&forecastItem.getRain()<=0.05) forecastItem.setIcon("02d");
                    if (forecastItem.getIcon().equals("10n")&&forecastItem.getRain()<=0.05) forecastItem.setIcon("02n");


                    forecasts.add(forecastItem);
                }

            } catch (JSONException e) {

                e.printStackTrace();
            }

        }

        return forecasts;
    }

    /**
     * Uses the 3-hour forecast with units=metric, so temperatures arrive in Celsius and are stored
     * without conversion.
     */
    public ArrayList<ForecastItem> getForecast (double latitude, double longitude, int days){

        ArrayList<ForecastItem> forecasts = new ArrayList<>();
        String url = URL+ "forecast?lat=" + latitude + "&lon=" + longitude + "&units=metric" +"&APPID="+APPID;

        // The app id is masked in the log
        Log.d("DBG", "Forecast URL: "+url.replace(APPID, "***"));

        JSONObject jsonObject = getJSONfromURL(url);

        if (jsonObject!=null) {

            try {
                JSONArray jsonArray = jsonObject.getJSONArray("list");

                // Eight 3-hour slots make a day, so days=2 allows at most 16 items.
                for (int i = 0; i < jsonArray.length() && i<days*8; i++){

                    JSONObject forecastObject = jsonArray.getJSONObject(i);

                    ForecastItem forecastItem = new ForecastItem();
                    forecastItem.setTime(forecastObject.getLong("dt"));

                    forecastItem.setTemperature(forecastObject.getJSONObject("main").getDouble("temp"));
                    forecastItem.setMinTemperature(forecastObject.getJSONObject("main").getDouble("temp_min"));
                    forecastItem.setMaxTemperature(forecastObject.getJSONObject("main").getDouble("temp_max"));

                    // Here "rain" is an object. An empty object such as {} is treated as no rain.
                    // A non-empty object without "3h" throws and ends the loop, keeping the
                    // earlier items.
                    if (forecastObject.isNull("rain")||forecastObject.getJSONObject("rain").length()==0) {
                        forecastItem.setRain(0.0);
                    }else{
                        forecastItem.setRain(forecastObject.getJSONObject("rain").getDouble("3h"));
                    }

                    forecastItem.setType(forecastObject.getJSONArray("weather").getJSONObject(0).getInt("id"));
                    forecastItem.setIcon(forecastObject.getJSONArray("weather").getJSONObject(0).getString("icon"));

                    if (forecastItem.getIcon().equals("09d")&&forecastItem.getRain()<=0.05) forecastItem.setIcon("03d");
                    if (forecastItem.getIcon().equals("09n")&&forecastItem.getRain()<=0.05) forecastItem.setIcon("03n");
                    if (forecastItem.getIcon().equals("10d")&&forecastItem.getRain()<=0.05) forecastItem.setIcon("02d");
                    if (forecastItem.getIcon().equals("10n")&&forecastItem.getRain()<=0.05) forecastItem.setIcon("02n");


                    forecasts.add(forecastItem);
                }

            } catch (JSONException e) {

                e.printStackTrace();
            }

        }

        return forecasts;
    }

    /**
     * Sums the "3h" rain amounts of list entries 1 and 2, which are two 3-hour slots or six hours.
     * For example, 0.5 and 1.25 give 1.75. It returns 0.0 if the fetch fails or no rain is
     * reported.
     */
    public double getTotalPrecipitationsIn6hours(double latitude, double longitude) {

        double totalPrecipitations = 0.0;

        // This URL is used only for the log line. The request below builds its own URL with
        // units=metric.
        String url = URL+"forecast?lat=" + latitude + "&lon=" + longitude +
                "&APPID="+APPID;

        // The app id is masked in the log
        Log.d("DBG", " Precipitations url: "+url.replace(APPID, "***"));

        JSONObject jsonObject = getJSONfromURL(URL+ "forecast?lat=" + latitude + "&lon=" + longitude + "&units=metric" +"&APPID="+APPID);

        if (jsonObject!=null){
            try {
                JSONArray jsonArray = jsonObject.getJSONArray("list");

                // Starting at 1 skips entry 0. If the list has fewer than three entries, only the
                // available ones are summed.
                for (int i = 1; i < jsonArray.length()&&i<3; i++){

                    // Entries with a missing, null or empty rain object add nothing to the total.
                    if (!jsonArray.getJSONObject(i).isNull("rain")&&
                            jsonArray.getJSONObject(i).getJSONObject("rain").length()!=0) {
                        double precipitations = jsonArray.getJSONObject(i).getJSONObject("rain").getDouble("3h");
                        totalPrecipitations += precipitations;
                    }
                }
            } catch (JSONException e) {
                // A JSONException stops the loop, but the partial sum reached so far is still
                // returned.
                e.printStackTrace();
            }
        }

        // Precipitations mm/3 hours. Returns precipitations in 6 hours
        Log.d("DBG", "Precipitations: "+totalPrecipitations);
        return totalPrecipitations;
    }

}
