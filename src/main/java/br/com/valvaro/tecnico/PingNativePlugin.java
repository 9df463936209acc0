/*
 * Provides two network probes callable from JavaScript. ping starts the system ping binary as a
 * child process and reads its merged output line by line. It extracts round-trip times with
 * TIME_RE and resolves with mean, spread and extremes, or with the raw text when no time was
 * found. scanSubnet probes hosts .1 to .254 of the gateway's first three octets in parallel.
 * Responders are gathered into a locked list and counter that are read after a bounded wait.
 */
package br.com.valvaro.tecnico;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

/**
 * Plugin Capacitor: PingNative
 * - ping: executa /system/bin/ping no host informado (host/IP/hostname)
 * - scanSubnet: varre os IPs 1..254 da rede /24 do gateway
 */
@CapacitorPlugin(name = "PingNative")
public class PingNativePlugin extends Plugin {

  /**
   * Captures the number after "time=" or "time<" before "ms". For example, "icmp_seq=1 ttl=117
   * time=14.2 ms" yields 14.2.
   */
  private static final Pattern TIME_RE = Pattern.compile("time[=<]([0-9]+(?:\\.[0-9]+)?)\\s*ms");

  @PluginMethod
  public void ping(PluginCall call) {
    String host = call.getString("host");
    if (host == null || host.isEmpty()) {
      call.reject("host obrigatório");
      return;
    }
    int count = call.getInt("count", 4);
    int timeoutSec = call.getInt("timeoutSec", 2);
    // Only letters, digits, '.', '_', ':' and '-' are accepted, so names with spaces or other
    // symbols are rejected before any process starts.
    if (!host.matches("^[a-zA-Z0-9._:\\-]+$")) {
      call.reject("host inválido");
      return;
    }
    // Out-of-range values fall back to the default rather than being clamped, so count 50 becomes
    // 4, not 20.
    if (count < 1 || count > 20) count = 4;
    if (timeoutSec < 1 || timeoutSec > 10) timeoutSec = 2;

    Process proc = null;
    try {
      // Arguments go to ProcessBuilder as a list, not through a shell. -c sets the number of
      // echoes and -W the per-reply wait in seconds.
      ProcessBuilder pb = new ProcessBuilder("/system/bin/ping", "-c", String.valueOf(count), "-W", String.valueOf(timeoutSec), host);
      // Merging stderr means error text from ping also lands in the raw output returned when no
      // times parse.
      pb.redirectErrorStream(true);
      proc = pb.start();

      StringBuilder out = new StringBuilder();
      BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
      String line;
      List<Double> tempos = new ArrayList<>();
      // Reading stops when ping exits and closes its output. Lines without a time are kept only in
      // the raw text.
      while ((line = reader.readLine()) != null) {
        out.append(line).append('\n');
        Matcher m = TIME_RE.matcher(line);
        if (m.find()) {
          try {
            double ms = Double.parseDouble(m.group(1));
            tempos.add(ms);
          } catch (Exception ignore) {}
        }
      }
      // The exit code is not inspected, so success is decided purely by whether any time was
      // parsed.
      proc.waitFor();

      JSObject ret = new JSObject();
      // Total failure to get replies still resolves, with ok false, so JavaScript can show the raw
      // output.
      if (tempos.isEmpty()) {
        ret.put("ok", false);
        ret.put("raw", out.toString());
        call.resolve(ret);
        return;
      }
      // com 4 ou mais amostras descarta a maior
      if (tempos.size() >= 4) {
        // Sorting puts the largest sample last so it can be dropped.
        Collections.sort(tempos);
        tempos.remove(tempos.size() - 1);
      }
      double min = Double.MAX_VALUE, max = -1, soma = 0;
      for (double t : tempos) { soma += t; if (t < min) min = t; if (t > max) max = t; }
      // Example: samples 12, 15, 11, 40 sort to 11, 12, 15, 40. Dropping 40 leaves a mean of 12.67
      // and a jitter of 15 - 11 = 4.
      double media = soma / tempos.size();
      double jitter = max - min;

      ret.put("ok", true);
      ret.put("ms", media);
      ret.put("jitter", jitter);
      ret.put("samples", tempos.size());
      ret.put("min", min);
      ret.put("max", max);
      call.resolve(ret);
    } catch (Exception e) {
      call.reject("ping falhou: " + e.getMessage());
    } finally {
      // Runs on every path, so the child process is killed even when reading or parsing threw.
      if (proc != null) proc.destroy();
    }
  }

  @PluginMethod
  public void scanSubnet(PluginCall call) {
    String gateway = call.getString("gateway");
    if (gateway == null || !gateway.matches("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$")) {
      call.reject("gateway inválido");
      return;
    }
    int timeoutMs = call.getInt("timeoutMs", 600);
    if (timeoutMs < 100 || timeoutMs > 3000) timeoutMs = 600;

    String[] octs = gateway.split("\\.");
    String base = octs[0] + "." + octs[1] + "." + octs[2] + ".";

    final int pingTimeoutMs = timeoutMs;
    ExecutorService pool = Executors.newFixedThreadPool(64);
    List<Future<String>> futs = new ArrayList<>();
    final AtomicInteger count = new AtomicInteger(0);
    final List<String> ativos = Collections.synchronizedList(new ArrayList<>());

    // 254 tasks on 64 threads run in about four waves. At 600 ms per unanswered probe, that is
    // roughly 2.4 s in the worst case.
    for (int i = 1; i <= 254; i++) {
      final String ip = base + i;
      futs.add(pool.submit(() -> {
        try {
          InetAddress addr = InetAddress.getByName(ip);
          if (addr.isReachable(pingTimeoutMs)) {
            // Counter and list change under the same lock that guards the final read, so count
            // always equals the list size.
            synchronized (ativos) {
              count.incrementAndGet();
              ativos.add(ip);
            }
            return ip;
          }
        } catch (Exception ignore) {}
        return null;
      }));
    }
    pool.shutdown();
    try {
      // Waits at most twice the timeout plus 2 s (600 ms gives 3200 ms). Results come from ativos
      // and count, so probes still running then are left out and cancelled.
      pool.awaitTermination(timeoutMs * 2 + 2000, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      // interrompido
    }
    pool.shutdownNow();

    JSObject ret = new JSObject();
    synchronized (ativos) {
      ret.put("count", count.get());
      // The list is in reply order, not address order.
      ret.put("active", new JSONArray(ativos));
    }
    ret.put("gateway", gateway);
    call.resolve(ret);
  }
}
