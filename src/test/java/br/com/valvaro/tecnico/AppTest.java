/*
 * Robolectric tests drive the app as the web layer would. Each test builds MainActivity through
 * Start.app() and sends JSON calls through Start.call(). They then check the replies, the
 * permission requests and the intents the activity started. Android services are faked through
 * shadows: a DHCP lease and Wi-Fi connection info, a removed Wi-Fi service, and the granted
 * permissions. Each test must set these before the call that reads them. The ping and scan tests
 * use the loopback address, so they run without a network.
 */
package br.com.valvaro.tecnico;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.getcapacitor.Bridge;

import java.io.File;
import java.net.InetAddress;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
  /**
   * Returns only the rejection text from the reply's error object. It fails with a JSONException
   * when the call resolved instead.
   */
  private static String error(MainActivity activity, String plugin, String method, String options) throws Exception {
    return Start.call(activity, plugin, method, options).getJSONObject("error").getString("message");
  }

  @Test
  public void startRegistersThePluginsForcesTheZoomAndAsksTheMissingPermissions() {
    // Camera is granted in advance, so it must be left out of the request, while the other four
    // are still asked for.
    shadowOf(getApplication()).grantPermissions(CAMERA);
    MainActivity activity = Start.app();
    Bridge bridge = activity.getBridge();
    for (String id : new String[] {"WifiInfo", "PingNative", "FileOpener"}) assertNotNull(bridge.getPlugin(id));
    assertEquals(100, bridge.getWebView().getSettings().getTextZoom());
    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    assertEquals(9001, asked.requestCode);
    assertArrayEquals(new String[] {RECORD_AUDIO, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, READ_MEDIA_IMAGES},
        asked.requestedPermissions);
  }

  @Test
  public void startAsksNothingWhenAllAreGranted() {
    shadowOf(getApplication()).grantPermissions(RECORD_AUDIO, CAMERA, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION,
        READ_MEDIA_IMAGES);
    // With all five granted, no request is made at all, so the last request stays null.
    assertNull(shadowOf(Start.app()).getLastRequestedPermission());
  }

  /**
   * Builds the app first, then loads the shadow WifiManager with a lease whose gateway is the
   * given int. It also sets connection info with fixed SSID, RSSI, link speed and frequency before
   * calling getGateway. A null ip leaves the local address unset.
   */
  private static JSONObject getGateway(int gateway, String ip, String bssid) throws Exception {
    MainActivity activity = Start.app();
    WifiManager wm = getApplication().getSystemService(WifiManager.class);
    DhcpInfo dhcp = new DhcpInfo();
    dhcp.gateway = gateway;
    shadowOf(wm).setDhcpInfo(dhcp);
    WifiInfo info = ShadowWifiInfo.newInstance();
    ShadowWifiInfo radio = shadowOf(info);
    if (ip != null) radio.setInetAddress(InetAddress.getByName(ip));
    radio.setSSID("Oficina");
    radio.setBSSID(bssid);
    radio.setRssi(-55);
    radio.setLinkSpeed(144);
    radio.setFrequency(5180);
    shadowOf(wm).setConnectionInfo(info);
    return Start.call(activity, "WifiInfo", "getGateway", "{}").getJSONObject("data");
  }

  @Test
  public void getGatewayAnswersTheLeaseAndTheConnection() throws Exception {
    JSONObject data = getGateway(0x0101A8C0, "192.168.1.23", "aa:bb:cc:dd:ee:ff");
    // Comparing the whole string pins the key order as well as the values.
    assertEquals("{\"gateway\":\"192.168.1.1\",\"ipLocal\":\"192.168.1.23\",\"ssid\":\"Oficina\",\"bssid\":\"aa:bb:cc:dd:ee:ff\","
        + "\"rssi\":-55,\"linkSpeed\":144,\"frequency\":5180}", data.toString());
  }

  @Test
  public void getGatewayLeavesOutZeroAddressesAndTheBssidPlaceholderAndRejectsWithoutWifiManager() throws Exception {
    // A zero gateway, no local address, and the all-zero-but-one BSSID must each leave their key
    // out rather than send an empty value.
    JSONObject data = getGateway(0, null, "02:00:00:00:00:00");
    assertFalse(data.has("gateway") || data.has("ipLocal") || data.has("bssid"));
    // Removing the Wi-Fi service makes the plugin find no WifiManager, and the call must be
    // rejected with its message.
    Shadow.<ShadowContextImpl>extract(getApplication().getBaseContext()).removeSystemService(Context.WIFI_SERVICE);
    assertEquals("WifiManager indisponível", error(Start.app(), "WifiInfo", "getGateway", "{}"));
  }

  @Test
  public void pingAnswersTheTimesWithTheLargestDropped() throws Exception {
    JSONObject data = Start.call(Start.app(), "PingNative", "ping", "{\"host\":\"127.0.0.1\"}")
        .getJSONObject("data");
    assertTrue(data.getBoolean("ok"));
    assertEquals(3, data.getInt("samples"));
    double min = data.getDouble("min"), max = data.getDouble("max"), ms = data.getDouble("ms");
    // The reported time must lie between the fastest and slowest sample, and jitter must equal
    // their spread.
    assertTrue(min <= ms && ms <= max);
    assertEquals(max - min, data.getDouble("jitter"), 1e-9);
  }

  @Test
  public void scanSubnetProbesTheGatewaysSubnet() throws Exception {
    // 3000 ms gives dropped loopback replies a second try
    JSONObject data = Start.call(Start.app(), "PingNative", "scanSubnet",
        "{\"gateway\":\"127.0.0.1\",\"timeoutMs\":3000}").getJSONObject("data");
    // The count is fixed at 254 however many hosts answer. Only active lists the repliers, which
    // here include the loopback gateway itself.
    assertEquals(254, data.getInt("count"));
    assertTrue(data.getJSONArray("active").toString().contains("\"127.0.0.1\""));
    assertEquals("127.0.0.1", data.getString("gateway"));
  }

  @Test
  public void badHostOrGatewayIsRejected() throws Exception {
    MainActivity activity = Start.app();
    assertEquals("host obrigatório", error(activity, "PingNative", "ping", "{}"));
    // An address followed by a semicolon and a command must be rejected as invalid rather than
    // passed on.
    assertEquals("host inválido", error(activity, "PingNative", "ping", "{\"host\":\"127.0.0.1;reboot\"}"));
    assertEquals("gateway inválido", error(activity, "PingNative", "scanSubnet", "{\"gateway\":\"abc\"}"));
  }

  @Test
  public void openViewsTheFileThroughTheFileProvider() throws Exception {
    MainActivity activity = Start.app();
    File file = new File(activity.getFilesDir(), "relatorio.pdf");
    assertTrue(file.createNewFile());
    String options = "{\"path\":\"file://" + file + "\",\"mimeType\":\"application/pdf\"}";
    assertTrue(Start.call(activity, "FileOpener", "open", options).getBoolean("success"));
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    // The authority is the package name plus ".fileprovider", and the app's files directory is
    // exposed under the "files" segment.
    assertEquals("content://br.com.valvaro.tecnico.fileprovider/files/relatorio.pdf", view.getDataString());
    assertEquals("application/pdf", view.getType());
    assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
  }

  @Test
  public void openRejectsAMissingPathOrFile() throws Exception {
    MainActivity activity = Start.app();
    assertEquals("path obrigatório", error(activity, "FileOpener", "open", "{}"));
    String options = "{\"path\":\"" + activity.getFilesDir() + "/nada.pdf\"}";
    assertEquals("arquivo não encontrado", error(activity, "FileOpener", "open", options));
  }
}
