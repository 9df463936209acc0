/*
 * Boots MainActivity under Robolectric and plays the web layer's part in sending calls. app()
 * builds the activity. call() wraps a plugin call in a bridge message with a fresh callback id.
 * post() hands that message to the androidBridge interface and polls the main looper until a reply
 * carrying that id is evaluated. The start test prints the startup state, copies the files named
 * by the files property into the app's files directory, and posts each line of the file named by
 * the calls property.
 */
package br.com.valvaro.tecnico;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/** The README's start; app() and post() play Android's and the web layer's parts for the tests too. */
@RunWith(RobolectricTestRunner.class)
public class Start {
  /**
   * Shared by every call in the JVM and raised before each use, so each reply can be matched to
   * its own message.
   */
  private static int callbackId;

  /**
   * The activity is built only after a WebView package with a version name is in place, so code
   * that asks for the current WebView package gets one.
   */
  static MainActivity app() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "131.0.6778.39";
    ShadowWebView.setCurrentWebViewPackage(webView);
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  static JSONObject post(MainActivity activity, String message) throws Exception {
    WebView webView = activity.getBridge().getWebView();
    String id = "\"callbackId\":\"" + new JSONObject(message).getString("callbackId") + "\"";
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message);
    // Tries up to 3000 times, 10 ms apart, about 30 s in all. Idling the main looper each time
    // lets posted replies run.
    for (int i = 0; i < 3000; i++, Thread.sleep(10)) {
      shadowOf(Looper.getMainLooper()).idle();
      String js = shadowOf(webView).getLastEvaluatedJavascript();
      // Drops the first 28 characters and the last one, the script wrapped around the reply's
      // JSON.
      if (js != null && js.contains(id)) return new JSONObject(js.substring(28, js.length() - 1));
    }
    throw new AssertionError("no reply to " + message);
  }

  static JSONObject call(MainActivity activity, String pluginId, String method, String options) throws Exception {
    return post(activity, "{\"callbackId\":\"" + ++callbackId + "\",\"pluginId\":\"" + pluginId
        + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
  }

  @Test
  public void start() throws Exception {
    MainActivity activity = app();
    Bridge bridge = activity.getBridge();
    for (String id : new String[] {"WifiInfo", "PingNative", "FileOpener"}) {
      System.out.println(id + " on the bridge: " + (bridge.getPlugin(id) != null));
    }
    System.out.println("text zoom " + bridge.getWebView().getSettings().getTextZoom());
    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    System.out.println("asked " + (asked == null ? "nothing" : Arrays.toString(asked.requestedPermissions) + " " + asked.requestCode));

    String files = activity.getFilesDir().getPath();
    // An unset files property splits into one empty name, which is skipped.
    for (String name : System.getProperty("files", "").split(",")) {
      if (!name.isEmpty()) Files.copy(new File(name).toPath(), new File(files, new File(name).getName()).toPath());
    }
    // The calls property must be set, since new File(null) throws. The {files} token in each line
    // becomes the files directory path.
    for (String line : Files.readAllLines(new File(System.getProperty("calls")).toPath())) {
      if (!line.isBlank()) System.out.println(post(activity, line.replace("{files}", files)));
    }
  }
}
