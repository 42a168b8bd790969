package com.evnodex.monitor.api;

import android.os.Handler;

import com.evnodex.monitor.AppPreferences;
import com.evnodex.monitor.api.covia.CameraManager;
import com.evnodex.monitor.util.LoggingAndAnalytics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ApiServerManager {

  public static enum ServerType {
    API_NO_WAIT,
    API,
    PUSH
  }

  private static final String TAG = "ApiServerManager";

  private static String currentServerHost, currentServerCertHash = "*";
  private static LinkedHashMap<String, String> apiServers = new LinkedHashMap<>();
  private static String currentPushServerHost, currentPushServerCertHash = "*";
  private static LinkedHashMap<String, String> pushServers = new LinkedHashMap<>();
  private static Map<String, Integer> retriesCounters = new HashMap<>();

  static int lastRetryDelay = 0;  // in seconds
  static int retryDelay = 1;      // in seconds

  ApiServerManager() {

  }

  /**
   * Stored lists are applied first so a current host is set before the web request answers; a
   * successful fetch then replaces both lists.
   */
  public static void loadServers(ApiListener listener) {
    apiServers = AppPreferences.getApiServers();
    if (apiServers == null) {
      apiServers = new LinkedHashMap<>(1);
      apiServers.put("api.cloud-backend.example", "*");  // add default server as fallback
    }
    cycleCurrentServerToNextAvailableServer(ServerType.API);  // set first server as current

    pushServers = AppPreferences.getPushServers();
    if (pushServers == null) {
      pushServers = new LinkedHashMap<>(1);
      pushServers.put("push.cloud-backend.example:444", "*");  // add default server as fallback
    }
    cycleCurrentServerToNextAvailableServer(ServerType.PUSH);  // set first server as current

    loadServersFromWeb(listener);
  }

  public static int getNumServers(ServerType serverType) {
    return ((serverType == ServerType.API) ? apiServers.size() : pushServers.size());
  }

  /**
   * Moves to the entry after the current host and wraps to the first. If the current host is null
   * or not in the list, the first entry is chosen, so a one-entry list sets its host. With no
   * entry nothing changes, so getHost keeps returning the built-in default while the host is null.
   */
  public static void cycleCurrentServerToNextAvailableServer(ServerType serverType) {
    if (serverType == ServerType.API || serverType == ServerType.API_NO_WAIT) {

      if (apiServers != null && apiServers.size() > 0) {  // there is a list of servers
        boolean isNext = false;
        boolean found = false;
        Set set = apiServers.entrySet();
        Iterator iterator = set.iterator();
        while (iterator.hasNext()) {
          Map.Entry mentry = (Map.Entry) iterator.next();
          if (isNext) {
            currentServerHost = (String) mentry.getKey();
            currentServerCertHash = (String) mentry.getValue();
            found = true;
            break;
          } else if (((String) mentry.getKey()).equals(currentServerHost)) {
            isNext = true;
          }
        }
        if (!found) {  // if this was the last one on the list retrieve the first key/value pair from the list
          set = apiServers.entrySet();
          iterator = set.iterator();
          if (iterator.hasNext()) {
            Map.Entry mentry = (Map.Entry) iterator.next();
            currentServerHost = (String) mentry.getKey();
            currentServerCertHash = (String) mentry.getValue();
          }
        }

      }
    } else {
      if (pushServers != null && pushServers.size() > 0) {  // there is a list of servers
        boolean isNext = false;
        boolean found = false;
        Set set = pushServers.entrySet();
        Iterator iterator = set.iterator();
        while (iterator.hasNext()) {
          Map.Entry mentry = (Map.Entry) iterator.next();
          if (isNext) {
            currentPushServerHost = (String) mentry.getKey();
            currentPushServerCertHash = (String) mentry.getValue();
            found = true;
            break;
          } else if (((String) mentry.getKey()).equals(currentPushServerHost)) {
            isNext = true;
          }
        }
        if (!found) {  // if this was the last one on the list retrieve the first key/value pair from the list
          set = pushServers.entrySet();
          iterator = set.iterator();
          if (iterator.hasNext()) {
            Map.Entry mentry = (Map.Entry) iterator.next();
            currentPushServerHost = (String) mentry.getKey();
            currentPushServerCertHash = (String) mentry.getValue();
          }
        }

      }

    }
  }

  public static void loadServersFromWeb(final ApiListener listener) {
    Api.getListOfAvailableServers(new ACJsonHttpResponseHandler() {
      @Override
      public void onRecoverableFailure(Throwable throwable) {
        if (CameraManager.isApMode()) {
          if (listener != null) {
            listener.onFailure(new Exception("AP mode enabled"));  // dummy exception
          }
        } else {
          ApiServerManager.cycleCurrentServerToNextAvailableServer(ServerType.API_NO_WAIT);// if the list of servers is loaded from the server choose the next one on the list

          // delays grow as a Fibonacci sequence
          int previousDelay = lastRetryDelay;
          lastRetryDelay = retryDelay;
          retryDelay = lastRetryDelay + previousDelay;

          LoggingAndAnalytics.log(ApiServerManager.TAG, "Waiting " + retryDelay + " seconds for next retry.");
          // new Handler() binds to the calling thread's Looper, so this callback must run on a
          // thread that has one.
          new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
              ApiServerManager.loadServersFromWeb(listener);  // load servers recursively
            }
          }, lastRetryDelay * 1000);
        }
      }

      @Override
      public void onUnrecoverableFailure(Throwable throwable) {
        // Resets the backoff so the next round of failures starts again at 1 second.
        lastRetryDelay = 0;
        retryDelay = 1;
        if (listener != null) {
          listener.onFailure(throwable);
        }
      }

      @Override
      public void onCompleteSuccess() {
        lastRetryDelay = 0;
        retryDelay = 1;
        JSONArray servers = this.getResponseArray();
        // Both lists are replaced outright, even if the response holds no entry of a type. A
        // duplicate host keeps its first position but takes the last cert_hash.
        apiServers = new LinkedHashMap<String, String>();
        pushServers = new LinkedHashMap<String, String>();
        JSONObject server;

        for (int i = 0; i < servers.length(); i++) {
          // A malformed entry is skipped without aborting the rest. Types other than "API" and
          // "Push" are ignored.
          try {
            server = servers.getJSONObject(i);
            if ("API".equals(server.getString("server_type"))) {
              apiServers.put(server.getString("host"), server.getString("cert_hash"));
            } else if ("Push".equals(server.getString("server_type"))) {
              pushServers.put(server.getString("host"), server.getString("cert_hash"));
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
        AppPreferences.setApiServers(apiServers);
        // This advances past the current host if it appears in the new list, so success also moves
        // to the next server.
        cycleCurrentServerToNextAvailableServer(ServerType.API);
        AppPreferences.setPushServers(pushServers);
        cycleCurrentServerToNextAvailableServer(ServerType.PUSH);

        if (listener != null) {
          listener.onSuccess(null);
        }
      }
    });
  }

  /**
   * A request id that was never set counts as 0 tries.
   */
  public static int getRetryCounter(String id) {
    Integer counterObject = retriesCounters.get(id);
    return ((counterObject == null) ? 0 : counterObject);
  }

  public static void setRetryCounter(String id, int tries) {
    retriesCounters.put(id, tries);
  }

  public static String getHost(ServerType serverType) {
    if (serverType == ServerType.API) {
      return (currentServerHost == null) ? "api.cloud-backend.example" : currentServerHost;
    } else {
      return (currentPushServerHost == null) ? "push.cloud-backend.example:444" : currentPushServerHost;
    }
  }

  public static String getCertificateHash(ServerType serverType) {
    return ((serverType == ServerType.API) ? currentServerCertHash : currentPushServerCertHash);
  }

}
