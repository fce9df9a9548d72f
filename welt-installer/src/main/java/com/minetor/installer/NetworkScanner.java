/*
 * Finds hosts that accept TCP connections on port 5555 across the device's local IPv4 /24
 * networks. scan first collects network prefixes from the active Wi-Fi or Ethernet link and from
 * interfaces with matching names, and caps them at four. It then probes hosts 1 to 254 of each
 * prefix in parallel and reports each successful connection to the Listener. valid separately
 * checks a typed address.
 */
package com.minetor.installer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

// Перебор /24 для Wi-Fi/Ethernet.  Адрес, к которому не удалось подключиться,
// просто не сообщается.
public final class NetworkScanner {
    public interface Listener { void found(String address); void message(String text); }

    public static boolean valid(String address) {
        if (address == null || !address.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) return false;
        for (String part : address.split("\\.")) {
            if (Integer.parseInt(part) > 255) return false;
        }
        int first = Integer.parseInt(address.split("\\.")[0]);
        return first > 0 && first != 127 && first < 224;
    }

    private static void add(Set<String> prefixes, InetAddress address) {
        if (!(address instanceof Inet4Address) || address.isLoopbackAddress()
                || address.isLinkLocalAddress()) return;
        String text = address.getHostAddress();
        prefixes.add(text.substring(0, text.lastIndexOf('.') + 1));
    }

    public static void scan(Context context, Listener listener) throws Exception {
        Set<String> prefixes = new LinkedHashSet<>();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = manager.getActiveNetwork();
        if (network != null) {
            NetworkCapabilities caps = manager.getNetworkCapabilities(network);
            LinkProperties props = manager.getLinkProperties(network);
            if (caps != null && props != null && (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) {
                for (LinkAddress link : props.getLinkAddresses()) add(prefixes, link.getAddress());
            }
        }
        // Interfaces whose names match the pattern add prefixes even when they are not the active
        // network, as long as they are up and not loopback.
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces != null && interfaces.hasMoreElements()) {
            NetworkInterface face = interfaces.nextElement();
            String name = face.getName().toLowerCase(Locale.US);
            if (!face.isUp() || face.isLoopback()
                    || !name.matches("(wlan|swlan|wifi|softap|ap|eth|en|rndis|usb).*")) continue;
            Enumeration<InetAddress> addresses = face.getInetAddresses();
            while (addresses.hasMoreElements()) add(prefixes, addresses.nextElement());
        }
        if (prefixes.isEmpty()) throw new IOException(
                "Нет локальной сети Wi-Fi/Ethernet. Подключите телефон и ГУ к одной сети или включите точку доступа телефона.");
        if (prefixes.size() > 4) throw new IOException(
                "Обнаружено более четырёх локальных сетей. Используйте ручной IP.");
        // At most four prefixes means at most 4 × 254 = 1016 probes; addresses .0 and .255 are
        // never tried.
        listener.message("Сканирую TCP 5555, не более 254 адресов на локальную сеть: " + prefixes
                + ". Для другого сегмента укажите IP вручную.");
        // With 32 threads and a 450 ms connect timeout, the worst case when every probe times out
        // is about ceil(1016 / 32) × 0.45 s ≈ 14.4 s.
        ExecutorService pool = Executors.newFixedThreadPool(32);
        List<Future<?>> tasks = new ArrayList<>();
        try {
            for (String prefix : prefixes) {
                for (int i = 1; i < 255; i++) {
                    final String ip = prefix + i;
                    tasks.add(pool.submit(new Runnable() {
                        @Override public void run() {
                            try (Socket socket = new Socket()) {
                                socket.connect(new InetSocketAddress(ip, 5555), 450);
                                // found runs on pool threads, possibly concurrently and in no
                                // fixed order; any IOException, whether a timeout or a refusal,
                                // simply drops the address.
                                listener.found(ip);
                            } catch (IOException ignored) { }
                        }
                    }));
                }
            }
            // Waiting on every Future makes scan return only after all probes end; shutdownNow in
            // finally stops queued probes if the wait is interrupted.
            for (Future<?> task : tasks) task.get();
        } finally {
            pool.shutdownNow();
        }
    }
}
