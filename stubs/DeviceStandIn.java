/*
 * A stand-in for real devices, which cannot be had here. It is not part of the
 * program: it plays one NECID device (UDP port 4800, its log served over HTTP on
 * port 80 of its own IP address) and one HICP device (UDP port 3250) on this
 * machine's loopback, so that the program's jobs can run against it. Every answer
 * is computed from the devices' state and the request; each request handled is
 * printed on one line.
 *
 * Start (as root, for port 80):  java stubs/DeviceStandIn.java [key=value ...]
 * The keys and their defaults are in DEFAULTS below.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;

public class DeviceStandIn {

    public static final String[][] DEFAULTS = {
        {"listen", "127.0.0.1"},
        {"necid.mac", "02-00-00-00-48-01"},
        {"necid.ip", "127.0.0.2"},
        {"necid.mask", "255.0.0.0"},
        {"necid.gateway", "127.0.0.1"},
        {"necid.host", "necid-device"},
        {"necid.dns1", "127.0.0.53"},
        {"necid.dns2", "0.0.0.0"},
        {"necid.dhcp", "OFF"},
        {"necid.location", "Test bench"},
        {"necid.password", "secret"},
        {"hicp.mac", "02-00-00-00-32-01"},
        {"hicp.ip", "127.0.0.3"},
        {"hicp.mask", "255.0.0.0"},
        {"hicp.gateway", "127.0.0.1"},
        {"hicp.host", "hicp-device"},
        {"hicp.dns1", "127.0.0.53"},
        {"hicp.dns2", "0.0.0.0"},
        {"hicp.dhcp", "OFF"},
        {"hicp.pswd", "ON"},
        {"hicp.password", "secret"},
        {"hicp.protocol", "1.10"},
        {"hicp.fbtype", "STAND-IN"},
        {"hicp.version", "1.0.0"},
    };

    // The errno a NECID device answers a configuration with a wrong password.
    public static final int ERRNO_WRONG_PASSWORD = 1;

    public static void main(String[] args) throws IOException {
        Map<String, String> settings = new LinkedHashMap<>();
        for (String[] d : DEFAULTS) {
            settings.put(d[0], d[1]);
        }
        for (String arg : args) {
            String[] kv = arg.split("=", 2);
            if (kv.length != 2 || !settings.containsKey(kv[0])) {
                throw new IllegalArgumentException("unknown setting: " + arg);
            }
            settings.put(kv[0], kv[1]);
        }
        NecidDevice necid = new NecidDevice(settings);
        HicpDevice hicp = new HicpDevice(settings);
        necid.serveLog();
        serveUdp("NECID", settings.get("listen"), 4800, necid::handle);
        serveUdp("HICP", settings.get("listen"), 3250, hicp::handle);
        System.out.println("stand-in ready: " + settings);
    }

    static void print(String protocol, SocketAddress from, String what) {
        System.out.println(String.format("%s %s from %s: %s", LocalDateTime.now().withNano(0), protocol, from, what));
    }

    // Answers each datagram on host:port with what the handler returns, if anything.
    static void serveUdp(String name, String host, int port,
                         BiFunction<byte[], SocketAddress, byte[]> handler) throws IOException {
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(host, port));
        new Thread(() -> {
            byte[] buffer = new byte[2048];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    byte[] data = java.util.Arrays.copyOf(packet.getData(), packet.getLength());
                    byte[] reply = handler.apply(data, packet.getSocketAddress());
                    if (reply != null) {
                        socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                    }
                } catch (IOException ex) {
                    System.out.println(name + ": " + ex);
                }
            }
        }, name).start();
    }

    static byte[] address(String text) {
        try {
            return InetAddress.getByName(text).getAddress();
        } catch (IOException ex) {
            throw new IllegalArgumentException("not an IPv4 address: " + text);
        }
    }

    static String address(byte[] b, int offset) {
        return String.format("%d.%d.%d.%d", b[offset] & 0xFF, b[offset + 1] & 0xFF,
                             b[offset + 2] & 0xFF, b[offset + 3] & 0xFF);
    }

    // Reads a NUL-padded text field.
    static String text(byte[] b, int offset, int length) {
        String s = new String(b, offset, length, StandardCharsets.US_ASCII);
        int end = s.indexOf('\0');
        return end < 0 ? s : s.substring(0, end);
    }

    static String mac(byte[] b, int offset) {
        return String.format("%02x-%02x-%02x-%02x-%02x-%02x", b[offset], b[offset + 1], b[offset + 2],
                             b[offset + 3], b[offset + 4], b[offset + 5]);
    }

    /** The NECID device: answers searches and configurations, prints beeps, serves its log. */
    static class NecidDevice {
        private final String mac;
        private String ip;
        private String mask;
        private String gateway;
        private String host;
        private String dns1;
        private String dns2;
        private boolean dhcp;
        private final String location;
        private final String password;
        private final StringBuilder log = new StringBuilder("time,what,from\n");
        private HttpServer http;

        NecidDevice(Map<String, String> s) {
            mac = s.get("necid.mac").toLowerCase();
            ip = s.get("necid.ip");
            mask = s.get("necid.mask");
            gateway = s.get("necid.gateway");
            host = s.get("necid.host");
            dns1 = s.get("necid.dns1");
            dns2 = s.get("necid.dns2");
            dhcp = "ON".equals(s.get("necid.dhcp"));
            location = s.get("necid.location");
            password = s.get("necid.password");
        }

        private synchronized void log(String what, Object from) {
            log.append(LocalDateTime.now().withNano(0)).append(',').append(what).append(',').append(from).append('\n');
        }

        synchronized byte[] handle(byte[] data, SocketAddress from) {
            int type = data.length > 0 ? data[0] & 0xFF : -1;
            int length = data.length >= 4 ? ByteBuffer.wrap(data, 2, 2).getShort() & 0xFFFF : -1;
            if (length != data.length) {
                print("NECID", from, "ignored a packet of type " + type + " whose length field does not match");
                return null;
            }
            if (type == 0x01) {
                log("search", from);
                print("NECID", from, "search, answered with " + mac + " " + ip);
                return reply();
            }
            if (type == 0x12 && data.length == 89) {
                if (!mac.equals(mac(data, 14))) {
                    print("NECID", from, "configuration for " + mac(data, 14) + ", not this device");
                    return null;
                }
                log("configuration", from);
                if (!password.equals(text(data, 73, 16))) {
                    print("NECID", from, "configuration with a wrong password, answered errno " + ERRNO_WRONG_PASSWORD);
                    ByteBuffer b = ByteBuffer.allocate(8);
                    b.put((byte) 0x92).put((byte) 1).putShort((short) 8);
                    b.order(ByteOrder.LITTLE_ENDIAN).putInt(ERRNO_WRONG_PASSWORD);
                    return b.array();
                }
                String oldIp = ip;
                ip = address(data, 20);
                mask = address(data, 24);
                gateway = address(data, 28);
                host = text(data, 32, 32);
                dns1 = address(data, 64);
                dns2 = address(data, 68);
                dhcp = data[72] == 1;
                print("NECID", from, String.format("configured: ip %s, mask %s, gateway %s, host %s, dns %s %s, dhcp %s",
                                                   ip, mask, gateway, host, dns1, dns2, dhcp ? "ON" : "OFF"));
                if (!ip.equals(oldIp)) {
                    serveLog();
                }
                return reply();
            }
            if (type == 0x13 && data.length == 21) {
                log("beep", from);
                print("NECID", from, String.format("beep for %s%s, count %d", mac(data, 14),
                                                   mac.equals(mac(data, 14)) ? "" : " (not this device)", data[20] & 0xFF));
                return null;
            }
            print("NECID", from, "ignored a packet of type " + type + " and length " + data.length);
            return null;
        }

        // A type 0x92 answer with the whole state.
        private byte[] reply() {
            ByteBuffer b = ByteBuffer.allocate(123);
            b.put((byte) 0x92).put((byte) 0).putShort((short) b.capacity()).putInt(0);
            b.putInt(0x12710080).putShort((short) 0x1271);
            for (String part : mac.split("-")) {
                b.put((byte) Integer.parseInt(part, 16));
            }
            b.put(address(ip)).put(address(mask)).put(address(gateway));
            b.put(host.getBytes(StandardCharsets.US_ASCII), 0, Math.min(32, host.length()));
            b.position(64);
            b.put(address(dns1)).put(address(dns2)).put((byte) (dhcp ? 1 : 0));
            b.put(location.getBytes(StandardCharsets.US_ASCII), 0, Math.min(50, location.length()));
            return b.array();
        }

        // Serves GET /cgi-bin/log.csv on port 80 of the device's IP address, and nothing else.
        synchronized void serveLog() {
            if (http != null) {
                http.stop(0);
                http = null;
            }
            try {
                http = HttpServer.create(new InetSocketAddress(ip, 80), 0);
            } catch (IOException ex) {
                System.out.println("NECID: cannot serve the log on " + ip + ":80: " + ex);
                return;
            }
            http.createContext("/", this::handleHttp);
            http.start();
            System.out.println("NECID: log served at http://" + ip + "/cgi-bin/log.csv");
        }

        private void handleHttp(HttpExchange exchange) throws IOException {
            String path = exchange.getRequestURI().getPath();
            InetSocketAddress from = exchange.getRemoteAddress();
            byte[] body = new byte[0];
            int status = 404;
            if ("GET".equals(exchange.getRequestMethod()) && "/cgi-bin/log.csv".equals(path)) {
                log("log download", from);
                synchronized (this) {
                    body = log.toString().getBytes(StandardCharsets.US_ASCII);
                }
                status = 200;
                exchange.getResponseHeaders().set("Content-Type", "text/csv");
            }
            print("HTTP", from, exchange.getRequestMethod() + " " + path + ": " + status + ", " + body.length + " bytes");
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** The HICP device: answers scans, applies configurations, refuses a wrong password. */
    static class HicpDevice {
        // The scan reply's fields, in the order HICPScanResponse reads them.
        private final Map<String, String> values = new LinkedHashMap<>();
        private final String mac;
        private final String password;

        HicpDevice(Map<String, String> s) {
            mac = s.get("hicp.mac");
            password = s.get("hicp.password");
            String[][] keys = {{"Protocol version", "hicp.protocol"}, {"FB type", "hicp.fbtype"},
                               {"Module version", "hicp.version"}, {"MAC", "hicp.mac"}, {"IP", "hicp.ip"},
                               {"SN", "hicp.mask"}, {"GW", "hicp.gateway"}, {"DHCP", "hicp.dhcp"},
                               {"PSWD", "hicp.pswd"}, {"HN", "hicp.host"}, {"DNS1", "hicp.dns1"}, {"DNS2", "hicp.dns2"}};
            for (String[] k : keys) {
                values.put(k[0], s.get(k[1]));
            }
        }

        synchronized byte[] handle(byte[] data, SocketAddress from) {
            String request = new String(data, StandardCharsets.US_ASCII);
            if (request.startsWith("Module Scan")) {
                print("HICP", from, "scan, answered with " + mac + " " + values.get("IP"));
                StringBuilder reply = new StringBuilder();
                values.forEach((key, value) -> reply.append(key).append(" = ").append(value).append(';'));
                return reply.toString().getBytes(StandardCharsets.US_ASCII);
            }
            String[] fields = request.split(";");
            if (!fields[0].startsWith("Configure: ")) {
                print("HICP", from, "ignored: " + request.trim());
                return null;
            }
            String target = fields[0].substring("Configure: ".length()).trim();
            if (!target.equalsIgnoreCase(mac)) {
                print("HICP", from, "configuration for " + target + ", not this device");
                return null;
            }
            int first = 1;
            String given = null;
            if (fields.length > 1 && fields[1].startsWith("Password: ")) {
                given = fields[1].substring("Password: ".length());
                first = 2;
            }
            if ("ON".equals(values.get("PSWD")) && !password.equals(given)) {
                print("HICP", from, given == null ? "configuration without a password, refused"
                                                  : "configuration with a wrong password, refused");
                return ("Configuration of " + mac + " refused: "
                        + (given == null ? "a password is needed." : "wrong password.")).getBytes(StandardCharsets.US_ASCII);
            }
            for (int i = first; i < fields.length; i++) {
                String[] kv = fields[i].split(" = ", 2);
                if (kv.length == 2 && java.util.List.of("IP", "SN", "GW", "DHCP", "HN", "DNS1", "DNS2").contains(kv[0])) {
                    values.put(kv[0], kv[1]);
                }
            }
            print("HICP", from, String.format("configured %s: ip %s, mask %s, gateway %s, host %s, dns %s %s, dhcp %s",
                                              given == null ? "without a password" : "with a password",
                                              values.get("IP"), values.get("SN"), values.get("GW"), values.get("HN"),
                                              values.get("DNS1"), values.get("DNS2"), values.get("DHCP")));
            return null;
        }
    }
}
