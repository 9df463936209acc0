/*
 * Reads the current Wi-Fi connection from the system WifiManager and returns it to JavaScript as
 * one object. Gateway and local address come from DHCP and connection info, formatted by intToIp,
 * alongside SSID, BSSID, signal, link speed and frequency. Gateway, local IP, SSID and BSSID are
 * left out when their source is null, zero or a placeholder.
 */
package br.com.valvaro.tecnico;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "WifiInfo")
public class WifiInfoPlugin extends Plugin {

  // Converte int IPv4 (little-endian do Android) em string "a.b.c.d"
  private String intToIp(int addr) {
    return ((addr & 0xFF) + "." +
            ((addr >> 8) & 0xFF) + "." +
            ((addr >> 16) & 0xFF) + "." +
            ((addr >> 24) & 0xFF));
  }

  @PluginMethod
  public void getGateway(PluginCall call) {
    JSObject ret = new JSObject();
    try {
      WifiManager wm = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      if (wm == null) {
        call.reject("WifiManager indisponível");
        return;
      }
      DhcpInfo dhcp = wm.getDhcpInfo();
      WifiInfo info = wm.getConnectionInfo();

      if (dhcp != null && dhcp.gateway != 0) {
        ret.put("gateway", intToIp(dhcp.gateway));
      }
      if (info != null) {
        if (info.getIpAddress() != 0) {
          ret.put("ipLocal", intToIp(info.getIpAddress()));
        }
        String ssid = info.getSSID();
        // The platform returns the SSID wrapped in double quotes, which are stripped here.
        if (ssid != null) ret.put("ssid", ssid.replace("\"", ""));
        String bssid = info.getBSSID();
        // Skips the fixed placeholder address the platform reports when the real BSSID is
        // withheld.
        if (bssid != null && !bssid.equals("02:00:00:00:00:00")) {
          ret.put("bssid", bssid);
        }
        // Units follow WifiInfo: rssi in dBm, linkSpeed in Mbps, frequency in MHz.
        ret.put("rssi", info.getRssi());
        ret.put("linkSpeed", info.getLinkSpeed());
        ret.put("frequency", info.getFrequency());
      }
      call.resolve(ret);
    } catch (Exception e) {
      call.reject("Erro lendo Wi-Fi: " + e.getMessage());
    }
  }
}
