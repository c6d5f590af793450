/*
 * Stand-in for the dash camera (the device itself), so the app can run against it without hardware.
 * On the host it is given (system property camera.host, default 127.0.0.1) it serves:
 *  - UDP 52100: the command link NavigationSocket talks to. Phone frames are "A5 op a b ck", device
 *    frames "A6 type b2 b3 ck" (ck = low byte of the sum of the first four bytes). Each command gets
 *    a reply from the current mode and status bits, and a status frame goes to the last sender
 *    about every 300 ms.
 *  - TCP 9080: the live stream, frames back to back (4-byte big-endian length, then a JPEG it draws
 *    itself: frame counter and time) at about 13 fps to every client.
 *  - TCP 9082: the settings control port for libicamera (NAME, PWD, CLEARPWD, REBOOT, SETRES, GETRES
 *    lines), keeping name, password and resolution as state.
 *  - TCP 9900: the pairing handshake ("KEY=VAL,..." + CRLF lines); after CMD=2 it reports its IP and
 *    its own Wi-Fi name (the name above) to the phone's TCP port 9901 with CMD=3.
 * Run alone: java stubs/device/camera/CameraDevice.java [host]
 */
package camera;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

public class CameraDevice {
    static final int UDP_PORT = 52100, STREAM_PORT = 9080, CONTROL_PORT = 9082, PAIR_PORT = 9900, PHONE_PORT = 9901;
    static final int[][] RESOLUTIONS = {{1280, 720, 30}, {640, 480, 30}}; // width, height, fps
    static final int VERSION = 123; // firmware version byte, shown by the app as "1.23"
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    /** Command frames received on UDP 52100 (5 bytes each, checksum valid), oldest first; the last 1000. */
    public final List<byte[]> received = Collections.synchronizedList(new ArrayList<>());

    /** Control-port state; name is also the camera's own Wi-Fi name. */
    public volatile String name = "HDAV_CAMERA", password = "12345678";
    public volatile int width = 640, height = 480;

    private volatile boolean stopped;
    private DatagramSocket udp;
    private ServerSocket streamServer, controlServer, pairServer;
    private final Set<Closeable> open = Collections.synchronizedSet(new HashSet<>());
    private final ScheduledExecutorService timer = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "camera-timer");
        t.setDaemon(true);
        return t;
    });

    // UDP state (guarded by this)
    private int mode = 3;       // low nibble of the state byte: 3 live, 4 menu, 5 playback, 6 playback paused
    private int bits = 0x01;    // status bits: 0x01 day, 0x02 fog, 0x04 glare, 0x08 recording, 0x80 road warning
    private SocketAddress lastSender;

    // stream state (guarded by frameLock)
    private final Object frameLock = new Object();
    private byte[] frame;
    private long frameSeq;
    private int streamClients;
    private long frameCount;

    interface Handler {
        void serve(Socket s) throws IOException;
    }

    /** Binds all ports on host and starts the daemon threads. */
    public static CameraDevice start(String host) throws IOException {
        System.setProperty("java.awt.headless", "true");
        CameraDevice d = new CameraDevice();
        try {
            InetAddress addr = InetAddress.getByName(host);
            d.udp = new DatagramSocket(null);
            d.udp.setReuseAddress(true);
            d.udp.bind(new InetSocketAddress(addr, UDP_PORT));
            d.streamServer = listen(addr, STREAM_PORT);
            d.controlServer = listen(addr, CONTROL_PORT);
            d.pairServer = listen(addr, PAIR_PORT);
        } catch (IOException e) {
            d.stop();
            throw e;
        }
        daemon("camera-udp", d::udpLoop);
        daemon("camera-stream", () -> d.acceptLoop(d.streamServer, d::streamClient));
        daemon("camera-control", () -> d.acceptLoop(d.controlServer, d::controlClient));
        daemon("camera-pairing", () -> d.acceptLoop(d.pairServer, d::pairClient));
        d.timer.scheduleAtFixedRate(d::sendStatus, 300, 300, TimeUnit.MILLISECONDS);
        d.timer.scheduleAtFixedRate(d::nextFrame, 0, 1000 / 13, TimeUnit.MILLISECONDS);
        return d;
    }

    /** Closes every socket; all threads then end. */
    public void stop() {
        stopped = true;
        timer.shutdownNow();
        close(udp);
        close(streamServer);
        close(controlServer);
        close(pairServer);
        for (Closeable c : open.toArray(new Closeable[0])) close(c);
    }

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : System.getProperty("camera.host", "127.0.0.1");
        start(host);
        log("camera on " + host + ": UDP " + UDP_PORT + " commands, TCP " + STREAM_PORT + " stream, "
                + CONTROL_PORT + " control, " + PAIR_PORT + " pairing");
        Thread.currentThread().join();
    }

    // ---- UDP 52100 ----

    private void udpLoop() {
        byte[] buf = new byte[64];
        while (!stopped) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try { udp.receive(p); } catch (IOException e) { continue; } // socket closed by stop()
            byte[] f = Arrays.copyOf(p.getData(), p.getLength());
            if (f.length != 5 || (f[0] & 0xFF) != 0xA5 || f[4] != checksum(f)) {
                log("UDP frame ignored: " + hex(f));
                continue;
            }
            synchronized (received) {
                received.add(f);
                if (received.size() > 1000) received.remove(0);
            }
            command(f, p.getSocketAddress());
        }
    }

    private synchronized void command(byte[] f, SocketAddress from) {
        lastSender = from;
        int op = f[1] & 0xFF, a = f[2] & 0xFF;
        if (op == 0x11 || (op >= 0x33 && op <= 0x38)) return; // heartbeat and time: the status ticks answer
        log("command " + hex(f) + " from " + from);
        if (op == 0x0C) {
            switch (a) {
                case 0x01: // format TF card: started, done a second later
                    send(from, 0x11, 0x14, bits);
                    later(from, 0x24);
                    return;
                case 0x02: // delete current file: deleting, deleted a second later
                    send(from, 0x11, 0x44, bits);
                    later(from, 0x54);
                    return;
                case 0x03: // version request
                    send(from, 0x11, 0x74, VERSION);
                    return;
                case 0x05: // exit menu: back to the paused playback screen
                    mode = 6;
                    for (int i = 0; i < 3; i++) send(from, 0x11, mode, bits);
                    return;
                case 0x06: // road-warning switch
                    send(from, 0x11, 0x84, bits);
                    return;
                case 0x07: bits |= 0x80; break;  // road warning on
                case 0x08: bits &= ~0x80; break; // road warning off
                default: break;
            }
        } else if (op == 0x06) {
            mode = 4; // menu key
        } else if (op == 0x07) {
            mode = 3; // browse key: live view
        } else if (op == 0x08) {
            mode = 6; // playback key: playback, paused
        } else if (op == 0x05) {
            if (mode == 5 || mode == 6) mode = 11 - mode; // play / pause
            else bits ^= 0x08;                            // start / stop recording
        } else if (op == 0x09) {
            bits ^= 0x08; // record button
        } else if (op == 0x0B || op == 0x0D) {
            // effect mode: 0B 01 glare, 0D 05 fog, any other clears both
            bits &= ~0x06;
            if (op == 0x0B) bits |= 0x04;
            else if (a == 0x05) bits |= 0x02;
        }
        send(from, 0x11, mode, bits);
    }

    private void later(SocketAddress to, int state) {
        timer.schedule(() -> {
            synchronized (this) {
                send(to, 0x11, state, bits);
            }
        }, 1, TimeUnit.SECONDS);
    }

    private synchronized void sendStatus() {
        if (lastSender == null) return;
        send(lastSender, 0x11, mode, bits);
        send(lastSender, 0x21, 0x40, 0); // image link ready
    }

    private void send(SocketAddress to, int type, int b2, int b3) {
        byte[] f = {(byte) 0xA6, (byte) type, (byte) b2, (byte) b3, 0};
        f[4] = checksum(f);
        try {
            udp.send(new DatagramPacket(f, f.length, to));
        } catch (IOException e) {
            if (!stopped) log("UDP send failed: " + e.getMessage());
        }
    }

    static byte checksum(byte[] f) {
        int sum = 0;
        for (int i = 0; i < 4; i++) sum += f[i];
        return (byte) sum;
    }

    // ---- TCP 9080: stream ----

    private void nextFrame() {
        synchronized (frameLock) {
            if (streamClients == 0) return;
        }
        try {
            int w = width, h = height;
            long n = ++frameCount;
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(20, 40, 70));
            g.fillRect(0, 0, w, h);
            g.setColor(Color.ORANGE);
            g.fillRect((int) (n * 8 % w), h - h / 8, w / 16, h / 24); // moving marker
            g.setColor(Color.WHITE);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, h / 12));
            g.drawString("frame " + n, w / 16, h / 3);
            g.drawString(LocalDateTime.now().format(TIME), w / 16, h / 2);
            g.drawString(name + "  " + w + "x" + h, w / 16, h * 2 / 3);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", out);
            synchronized (frameLock) {
                frame = out.toByteArray();
                frameSeq++;
                frameLock.notifyAll();
            }
        } catch (Exception e) {
            log("frame failed: " + e);
        }
    }

    private void streamClient(Socket s) throws IOException {
        log("stream client connected: " + s.getRemoteSocketAddress());
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
        synchronized (frameLock) {
            streamClients++;
        }
        try {
            long seen;
            synchronized (frameLock) {
                seen = frameSeq; // start with the next frame drawn
            }
            while (!stopped) {
                byte[] f;
                synchronized (frameLock) {
                    if (frameSeq == seen) frameLock.wait(1000);
                    if (frameSeq == seen) continue;
                    f = frame;
                    seen = frameSeq;
                }
                out.writeInt(f.length);
                out.write(f);
                out.flush();
            }
        } catch (InterruptedException e) {
            // ends the client
        } finally {
            synchronized (frameLock) {
                streamClients--;
            }
            log("stream client gone: " + s.getRemoteSocketAddress());
        }
    }

    // ---- TCP 9082: settings control ----

    private void controlClient(Socket s) throws IOException {
        log("control client connected: " + s.getRemoteSocketAddress());
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
        OutputStream out = s.getOutputStream();
        for (String line; (line = in.readLine()) != null; ) {
            String reply = control(line.trim());
            log("control " + line.trim() + " -> " + reply);
            out.write((reply + "\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
        }
    }

    private synchronized String control(String line) {
        String[] w = line.split(" +");
        String arg = line.indexOf(' ') < 0 ? "" : line.substring(line.indexOf(' ') + 1).trim();
        switch (w[0]) {
            case "NAME":
                if (arg.isEmpty()) return "ERR";
                name = arg;
                return "OK";
            case "PWD":
                if (arg.isEmpty()) return "ERR";
                password = arg;
                return "OK";
            case "CLEARPWD":
                password = "";
                return "OK";
            case "REBOOT":
                return "OK";
            case "SETRES":
                for (int[] r : RESOLUTIONS) {
                    if (w.length >= 3 && w[1].equals("" + r[0]) && w[2].equals("" + r[1])) {
                        width = r[0];
                        height = r[1];
                        return "OK";
                    }
                }
                return "ERR";
            case "GETRES":
                StringBuilder b = new StringBuilder("RES " + RESOLUTIONS.length);
                for (int[] r : RESOLUTIONS) b.append(' ').append(r[0]).append(' ').append(r[1]).append(' ').append(r[2]);
                return b.toString();
            default:
                return "ERR";
        }
    }

    // ---- TCP 9900: pairing, then the report to the phone's 9901 ----

    private void pairClient(Socket s) throws IOException {
        log("pairing client connected: " + s.getRemoteSocketAddress());
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
        for (String line; (line = in.readLine()) != null; ) {
            log("pairing " + line);
            Map<String, String> p = params(line);
            if ("2".equals(p.get("CMD"))) { // join the phone's hotspot
                writeLine(s.getOutputStream(), "RET=0");
                InetAddress phone = s.getInetAddress();
                String ip = s.getLocalAddress().getHostAddress();
                daemon("camera-report", () -> report(phone, ip));
            }
        }
    }

    private void report(InetAddress phone, String ip) {
        long end = System.currentTimeMillis() + 40000;
        while (!stopped && System.currentTimeMillis() < end) {
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(phone, PHONE_PORT), 500);
            } catch (IOException e) {
                close(s);
                try { Thread.sleep(500); } catch (InterruptedException ie) { return; }
                continue;
            }
            open.add(s);
            try {
                log("reporting to " + phone.getHostAddress() + ":" + PHONE_PORT);
                writeLine(s.getOutputStream(), "CMD=3,IP=" + ip + ",SSID=" + name);
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
                for (String line; (line = in.readLine()) != null; ) {
                    log("phone " + line);
                    if ("5".equals(params(line).get("CMD"))) writeLine(s.getOutputStream(), "RET=0"); // phone leaves
                }
            } catch (IOException e) {
                // connection closed
            } finally {
                close(s);
                open.remove(s);
            }
            return;
        }
        if (!stopped) log("phone port " + PHONE_PORT + " not reached");
    }

    static Map<String, String> params(String line) {
        Map<String, String> map = new HashMap<>();
        for (String kv : line.split(",")) {
            String[] parts = kv.split("=", 2);
            if (parts.length == 2) map.put(parts[0].trim(), parts[1].trim());
        }
        return map;
    }

    static void writeLine(OutputStream out, String line) throws IOException {
        out.write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    // ---- helpers ----

    private void acceptLoop(ServerSocket server, Handler handler) {
        while (!stopped && !server.isClosed()) {
            Socket s;
            try { s = server.accept(); } catch (IOException e) { continue; } // closed by stop()
            open.add(s);
            daemon("camera-client", () -> {
                try {
                    handler.serve(s);
                } catch (IOException e) {
                    // client gone
                } finally {
                    close(s);
                    open.remove(s);
                }
            });
        }
    }

    static ServerSocket listen(InetAddress addr, int port) throws IOException {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(addr, port));
        return s;
    }

    static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    static void close(Closeable c) {
        try { if (c != null) c.close(); } catch (IOException e) { /* already closed */ }
    }

    static String hex(byte[] f) {
        StringBuilder b = new StringBuilder();
        for (byte x : f) b.append(String.format("%02X ", x & 0xFF));
        return b.toString().trim();
    }

    static void log(String s) {
        System.out.println("[camera] " + s);
    }
}
