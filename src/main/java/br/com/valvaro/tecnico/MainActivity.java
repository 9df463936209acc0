/*
 * Starts the Capacitor bridge activity with three native plugins registered, fixes the WebView
 * text zoom, and then asks once for whichever listed permissions are still missing. The plugin
 * registrations come before super.onCreate, because the bridge that loads them is built during
 * that call.
 */
package br.com.valvaro.tecnico;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Registering after super.onCreate would be too late for the bridge to expose these plugins to
    // JavaScript.
    registerPlugin(WifiInfoPlugin.class);
    registerPlugin(PingNativePlugin.class);
    registerPlugin(FileOpenerPlugin.class);
    super.onCreate(savedInstanceState);

    // força textZoom = 100% (ignora "Tamanho da fonte" do Android)
    if (this.bridge != null && this.bridge.getWebView() != null) {
      this.bridge.getWebView().getSettings().setTextZoom(100);
    }

    pedirPermissoes();
  }

  /**
   * Pede, logo na abertura, as permissões de microfone, câmera, localização e
   * imagens que ainda não foram concedidas.
   */
  private void pedirPermissoes() {
    List<String> faltando = new ArrayList<>();
    List<String> base = new ArrayList<>();
    base.add(Manifest.permission.RECORD_AUDIO);
    base.add(Manifest.permission.CAMERA);
    base.add(Manifest.permission.ACCESS_FINE_LOCATION);
    base.add(Manifest.permission.ACCESS_COARSE_LOCATION);
    // From Android 13 (API 33) image access is requested as READ_MEDIA_IMAGES. Older versions use
    // READ_EXTERNAL_STORAGE instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      base.add(Manifest.permission.READ_MEDIA_IMAGES);
    } else {
      base.add(Manifest.permission.READ_EXTERNAL_STORAGE);
    }
    // Keeps only permissions not yet granted, so the dialog never re-asks for ones the user
    // already allowed.
    for (String p : base) {
      if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
        faltando.add(p);
      }
    }
    // With everything granted, no request is made at all.
    if (!faltando.isEmpty()) {
      ActivityCompat.requestPermissions(this, faltando.toArray(new String[0]), 9001);
    }
  }
}
