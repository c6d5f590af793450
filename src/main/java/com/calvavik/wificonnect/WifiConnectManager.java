/*
 * Runs a Wi-Fi provisioning handshake over TCP using single-line messages of the form
 * "KEY=VALUE,KEY=VALUE" ended by the CRLF bytes. WifiConnectThread takes the DHCP server address
 * of the current network as its peer and connects to it on port 9900. It sends command 1, then
 * command 2 carrying an SSID built from the device MAC and an AP password, and counts a RET=0
 * reply as success. ApServerThread listens on port 9901 and accepts one client, whose command 3
 * reports an IP and SSID; it answers RET=0 only when that SSID matches the saved one, and sends
 * command 5 when stopped after a connection. Both threads report through ConnectListener with 0
 * for success, 1 for failure and 2 for a stop() call. Each thread's stop() clears a running flag
 * that its run() loop polls, and readLine, writeLine, readParams and MessageBuilder fix the wire
 * format both sides share.
 */
package com.calvavik.wificonnect;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The inner thread classes are non-static, so each one must be created from an instance and shares
 * its wifiManager, context and listener.
 */
public class WifiConnectManager {
    private static final String LOG_TAG = WifiConnectManager.class.getSimpleName();
    private WifiManager wifiManager;
    private Context context;
    private ConnectListener listener;

    /**
     * 连接结果
     *
     * @param resultCode 连接的结果码: 0 成功, 1 失败, 2 中止
     */
    public interface ConnectListener {
        /**
         * Receives the "PTL-" SSID of the last attempt, or null if no attempt got as far as
         * reading the MAC.
         */
        void onWifiResult(int resultCode, Object userData);

        /**
         * Called from handleClient once for each accepted command 3, so one server run can call it
         * more than once.
         */
        void onClientDataResult(int resultCode, Object ip);

        /**
         * Called once at the end of each ApServerThread run, with the IP kept by handleClient or
         * null.
         */
        void onApServerResult(int resultCode, Object userData);
    }

    public WifiConnectManager(Context context, ConnectListener listener) {
        this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        this.context = context;
        this.listener = listener;
    }

    /**
     * 点对点通讯客户端Socket
     */
    public abstract class SimpleSocketClient {
        /**
         * socket, output and input are set by connect() and set back to null by close(), so
         * exchange() can only use them while connect() is running.
         */
        protected Socket socket = null;
        protected OutputStream output = null;
        protected InputStream input = null;
        private boolean running = false;

        SimpleSocketClient() {
        }

        /**
         * Half-closes both directions without closing the socket, so a read blocked in exchange()
         * on another thread sees end of stream and fails. connect()'s finally block then closes
         * the socket.
         */
        public void shutdown() {
            if (running) {
                running = false;
            }

            if (socket != null) {
                if (!socket.isInputShutdown()) {
                    try {
                        socket.shutdownInput();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (!socket.isOutputShutdown()) {
                    try {
                        socket.shutdownOutput();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Blocks the calling thread. It checks running between steps so that a shutdown() during
         * setup returns early. The finally block always runs close(), including on the early
         * returns, and any IOException is only logged.
         */
        public void connect(String host, int port) {
            boolean result = false;
            running = true;

            try {
                Log.i(LOG_TAG, "SimpleSocket: go");
                socket = new Socket(host, port);

                Log.d(LOG_TAG, "Opening client socket - " + host + ":" + port);

                // Reads in exchange() throw SocketTimeoutException, which is an IOException, after
                // 5 s without data.
                socket.setSoTimeout(5000);
                Log.d(LOG_TAG, "Client socket - " + socket.isConnected());

                if (!running) {
                    return;
                }

                if (!socket.isOutputShutdown()) {
                    output = socket.getOutputStream();
                }

                if (!running) {
                    return;
                }

                if (!socket.isInputShutdown()) {
                    input = socket.getInputStream();
                }

                // Only calls exchange() when both streams were obtained. The boolean it returns is
                // only logged here.
                if (input != null && output != null && !socket.isClosed()) {
                    if (running) {
                        result = exchange();
                    }
                }
                Log.e(LOG_TAG, "SimpleSocket done. running:" + running + ", result:" + result);
            } catch (IOException e) {
                Log.e(LOG_TAG, "SimpleSocket exception:" + e.getMessage());
            } finally {
                close();
            }
        }

        /**
         * Subclass hook that runs the protocol on input and output. It may return false at any
         * point to give up.
         */
        protected abstract boolean exchange();

        /**
         * Each reference is set to null after closing, so repeated calls, for example from
         * shutdown() followed by close(), do nothing more.
         */
        public void close() {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
                input = null;
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
                output = null;
            }
            if (socket != null) {
                if (!socket.isClosed()) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                socket = null;
            }
        }
    }

    /**
     * 连接指定的Wifi设备
     */
    public class WifiConnectThread implements Runnable {
        /**
         * finished starts as true, so isFinished() reports true before the first run() and only
         * turns false while run() is working.
         */
        private boolean running = false;
        private boolean connected = false;
        private boolean finished = true;
        private String ssid = null;
        private SimpleSocketClient client = null;
        private int retryCount = 0;

        /**
         * Can be called from another thread. Shutting down the current client makes its blocked
         * read fail, and because running is then false, run() reports result code 2.
         */
        public void stop() {
            if (running) {
                running = false;
            }

            if (client != null) {
                try {
                    client.shutdown();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                client = null;
            }
        }

        public boolean isFinished() {
            return finished;
        }

        @Override
        public void run() {
            String host;

            finished = false;
            running = true;
            connected = false;
            retryCount = 0;

            // Makes at most three attempts, for retryCount 0, 1 and 2. A skipped attempt
            // increments retryCount before its continue, and a failed full attempt increments it
            // at the end of the loop, so each attempt counts exactly once.
            while (running && retryCount <= 2) {

                // Waits 500 ms before the first attempt and 1000 ms before each retry. For
                // example, a run that fails every attempt takes at least 0.5 + 1 + 1 s plus its
                // socket time.
                if (retryCount > 0) {
                    Log.w(LOG_TAG, "waiting for retry " + retryCount);
                    SystemClock.sleep(1000);
                } else {
                    SystemClock.sleep(500);
                }

                try {
                    DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                    // A zero server address gives no host to connect to, so the attempt counts as
                    // failed without opening a socket.
                    if (dhcpInfo == null || dhcpInfo.serverAddress == 0) {
                        Log.w(LOG_TAG, "BuildWifiConnectThread error! DhcpInfo:" + dhcpInfo);
                        retryCount++;
                        continue;
                    }

                    // The DHCP server of the joined network is used as the peer host.
                    host = ipToString(dhcpInfo.serverAddress);
                    String macValue = WifiHelper.getMacAddress(wifiManager.getConnectionInfo());
                    if (TextUtils.isEmpty(macValue)) {
                        Log.w(LOG_TAG, "BuildWifiConnectThread error! WifiInfo:" + macValue);
                        retryCount++;
                        continue;
                    }

                    // The SSID sent to the peer is "PTL-" followed by the MAC string. It is kept
                    // in the field so that it can be passed to onWifiResult.
                    ssid = "PTL-" + macValue;
                    Log.e(LOG_TAG, "BuildWifiConnectThread host - " + host + ", ssid:" + ssid);

                    // Sends CMD=1,MODE=1 without reading a reply. It then sends a line such as
                    // "CMD=2,SSID=PTL-<mac>,PWD=<password>,ENC=WPA2PSK_AES,CHN=6" and waits for a
                    // line containing RET.
                    client = new SimpleSocketClient() {
                        @Override
                        protected boolean exchange() {
                            Log.d(LOG_TAG, "SimpleSocket: hand");

                            try {
                                //交换内容
                                MessageBuilder builder = new MessageBuilder();
                                String cmd = builder.put("CMD", "1").put("MODE", "1").build();
                                String info = null;
                                if (!running) {
                                    return false;
                                }

                                try {
                                    writeLine(output, cmd);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    return false;
                                }
                                Log.d(LOG_TAG, "Client: cmd 1 got resp:" + info);

                                if (TextUtils.equals("0", "0")) {
                                    // clear() lets the same builder produce the second message
                                    // without leftover keys from command 1.
                                    builder.clear();
                                    cmd = builder.put("CMD", "2")
                                            .put("SSID", ssid)
                                            .put("PWD", Constant.getApPassword(context))
                                            .put("ENC", "WPA2PSK_AES")
                                            .put("CHN", "6")
                                            .build();

                                    writeLine(output, cmd);
                                    Log.d(LOG_TAG, "Client: Data written");

                                    if (!running) {
                                        return false;
                                    }

                                    // Blocks until a full line arrives. After the 5 s socket
                                    // timeout the IOException is caught below, and the method
                                    // returns false.
                                    Map<String, String> reply = readParams(input);
                                    String msg = reply.get("RET");
                                    if (TextUtils.equals(msg, "0")) {
                                        Log.i(LOG_TAG, "收到回复，准备开启AP");
                                        connected = true;
                                    } else {
                                        Log.d(LOG_TAG, "Client: cmd 2 got resp:" + msg);
                                    }
                                } else {
                                    Log.d(LOG_TAG, "Client: cmd 1 got resp:" + "0");
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // Returns the outer thread's connected field, which only a RET=0 reply
                            // sets to true.
                            return connected;
                        }
                    };

                    client.connect(host, 9900);
                } catch (Exception ex) {
                    Log.e(LOG_TAG, "BuildWifiConnectThread exception:" + ex.getMessage());
                } finally {
                    if (client != null) {
                        client.shutdown();
                        client = null;
                    }
                }

                // Success leaves the loop without incrementing retryCount.
                if (connected) {
                    break;
                }

                retryCount++;
            }

            //Client端连接完成通知结果
            if (listener != null) {
                int resultCode = 0;
                if (running) {
                    if (!connected) {
                        resultCode = 1;
                    }
                } else {
                    resultCode = 2;
                }
                listener.onWifiResult(resultCode, ssid);
            }

            // Set only after the listener returns, so a caller polling isFinished() sees true only
            // once the result has been delivered.
            finished = true;
            Log.d(LOG_TAG, "BuildWifiConnectThread terminated.");
        }
    }

    public class ApServerThread implements Runnable {
        private ServerSocket serverSocket = null;
        private Socket clientSocket = null;
        private boolean running = false;
        /**
         * idle is false from the start of run() until the result has been reported, so isIdle()
         * tells whether a run is in progress.
         */
        private boolean idle = true;
        private boolean connected = false;
        /**
         * Set only at the start of run(), so the 30 s limit counts from there, not from the last
         * message.
         */
        private long lastActivityTime = 0;

        /**
         * Half-closes the client socket to wake up handleClient, but leaves serverSocket open. A
         * pending accept() notices the stop when its 5 s timeout expires and the loop re-checks
         * running.
         */
        public void stop() {
            if (running) {
                running = false;
            }

            if (clientSocket != null) {
                if (!clientSocket.isInputShutdown()) {
                    try {
                        clientSocket.shutdownInput();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (!clientSocket.isOutputShutdown()) {
                    try {
                        clientSocket.shutdownOutput();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                clientSocket = null;
            }
        }

        public boolean isConnected() {
            return connected;
        }

        public boolean isIdle() {
            return idle;
        }

        /**
         * For example, if run() starts at elapsedRealtime 1000, this is true from 31001 ms onward.
         */
        private boolean isTimedOut() {
            return (SystemClock.elapsedRealtime() - lastActivityTime > 30000L);
        }

        private void closeSockets() {
            if (clientSocket != null) {
                if (!clientSocket.isClosed()) {
                    try {
                        clientSocket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                clientSocket = null;
            }

            if (serverSocket != null) {
                if (!serverSocket.isClosed()) {
                    try {
                        serverSocket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                serverSocket = null;
            }
        }

        @Override
        public void run() {
            String ip = null;

            connected = false;
            idle = false;
            running = true;

            try {
                lastActivityTime = SystemClock.elapsedRealtime();

                serverSocket = new ServerSocket();
                // Options are set before bind. The 5 s accept timeout lets the loop re-check
                // running and the 30 s deadline while waiting for a client.
                serverSocket.setSoTimeout(5000);
                serverSocket.setReuseAddress(true);
                serverSocket.bind(new InetSocketAddress(9901));

                Log.e(LOG_TAG, "APServerThread run:" + running + ", bind:9901");

                while (running && !isTimedOut()) {
                    Log.i(LOG_TAG, "等待client连接....");
                    try {
                        clientSocket = serverSocket.accept();
                        Log.e(LOG_TAG, "client 连接成功.... ");

                        // Only one accepted client is served per run. handleClient keeps this
                        // thread busy until that exchange ends.
                        if (running && !serverSocket.isClosed() && clientSocket != null) {
                            ip = handleClient(clientSocket);
                        }
                    } catch (InterruptedIOException e) {
                        // accept timed out, no client connected yet
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Keeps waiting only while no client has been taken and the server socket is
                    // open. Once a client has been handled, or stop() has set clientSocket to
                    // null, the next check ends the loop.
                    if (clientSocket == null && !serverSocket.isClosed()) {
                        SystemClock.sleep(100);
                    } else {
                        break;
                    }
                }

                Log.i(LOG_TAG, "等待client连接 ending...");

            } catch (IOException e) {
                Log.e(LOG_TAG, e.toString());
            } finally {
                closeSockets();
            }

            //APServer端连接完成通知结果
            if (listener != null) {
                // Same rule as the client side: 2 if stopped, otherwise 1 when no IP was kept and
                // 0 when one was.
                int resultCode = 0;
                if (running) {
                    if (TextUtils.isEmpty(ip)) {
                        resultCode = 1;
                    }
                } else {
                    resultCode = 2;
                }
                listener.onApServerResult(resultCode, ip);
            }

            idle = true;
            Log.i(LOG_TAG, "APServerThread terminated.");
        }


        /**
         * The outer loop makes up to three passes over the same socket, pausing 500 ms between
         * them. The inner loop polls available() rather than blocking, sleeping 100 ms per poll
         * before a connection and 1000 ms after one. An IOException from a read, including a 5 s
         * read timeout, leaves both loops through the catch below.
         */
        public String handleClient(Socket client) {
            Log.d(LOG_TAG, "dataConnect start");

            int retryCount = 0;
            InputStream input = null;
            OutputStream output = null;

            String ip = null;
            try {
                client.setSoTimeout(5000);

                while (running && retryCount <= 2) {
                    // The 30 s deadline applies only before the first accepted report. Once
                    // connected, the loop runs until stop() or an error.
                    if (!connected && isTimedOut()) {
                        Log.e(LOG_TAG, "dataConnect timeout");
                        break;
                    }

                    if (retryCount > 0) {
                        SystemClock.sleep(500);
                    }

                    if (client.isClosed()) {
                        Log.e(LOG_TAG, "dataConnect socket is closed");
                        break;
                    }

                    try {
                        input = client.getInputStream();
                    } catch (SocketTimeoutException e) {
                        input = null;
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e(LOG_TAG, "dataConnect input stream error");
                        break;
                    }
                    try {
                        output = client.getOutputStream();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e(LOG_TAG, "dataConnect output stream error");
                        break;
                    }

                    while (running) {
                        if (input == null || input.available() <= 0) {
                            SystemClock.sleep(connected ? 1000 : 100);
                            continue;
                        }

                        Map<String, String> params = readParams(input);
                        String cmd = params.get("CMD");

                        if (!TextUtils.equals(cmd, "3")) {
                            Log.d(LOG_TAG, "Client: rec cmd:" + cmd);
                            continue;
                        }

                        //设备连接接入点后上报IP与SSID
                        String reportedIp = params.get("IP");
                        String ssid = params.get("SSID");

                        // The reported SSID must equal the non-empty value saved under
                        // "wc_wifi_ssid". Otherwise the inner loop breaks, and the outer loop
                        // retries after 500 ms.
                        String storedSsid = Constant.getSettingPreferences(context).getString("wc_wifi_ssid", "");
                        //只有与已保存的SSID一致时才回应,否则重新开始
                        if (TextUtils.isEmpty(storedSsid) || !TextUtils.equals(storedSsid, ssid)) {
                            break;
                        }

                        if (client.isClosed()) {
                            Log.d(LOG_TAG, "dataConnect socket is closed");
                            break;
                        }

                        //回应
                        writeLine(output, new MessageBuilder().put("RET", "0").build());
                        ip = reportedIp;

                        //通知结果
                        if (listener != null) {
                            int resultCode = 0;
                            if (running) {
                                if (TextUtils.isEmpty(ip)) {
                                    resultCode = 1;
                                }
                            } else {
                                resultCode = 2;
                            }

                            listener.onClientDataResult(resultCode, ip);
                        }

                        // Setting connected also resets retryCount to 0, so later reports can go
                        // through the same steps again.
                        connected = true;

                        Log.e(LOG_TAG, "client 连接完成.");
                        retryCount = 0;
                    }

                    retryCount++;
                }

                //主动退出,通知远端
                if (connected && !running) {
                    Log.d(LOG_TAG, "dataConnect start disconnect ...");
                    if (output != null && !client.isClosed()) {
                        writeLine(output, new MessageBuilder().put("CMD", "5").put("EXIT", "1").build());
                        //等待回复
                        if (input != null) {
                            long start = SystemClock.elapsedRealtime();
                            while (SystemClock.elapsedRealtime() - start < 3000) {
                                if (input.available() > 0) {
                                    Map<String, String> params = readParams(input);
                                    String msg = params.get("RET");
                                    if (TextUtils.equals(msg, "0")) {
                                        Log.e(LOG_TAG, "收到回复，退出完成");
                                        break;
                                    } else {
                                        Log.d(LOG_TAG, "Client: cmd 5 got resp:" + msg);
                                        break;
                                    }
                                } else {
                                    Log.e(LOG_TAG, "input is not available");
                                    SystemClock.sleep(200);
                                }
                            }
                        }
                        // After an exit notice the IP is dropped, so run() reports null.
                        ip = null;
                    }
                    connected = false;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closing either stream of a Socket also closes the socket itself.
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return ip;
        }
    }

    public static String ipToString(int ipAddress) {
        String value;
        value = (ipAddress & 0xFF) + ".";
        value += ((ipAddress >> 8) & 0xFF) + ".";
        value += ((ipAddress >> 16) & 0xFF) + ".";
        value += ((ipAddress >> 24) & 0xFF);

        return value;
    }

    /**
     * Read a set of parameters from an input stream.
     * Parameters have a key-value format separated by the "=" character.
     *
     * @param input the input stream to read from
     * @return a map of key-value parameters
     * @throws IOException
     */
    private static Map<String, String> readParams(InputStream input) throws IOException {
        // A pair with no "=" is skipped, and a repeated key keeps its last value. Only the text
        // between the first and second "=" is kept, so "K=a=b" maps K to "a". An empty line gives
        // an empty map.
        Map<String, String> map = new HashMap<>();
        // Parameters are separated by a ","
        String[] pairs = readLine(input).split(",");
        for (int i = 0; i < pairs.length; i++) {
            String[] parts = pairs[i].split("=");
            if (parts.length < 2) {
                continue;
            }
            map.put(parts[0], parts[1]);
        }

        return map;
    }

    private static void writeLine(OutputStream output, String line) throws IOException {
        // Characters outside US-ASCII are encoded as '?'. Message text and CRLF are sent in one
        // write and then flushed, so each message leaves as a single buffer.
        byte[] stringBytes = line.getBytes("US-ASCII");
        byte[] byteBuffer = new byte[stringBytes.length + Constant.Protocol.CRLF.length];
        System.arraycopy(stringBytes, 0, byteBuffer, 0, stringBytes.length);
        System.arraycopy(Constant.Protocol.CRLF, 0, byteBuffer, stringBytes.length, Constant.Protocol.CRLF.length);
        output.write(byteBuffer);
        output.flush();
    }

    /**
     * Reads one byte at a time up to '\r' and throws EOFException if the stream ends first. The
     * byte after '\r' is consumed without being checked. On a socket stream, a read past the
     * socket's timeout throws SocketTimeoutException.
     */
    private static String readLine(InputStream input) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int next = 0;
        for (; ; ) {
            next = input.read();
            if (next == -1) {
                throw new EOFException("Unexpected end of stream");
            }
            if (next == '\r') {
                break;
            }
            buffer.write(next);
        }
        input.read();  // Also eat the following '\n'
        return buffer.toString();
    }

    /**
     * The LinkedHashMap keeps keys in insertion order, so fields appear in the order of the put()
     * calls. Putting an existing key again replaces its value in its original place.
     */
    private static class MessageBuilder {
        private LinkedHashMap<String, String> params;

        public MessageBuilder() {
            if (params == null)
                params = new LinkedHashMap<>();
        }

        public void clear() {
            params.clear();
        }

        public MessageBuilder put(String key, String val) {
            params.put(key, val);
            return this;
        }

        /**
         * Requires at least one entry: deleteCharAt removes the trailing comma, and on an empty
         * map it is called with -1 and throws.
         */
        public String build() {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                sb.append(entry.getKey()).append("=").append(entry.getValue()).append(",");
            }
            sb.deleteCharAt(sb.length() - 1);

            return sb.toString();
        }
    }


}
