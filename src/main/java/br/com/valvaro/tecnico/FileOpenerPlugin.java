/*
 * Opens a file the app has saved in another app. The path from the web layer is turned into a
 * content URI through the app's FileProvider, and an ACTION_VIEW intent that grants read access is
 * started. The call resolves once the activity starts. It rejects when the path is missing, the
 * file does not exist, or no app can handle the intent.
 */
package br.com.valvaro.tecnico;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

/**
 * Plugin Capacitor: FileOpener
 * - open: abre em outro app um arquivo salvo pelo app, via FileProvider (xml/file_paths)
 */
@CapacitorPlugin(name = "FileOpener")
public class FileOpenerPlugin extends Plugin {

  @PluginMethod
  public void open(PluginCall call) {
    String path = call.getString("path");
    if (path == null || path.isEmpty()) {
      call.reject("path obrigatório");
      return;
    }
    // Files from the web layer come as file:// URIs.
    File file = new File(path.startsWith("file://") ? Uri.parse(path).getPath() : path);
    if (!file.exists()) {
      call.reject("arquivo não encontrado");
      return;
    }
    // The authority is the package name plus ".fileprovider", so it must match the provider the
    // app declares. The file must also lie under one of that provider's shared paths.
    Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", file);
    // Without mimeType, the FileProvider's type for the file's extension is used.
    String mimeType = call.getString("mimeType", getContext().getContentResolver().getType(uri));

    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(uri, mimeType);
    // Without this grant the receiving app could not read the content URI, since the file stays
    // private to this app.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    try {
      getContext().startActivity(intent);
      call.resolve();
    } catch (ActivityNotFoundException e) {
      call.reject("nenhum app para abrir o arquivo");
    }
  }
}
