/*
 * Static helpers for ad-network selection, a connectivity probe, search-history storage, file I/O
 * under external storage and launching the emulator. getAdsSwitchFromString is the only method
 * here that writes Config.AD_TYPE_SWITCH. The ad-type and using*Ads methods all read that value.
 * loadSearchSuggestion and saveSearchSuggestion share one preferences file and key holding a JSON
 * string array.
 */
package com.ixterix.collectiongamesaction;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.imagine.BaseActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Utils {

  /**
   * Only existence is tested, so an empty or partial file still counts as present.
   */
  static boolean checkRomExist(String gameName)
  {
    String path = Environment.getExternalStorageDirectory()
        + "//ALL_RAYQUAZA/ROMS/" + gameName;

    return new File(path).exists();
  }

  /**
   * Lines are joined with no separator, so line breaks are lost. On a read error the text read so
   * far is returned. The stream is closed in every case.
   */
  static String convertStreamToString(InputStream is) {
    StringBuilder sb = new StringBuilder();
    String line;
    try {
      BufferedReader reader = new BufferedReader(new InputStreamReader(is));
      while ((line = reader.readLine()) != null) {
        sb.append(line);
      }
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      try {
        is.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return sb.toString();
  }

  /**
   * Starts the download of the ads_switch_url resource and hands the result to the listener;
   * parsing is left to the caller.
   */
  public static void getAdsSwitch(Context context, DownloadUtil.OnDownloadListener listener) {
    DownloadUtil.get().getJsonList(context.getResources().getString(R.string.ads_switch_url), listener);

  }

  /**
   * For {"ads_switch":4} the method returns 4 and stores it, since it lies in 1..5. A value such
   * as 7 is returned but not stored. Non-object JSON, a missing key or a parse error return 0 and
   * leave Config unchanged.
   */
  public static int getAdsSwitchFromString(String adsSwitchStr){
    int adsSwitch = 0;
    try {
      JsonParser jsonParser = new JsonParser();
      JsonElement jsonElement = jsonParser.parse(adsSwitchStr);
      if (!jsonElement.isJsonObject()) {
        return adsSwitch;
      }
      adsSwitch = jsonElement.getAsJsonObject().get("ads_switch").getAsInt();
      if (adsSwitch <= 0 || adsSwitch > 5){
        return adsSwitch;
      }
      Config.AD_TYPE_SWITCH = adsSwitch;
      Log.d("ADS", "Get Ads switch value: " + Config.AD_TYPE_SWITCH);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return adsSwitch;
  }


  /**
   * This mapping differs from getNativeAdType. For example, switch 3 gives a Facebook banner but
   * AdMob native ads, and 10 selects Unity only here.
   */
  public static int getBannerAdType(){
    if (Config.AD_TYPE_SWITCH == 2 || Config.AD_TYPE_SWITCH == 1) {
      return 0; // Admob

    } else if (Config.AD_TYPE_SWITCH == 0 || Config.AD_TYPE_SWITCH == 3) {
      return 1; // Facebook
    } else if (Config.AD_TYPE_SWITCH == 4) {
      return 2; // Applovin
    } else if (Config.AD_TYPE_SWITCH == 5 || Config.AD_TYPE_SWITCH == 10) {
      return 3; // Unity
    } else {
      return 0; // Admob as default
    } 
  }


  /**
   * The result is only ever 0, 1 or 2, which are the cases WikiAdapter.addNativeAd handles.
   */
  public static int getNativeAdType() {
    if (Config.AD_TYPE_SWITCH == 2 || Config.AD_TYPE_SWITCH == 3) {
      return 0; // Admob
    } else if (Config.AD_TYPE_SWITCH == 0 || Config.AD_TYPE_SWITCH == 1) {
      return 1; // Facebook
    } else if (Config.AD_TYPE_SWITCH == 4 || Config.AD_TYPE_SWITCH == 5) {
      return 2; // AppLovin
    } else {
      return 0; // Admob as default
    }
  }

  /**
   * The answer goes to callback.compareTo. It is false at once when no Wi-Fi or mobile network is
   * connected; otherwise it comes from a GET with 5-second timeouts. Any HTTP response, including
   * an error status, counts as true, and it arrives on an OkHttp background thread.
   */
  static void isNetWorkAvailableOfGet(Context context, String url, Comparable<Boolean> callback)
  {
    if (!isNetworkAvailable(context)){
      callback.compareTo(false);
      return;
    }
    OkHttpClient client = new OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build();
    Request request = new Request.Builder()
        .url(url)
        .build();

    client.newCall(request).enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        callback.compareTo(false);
      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {
        // The body is never read, so closing the response releases its connection.
        response.close();
        callback.compareTo(true);
      }
    });
  }

  /**
   * Returns true when at least one network of type WIFI or MOBILE is connected; other types are
   * ignored.
   */
  private static boolean isNetworkAvailable(Context context) {
    ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    NetworkInfo[] info = connectivity.getAllNetworkInfo();
    boolean wifiConnected = false;
    boolean mobileConnected = false;
    for (NetworkInfo networkInfo : info) {
      String typeName = networkInfo.getTypeName();
      if (typeName.equalsIgnoreCase("WIFI") && networkInfo.isConnected()) {
        wifiConnected = true;
      }
      if (typeName.equalsIgnoreCase("MOBILE") && networkInfo.isConnected()) {
        mobileConnected = true;
      }
    }
    return wifiConnected || mobileConnected;
  }

  /**
   * With nothing saved, the empty default makes Gson return null, so callers must handle a null
   * list.
   */
  public static List<String> loadSearchSuggestion(Context context) {
    SharedPreferences sp = context.getSharedPreferences("serach", Context.MODE_PRIVATE);
    String history = sp.getString("suggestion", "");

    Gson gson = new Gson();
    return gson.fromJson(history, new TypeToken<List<String>>(){}.getType());
  }
  /**
   * Lines are joined without separators. A missing file returns an empty string.
   */
  public static String readFile(String filename)
  {
    String fileContent="";
    String path=  Environment.getExternalStorageDirectory().getPath()+"/"+filename;
    // A read error after opening returns the lines read so far.
    try {
      FileReader fileReader = new FileReader(path);

      BufferedReader buffReader = new BufferedReader(fileReader);
      String line;
      while ((line = buffReader.readLine()) != null) {
        fileContent += line;
      }
      buffReader.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return fileContent;
  }

  /**
   * Both arguments are full paths. The result is renameTo's success flag, which is false when the
   * source is missing or the move fails.
   */
  public static boolean renameFile(String oldFileName, String newFileName)
  {
    File oldFile = new File(oldFileName);
    return oldFile.renameTo(new File(newFileName));
  }
  /**
   * The whole list replaces any earlier history. apply() updates memory at once and writes to disk
   * in the background.
   */
  public static void saveSearchSuggestion(Context context, List<String> searchSuggestions) {
    SharedPreferences sp = context.getSharedPreferences("serach", Context.MODE_PRIVATE);

    Gson gson = new Gson();
    String history = gson.toJson(searchSuggestions);

    SharedPreferences.Editor editor = sp.edit();
    editor.putString("suggestion", history);
    editor.apply();
  }

  /**
   * The toast is re-shown every 3000 ms from time 0, and a second timer cancels it and the repeat
   * after duration ms. With a duration of 7000 it shows at 0, 3000 and 6000 ms and is hidden at
   * 7000.
   */
  static void showMyToast(final Toast toast, final int duration) {
    toast.setGravity(Gravity.CENTER, 0, 0);
    final Timer timer = new Timer();
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        toast.show();
      }
    }, 0, 3000);

    Timer timerHide = new Timer();
    timerHide.schedule(new TimerTask() {
      @Override
      public void run() {
        toast.cancel();
        timer.cancel();
      }
    }, duration);
  }



  /**
   * The default type is checked first, so it launches without a filename extra even when gameName
   * is empty. Otherwise an empty type or name only logs, and GBA (in any case) passes gameName as
   * "filename".
   */
  public static void startGame(Context context, String gameType, String gameName)
  {
    if (gameType.equals(context.getResources().getString(R.string.default_game_type))) {
      Log.d("GBA-EMU", "start imagine activity, play default ROM ");
      Intent i = new Intent(context, BaseActivity.class);
      context.startActivity(i);
    } else if (gameType.equals("") || gameName.equals("")) {
      Log.d("GBA-EMU", "startGame:failed! ("+gameType+") "+gameName);
    } else  {
      if (gameType.equalsIgnoreCase("GBA")) {
        Log.d("GBA-EMU", "start imagine activity, play " + gameName);
        Intent i = new Intent(context, BaseActivity.class);
        i.putExtra("filename", gameName);
        context.startActivity(i);
      } else {
        Log.d("GBA-EMU", "current game type is: "+gameType);
      }
    }

  }

  /**
   * Switches 1 and 3 each return true here and in usingFacebookAds, since they split banner and
   * native ads between the two networks.
   */
  public static boolean usingAdmobAds() {
        return Config.AD_TYPE_SWITCH == 2 ||
               Config.AD_TYPE_SWITCH == 1 ||
               Config.AD_TYPE_SWITCH == 3;
  }
  
  public static boolean usingFacebookAds() {
        return Config.AD_TYPE_SWITCH == 3 ||
               Config.AD_TYPE_SWITCH == 1 ||
               Config.AD_TYPE_SWITCH == 0;
  }

  /**
   * Switch 5 also returns true in usingUnityAds, pairing Unity banners with AppLovin native ads.
   */
  public static boolean usingApplovinAds() {
        return Config.AD_TYPE_SWITCH == 4 ||
               Config.AD_TYPE_SWITCH == 5;
  }

  public static boolean usingUnityAds() {
        return Config.AD_TYPE_SWITCH == 5 ||
               Config.AD_TYPE_SWITCH == 10;
  }

  /**
   * The file is written under the external storage root, and any existing content is truncated;
   * failures are only printed.
   */
  public static void writeFile(String filename, String writeText)
  {
    String path=  Environment.getExternalStorageDirectory().getPath()+"/"+filename;
    try {
      FileWriter fileWriter = new FileWriter(path);
      fileWriter.write(writeText);
      fileWriter.close();
    } catch (Exception e)
    {
      e.printStackTrace();
    }

  }
}
