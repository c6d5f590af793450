/*
 * Drives a camera device over UDP by sending fixed 5-byte frames and turning its replies into
 * Handler messages. Each outgoing frame starts with 0xA5 and then holds a command byte, a sub-code
 * or value, the device id or a second value, and a checksum from checksum(). The constructor or
 * reconnect() opens a socket and starts three background threads. One receives and parses frames
 * that start with 0xA6, one sends a heartbeat every 500 ms, and one pushes the current clock time
 * every second. Public calls such as sendCommand and sendSettings send from a new thread, and
 * every send goes through the synchronized sendData. stop() ends all three loops, after which the
 * heartbeat thread sends stop frames and closes the socket.
 */
package com.zennora.icamera;

import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class NavigationSocket {

	protected String logTag = "NavigationSocket";

	/**
	 * Host name or IP literal that only reconnect() resolves; the constructor ignores it. It must
	 * be set before reconnect(). If it cannot be resolved, address keeps its previous value and
	 * the failure is only logged.
	 */
	public static String serverAddress = "";

	/**
	 * Shared by every thread. The heartbeat thread closes and nulls it after stop(), which is why
	 * the senders check for null and closed before using it.
	 */
	private DatagramSocket socket = null;
	private InetAddress address = null;
	/**
	 * Rebuilt on each send inside the synchronized sendData.
	 */
	private DatagramPacket packet = null;

	/**
	 * Volatile, so the loops in the three background threads see stop() without taking a lock.
	 */
	private volatile boolean stopped = false;

	/**
	 * Target of every decoded reply. While it is null, replies are still parsed but postMessage
	 * posts nothing.
	 */
	private Handler handler = null;
	/**
	 * Goes into byte 3 of most command frames and of the single-value time frames.
	 * updateTimeCommands reads it when it rebuilds, so a new id reaches the time frames only at
	 * the next rebuild.
	 */
	private byte deviceId = 0;

	/**
	 * Static, so all instances share them. sendSettings reads them inside its own thread, so it
	 * sends the values current when that thread runs.
	 */
	public static byte settingCode = 0;
	public static byte settingValue = 1;
	public static byte settingFlag = 0;
	public static byte settingLevel = 32;
	/**
	 * Filled once from the static setting values when the object is built; sendSettings later
	 * overwrites bytes 1 to 3 in place and puts the checksum in byte 4.
	 */
	byte[] settingCommand = { (byte) 0xA5, settingCode, settingValue,
			settingFlag, settingLevel };

	/**
	 * The receiver rewrites these three statics from bits 0x20, 0x40 and 0x80 of byte 3 on every
	 * status frame except a version reply.
	 */
	public static boolean stateFlag5 = false; // 图片反转标志flag
	public static boolean stateFlag6 = false; // 抗抖动标志flag
	public static boolean roadWarningOn = false; // 道偏离警告标志flag

	/**
	 * Touched only by the receiver thread. Each count posts a message on its third report and then
	 * starts over. A 0x03 report, or a 0x04 report with high nibble 5, also resets the 0x06 count.
	 */
	private int code6Count = 0;
	private int code3Count = 0;

	/**
	 * Scratch values written only by updateTimeCommands while it holds the instance lock.
	 */
	private String yearString;
	private byte yearDigits;
	private byte monthValue;
	private byte dayValue;
	private byte hourValue;
	private byte minuteValue;
	private byte secondValue;

	/**
	 * Single-value time frames use command bytes 0x33 to 0x38 for year through second, with the
	 * value in byte 2 and deviceId in byte 3. They are rebuilt in place, so each send reads
	 * whatever the last rebuild wrote.
	 */
	byte[] yearCommand = new byte[5]; // 发送年数值
	byte[] monthCommand = new byte[5]; // 发送月数值
	byte[] dayCommand = new byte[5]; // 发送日数值
	byte[] hourCommand = new byte[5]; // 发送时数值
	byte[] minuteCommand = new byte[5]; // 发送分数值
	byte[] secondCommand = new byte[5]; // 发送秒数值

	/**
	 * Composite time frames reuse command bytes 0x33, 0x34 and 0x35 but carry two values in bytes
	 * 2 and 3 and no device id. requestStatus sends them every second.
	 */
	byte[] yearMonthCommand = new byte[5]; // 发送年月数值
	byte[] dayHourCommand = new byte[5]; // 发送日时数值
	byte[] minuteSecondCommand = new byte[5]; // 发送分秒数值

	/**
	 * The socket and address are set up first because every thread started below reads them. The
	 * time frames are filled before any loop can send them.
	 */
	public NavigationSocket() {

		initSocketWithDefaultServer();// 使用默认IP地址构建socket

		updateTimeCommands();

		startReceiver();

		startHeartbeat();

		startRequestLoop();

	}

	// 使用设置的服务器地址重新连接
	public void reconnect() {

		// Closes the current socket and opens a new one aimed at serverAddress, then starts
		// another receiver, heartbeat and request thread. Threads from earlier starts keep looping
		// while stopped is false, and all of them read the shared socket field. After stop(), the
		// new threads end at once, and the new heartbeat thread sends stop frames and closes the
		// new socket.
		initSocketWithServer();

		updateTimeCommands();

		startReceiver();

		startHeartbeat();

		startRequestLoop();

	}

	 /**设置设备ID*/
	public void setDeviceId(byte id) {
		deviceId = id;
	}

	 /**设置消息处理器*/
	public void setHandler(Handler handler) {

		// postMessage is called from the receiver thread; the handler delivers each message on its
		// own looper's thread.
		this.handler = handler;

	}

	 /** 连接设备*/
	private void initSocketWithServer() {

		try {
			// The old socket is closed first. A receiver blocked on it gets a SocketException,
			// which the receiver's IOException branch treats like a timeout.
			if (socket != null)
				socket.close();
			// The no-argument constructor binds an ephemeral local port, and the device's replies
			// come back to that port.
			socket = new DatagramSocket();
			Log.e("", " DirectoinSocket \u521b\u5efa\u6210\u529f\uff01");
		} catch (SocketException e1) {
			Log.e("", " DirectoinSocket \u521b\u5efa\u5931\u8d25\uff01");
			e1.printStackTrace();
		}

		try {
			// If resolution fails, the previous address stays in place and sends keep going there.
			address = InetAddress.getByName(serverAddress);
			Log.e("", "Inetaddress \u521b\u5efa\u6210\u529f\uff01");
		} catch (UnknownHostException e) {
			Log.e("", "Inetaddress \u521b\u5efa\u5931\u8d25\uff01");
			e.printStackTrace();
		}

	}

	// 设置方向控制设备的默认IP
	private void initSocketWithDefaultServer() {

		try {
			// Unlike initSocketWithServer, this closes no earlier socket, since only the
			// constructor calls it.
			socket = new DatagramSocket();
			Log.e("", " DirectoinSocket \u521b\u5efa\u6210\u529f\uff01");
		} catch (SocketException e1) {
			Log.e("", " DirectoinSocket \u521b\u5efa\u5931\u8d25\uff01");
			e1.printStackTrace();
		}

		try {
			// The camera.host system property picks the host; the built-in literal is used only
			// when that property is unset.
			address = InetAddress.getByName(System.getProperty("camera.host", "192.168.10.123"));
			Log.e("", "Inetaddress \u521b\u5efa\u6210\u529f\uff01");
		} catch (UnknownHostException e) {
			Log.e("", "Inetaddress \u521b\u5efa\u5931\u8d25\uff01");
			e.printStackTrace();
		}

	}

	/**
	 * Synchronized on the instance, so frames from concurrent threads go out one at a time and
	 * never while updateTimeCommands is rewriting the time arrays. An IOException is logged and
	 * the frame is dropped with no retry.
	 */
	private synchronized void sendData(byte[] data) {
		try {
			// Every frame goes to the resolved address on the fixed port 52100. The packet is
			// built even when the socket is closed; in that case nothing is sent.
			packet = new DatagramPacket(data, data.length, address, 52100);
			if (socket != null && !socket.isClosed())
				socket.send(packet);
		} catch (IOException e) {
			Log.e("senddata", "connect failed!");
		}
	}

	 /**校验和*/
	private byte checksum(byte[] commandData) {

		// Adds every byte except the last as signed values and keeps the low 8 bits, so the
		// checksum slot's old content never counts. Heartbeat example: 0xA5 is -91, -91 + 0x11 +
		// 0x01 + 0x01 = -72, and -72 & 0xFF = 0xB8.
		int sum = 0;

		for (int i = 0; i < commandData.length - 1; i++) {

			sum += commandData[i];

		}

		return (byte) (sum & 0xFF);

	}

	// 心跳函数
	public void startHeartbeat() {

		new Thread(new Runnable() {

			@Override
			public void run() {

				// The literal last bytes already equal the checksums. For the stop frame, -91 + 17
				// + 1 + 0 = -73, which is 0xB7.
				byte[] heartbeatCommand = { (byte) 0xA5, 0x11, 0x01, 0x01,
						(byte) 0xB8 };

				heartbeatCommand[4] = checksum(heartbeatCommand);

				byte[] stopCommand = { (byte) 0xA5, 0x11, 0x01, 0x00,
						(byte) 0xB7 };

				stopCommand[4] = checksum(stopCommand);

				// Every 500 ms, while the socket is open, sends a heartbeat and rebuilds the time
				// frames so they follow the clock.
				while (!stopped) {

					if (socket != null && !socket.isClosed()) {

						sendData(heartbeatCommand);

						updateTimeCommands();

					}

					try {
						Thread.sleep(500);

					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}

				// After stop(), three stop frames go out, then the socket is closed and nulled.
				// Apart from reconnect's close in initSocketWithServer, this is the only place the
				// socket is closed.
				for (int i = 0; i < 3; i++) { // 断开连接之前发送三次停止命令
					sendData(stopCommand);
				}
				if (socket != null) {
					socket.close();
					socket = null;
				}

			}
		}).start();

	}

	// 定时发送时间指令的循环
	private void startRequestLoop() {

		new Thread(new Runnable() {

			@Override
			public void run() {

				// Each second calls requestStatus while the socket is open. That call starts three
				// sender threads, so the loop never waits for the sends.
				while (!stopped) {

					if (socket != null && !socket.isClosed()) {

						requestStatus();
					}

					try {
						Thread.sleep(1000); // 每隔一秒钟刷新一次

					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}
			}

		}).start();

	}

	 /**发送设置*/
	public void sendSettings() {

		new Thread(new Runnable() {

			@Override
			public void run() {
				// Two calls close together both write into the one shared settingCommand array.
				settingCommand[1] = settingCode;
				settingCommand[2] = settingValue;
				settingCommand[3] = settingFlag;
				// The checksum covers bytes 0 to 3 and replaces whatever byte 4 held.
				settingCommand[4] = checksum(settingCommand);
				sendData(settingCommand);
				Log.e(logTag,
						"\u53d1\u9001\u8bbe\u7f6e\u6307\u4ee4\uff1a"
								+ NavigationSocket.bytesToHex(settingCommand));

			}
		}).start();
	}

	 /**发送命令*/
	public void sendCommand(final int command) {

		new Thread(new Runnable() {

			@Override
			public void run() {
				// Maps an app-level code to one frame and sends it. Codes with no case send
				// nothing. Most frames are 0xA5, command byte, sub-code, deviceId, checksum; the
				// time codes first refresh and then send the prebuilt arrays.
				byte[] commandData = null;

				switch (command) {

				case 0:
					// With deviceId 0 the sum is -91 + 1 + 1 + 0 = -89, which is 0xA7, so the
					// literal matches. checksum() then rewrites byte 4 to fit any id.
					commandData = new byte[]{ (byte) 0xA5, 0x01, 0x01,deviceId, (byte) 0xA7 };
					
					
					
					commandData[4] = checksum(commandData);
					sendData(commandData);
					break;
				case 1:
					// A new array starts zeroed; checksum() ignores byte 4, so its zero does not
					// matter.
					commandData = new byte[5];
					commandData[0] = (byte) 0xA5;
					commandData[1] = 0x01;
					commandData[2] = 0x04;
					commandData[3] = deviceId;
					commandData[4] = checksum(commandData);
					sendData(commandData);
					break;
				case 3: // 点击回到拍摄照片主界面命令
					commandData = new byte[5];
					commandData[0] = (byte) 0xA5;
					commandData[1] = 0x02;
					commandData[2] = 0x01;
					commandData[3] = deviceId;
					commandData[4] = checksum(commandData);
					sendData(commandData);
					break;
				case 4: // 回到拍摄视频
					commandData = new byte[5];
					commandData[0] = (byte) 0xA5;
					commandData[1] = 0x02;
					commandData[2] = 0x4;
					commandData[3] = deviceId;
					commandData[4] = checksum(commandData);
					sendData(commandData);
					break;
				case 5: // 点击图片回放按键
					commandData = new byte[5];

					commandData[0] = (byte) 0xA5;
					commandData[1] = 0x03;
					commandData[2] = 0x01; // 点击查看图片
					commandData[3] = deviceId;
					commandData[4] = checksum(commandData);
					sendData(commandData);

					break;
				case 6: // 点击视频回放按键
					commandData = new byte[5];

					commandData[0] = (byte) 0xA5;
					commandData[1] = 0x03;
					commandData[2] = 0x04; // 点击查看视频
					commandData[3] = deviceId;
					commandData[4] = checksum(commandData);
					sendData(commandData);

					break;
				case 7: // 点击浏览按键
					commandData = new byte[5];

					commandData[0] = (byte) 0xA5;
					commandData[1] = 0x04;
					commandData[2] = 0x01; // 点击查看模式
					commandData[3] = deviceId;
					commandData[4] = checksum(commandData);
					sendData(commandData);

					break;

				case 8: // 点击回放按键
					commandData = new byte[5];

					commandData[0] = (byte) 0xA5;
					commandData[1] = 0x04;
					commandData[2] = 0x04; // 点击录像模式
					commandData[3] = deviceId;
					commandData[4] = checksum(commandData);
					sendData(commandData);
					break;
				case 20: // 点击录像按键
					commandData = new byte[5];

					commandData[0] = (byte) 0xA5;
					commandData[1] = 0x05;
					commandData[2] = 0x04; // 点击开始或停止录像
					commandData[3] = deviceId;
					commandData[4] = checksum(commandData);
					sendData(commandData);
					break;
				case 21: // 点击进入菜单按钮
					commandData = new byte[5];

					commandData[0] = (byte) 0xA5;
					commandData[1] = 0x06;
					commandData[2] = 0x04; // 点击进入菜单按钮
					commandData[3] = deviceId;
					commandData[4] = checksum(commandData);
					sendData(commandData);

					Log.e("",
							"\u70b9\u51fb\u8fdb\u5165\u83dc\u5355\u6309\u94ae\uff1a" + NavigationSocket.bytesToHex(commandData));

					break;

				case 22:
					commandData = new byte[5];

					commandData[0] = (byte) 0xA5;
					commandData[1] = 0x07;
					commandData[2] = 0x04; // 点击浏览按键
					commandData[3] = deviceId;
					commandData[4] = checksum(commandData);
					sendData(commandData);

					Log.e("",
							"\u53d1\u9001\u4e86\u70b9\u51fb\u6d4f\u89c8\u6309\u952e\u7684\u6307\u4ee4:"
									+ NavigationSocket.bytesToHex(commandData));

					break;

				case 23:
					commandData = new byte[5];

					commandData[0] = (byte) 0xA5;
					commandData[1] = 0x08;
					commandData[2] = 0x04; // 点击回放按键
					commandData[3] = deviceId;
					commandData[4] = checksum(commandData);
					sendData(commandData);

					Log.e("",
							"\u53d1\u9001\u4e86\u70b9\u51fb\u56de\u653e\u6309\u952e\u7684\u6307\u4ee4:"
									+ NavigationSocket.bytesToHex(commandData));

					break;
				case 24: // 点击录像按钮
					commandData = new byte[5];

					commandData[0] = (byte) 0xA5;
					commandData[1] = 0x09;
					commandData[2] = 0x04;
					commandData[3] = deviceId;
					commandData[4] = checksum(commandData);
					sendData(commandData);

					Log.e("",
							"\u70b9\u51fb\u5f55\u50cf\u6309\u952e:" + NavigationSocket.bytesToHex(commandData));

					break;
				// Builds the same frame as code 2006.
				case 30:
					commandData = new byte[5];

					commandData[0] = (byte) 0xA5;
					commandData[1] = 0x0B;
					commandData[2] = 0x01;
					commandData[3] = deviceId;
					commandData[4] = checksum(commandData);
					sendData(commandData);

					break;
				// Codes 31, 331, 341, 32 and the codes from 40 to 71 all use command byte 0x0C and
				// differ only in the sub-code in byte 2.
				case 31:
					commandData = new byte[5];

					commandData[0] = (byte) 0xA5;
					commandData[1] = 0x0C;
					commandData[2] = 0x01;
					commandData[3] = deviceId;
					commandData[4] = checksum(commandData);
					sendData(commandData);

					break;
				case 331: // 点击菜单状态的下按键
					commandData = new byte[5];

					commandData[0] = (byte) 0xA5;
					commandData[1] = 0x0C;
					commandData[2] = 0x03; // 点击菜单状态的下按键
					commandData[3] = deviceId;
					commandData[4] = checksum(commandData);
					sendData(commandData);

					break;
				case 341: // 点击退出菜单按钮
					commandData = new byte[5];

					commandData[0] = (byte) 0xA5;
					commandData[1] = 0x0C;
					commandData[2] = 0x05; // 点击退出菜单按钮
					commandData[3] = deviceId;
					commandData[4] = checksum(commandData);
					sendData(commandData);
					Log.e(logTag,
							"\u9000\u51fa\u83dc\u5355\uff08\u4ece\u83dc\u5355\u754c\u9762\u9000\u51fa\uff09\uff1a"
									+ NavigationSocket.bytesToHex(commandData));

					break;
				case 32: // 删除当前文件
					commandData = new byte[5];

					commandData[0] = (byte) 0xA5;
					commandData[1] = 0x0C;
					commandData[2] = 0x2;
					commandData[3] = deviceId;
					commandData[4] = checksum(commandData);
					sendData(commandData);

					Log.e("", "\u5df2\u7ecf\u53d1\u9001\u4e86\u5220\u9664\u5f53\u524d\u6587\u4ef6\u7684\u6307\u4ee4");

					break;
				case 33: // 更新发送年的指令

					updateTimeCommands();

					// Only this time case checks the socket itself. sendData repeats the same
					// check, so the other time cases behave the same way.
					if (socket != null && !socket.isClosed()) {

						sendData(yearCommand);
					}

					Log.e("", "\u53d1\u9001\u5e74\u6307\u4ee4\uff1a" + NavigationSocket.bytesToHex(yearCommand));

					break;
				case 34:
					updateTimeCommands();
					sendData(monthCommand);
					Log.e("", "\u53d1\u9001\u6708\u6307\u4ee4\uff1a" + NavigationSocket.bytesToHex(monthCommand));
					break;
				case 35:
					updateTimeCommands();
					sendData(dayCommand);
					Log.e("", "\u53d1\u9001\u65e5\u6307\u4ee4\uff1a" + NavigationSocket.bytesToHex(dayCommand));
					break;
				case 36:
					updateTimeCommands();
					sendData(hourCommand);
					Log.e("", "\u53d1\u9001\u65f6\u6307\u4ee4\uff1a" + NavigationSocket.bytesToHex(hourCommand));
					break;
				case 37:
					updateTimeCommands();
					sendData(minuteCommand);
					Log.e("", "\u53d1\u9001\u5206\u6307\u4ee4\uff1a" + NavigationSocket.bytesToHex(minuteCommand));
					break;
				case 38:
					updateTimeCommands();
					sendData(secondCommand);
					Log.e("", "\u53d1\u9001\u79d2\u6307\u4ee4\uff1a" + NavigationSocket.bytesToHex(secondCommand));
					break;
				case 39:
					commandData = new byte[5];

					commandData[0] = (byte) 0xA5;
					commandData[1] = 0x0E;
					commandData[2] = 0x5;
					commandData[3] = deviceId;
					commandData[4] = checksum(commandData);
					sendData(commandData);
					break;
				case 40: // 关闭图片翻转
					commandData = new byte[5];

					commandData[0] = (byte) 0xA5;
					commandData[1] = 0x0C;
					commandData[2] = 0x06; // 关闭图片翻转
					commandData[3] = deviceId;
					commandData[4] = checksum(commandData);
					sendData(commandData);
					break;

				case 41: // 开启图片翻转
					commandData = new byte[5];

					commandData[0] = (byte) 0xA5;
					commandData[1] = 0x0C;
					commandData[2] = 0x07; // 开启图片翻转
					commandData[3] = deviceId;
					commandData[4] = checksum(commandData);
					sendData(commandData);
					break;

				case 42: // 关闭抗抖动功能
					commandData = new byte[5];

					commandData[0] = (byte) 0xA5;
					commandData[1] = 0x0C;
					commandData[2] = 0x08; // 关闭抗抖动功能
					commandData[3] = deviceId;
					commandData[4] = checksum(commandData);
					sendData(commandData);
					break;

				case 50: // 开启抗抖动功能
					commandData = new byte[5];

					commandData[0] = (byte) 0xA5;
					commandData[1] = 0x0C;
					commandData[2] = 0x09; // 开启抗抖动功能
					commandData[3] = deviceId;
					commandData[4] = checksum(commandData);
					sendData(commandData);
					break;

				case 60: // 开启夜视功能
					commandData = new byte[5];

					commandData[0] = (byte) 0xA5;
					commandData[1] = 0x0C;
					commandData[2] = 0x0A; // 开启夜视功能
					commandData[3] = deviceId;
					commandData[4] = checksum(commandData);
					sendData(commandData);
					break;

				case 61: // 关闭夜视功能
					commandData = new byte[5];

					commandData[0] = (byte) 0xA5;
					commandData[1] = 0x0C;
					commandData[2] = 0x0B; // 关闭夜视功能
					commandData[3] = deviceId;
					commandData[4] = checksum(commandData);
					sendData(commandData);
					break;

				case 70: // 开启降噪功能
					commandData = new byte[5];

					commandData[0] = (byte) 0xA5;
					commandData[1] = 0x0C;
					commandData[2] = 0x0C; // 开启降噪功能
					commandData[3] = deviceId;
					commandData[4] = checksum(commandData);
					sendData(commandData);
					break;

				case 71: // 关闭降噪功能
					commandData = new byte[5];

					commandData[0] = (byte) 0xA5;
					commandData[1] = 0x0C;
					commandData[2] = 0x0D; // 关闭降噪功能
					commandData[3] = deviceId;
					commandData[4] = checksum(commandData);
					sendData(commandData);
					break;

				case 801: // 发送年月数值
					// Refreshing and sending take the lock separately, so another thread may
					// rebuild with a newer time in between.
					updateTimeCommands();
					sendData(yearMonthCommand);
					break;
				case 811: // 发送日时数值
					updateTimeCommands();
					sendData(dayHourCommand);
					break;
				case 821: // 发送分秒数值
					updateTimeCommands();
					sendData(minuteSecondCommand);
					break;

				// Codes 2001 to 2008, except 2006, use command 0x0D with sub-codes 1 to 7 in a
				// scattered order. 2006 sends the 0x0B frame that code 30 also sends.
				case 2001: // 发送指令news
					commandData = new byte[5];

					commandData[0] = (byte) 0xA5;
					commandData[1] = 0x0D;
					commandData[2] = 0x01;
					commandData[3] = deviceId;
					commandData[4] = checksum(commandData);
					sendData(commandData);
					Log.e(logTag,
							"\u53d1\u9001\u6307\u4ee4news\uff1a" + NavigationSocket.bytesToHex(commandData));
					break;

				case 2002: // 发送指令road
					commandData = new byte[5];

					commandData[0] = (byte) 0xA5;
					commandData[1] = 0x0D;
					commandData[2] = 0x07;
					commandData[3] = deviceId;
					commandData[4] = checksum(commandData);
					sendData(commandData);
					Log.e(logTag,
							"\u53d1\u9001\u6307\u4ee4road\uff1a" + NavigationSocket.bytesToHex(commandData));
					break;
				case 2003: // 发送指令normal
					commandData = new byte[5];

					commandData[0] = (byte) 0xA5;
					commandData[1] = 0x0D;
					commandData[2] = 0x03;
					commandData[3] = deviceId;
					commandData[4] = checksum(commandData);
					sendData(commandData);
					Log.e(logTag, "\u53d1\u9001\u6b63\u5e38\u7684\u6307\u4ee4normal\uff1a"
							+ NavigationSocket.bytesToHex(commandData));
					break;

				case 2004: // 发送指令vision
					commandData = new byte[5]; 

					commandData[0] = (byte) 0xA5;
					commandData[1] = 0x0D;
					commandData[2] = 0x04;
					commandData[3] = deviceId;
					commandData[4] = checksum(commandData);
					sendData(commandData);
					Log.e(logTag,
							"\u53d1\u9001\u6307\u4ee4vision\uff1a" + NavigationSocket.bytesToHex(commandData));
					break;
				case 2005: // 发送指令fog
					commandData = new byte[5];

					commandData[0] = (byte) 0xA5;
					commandData[1] = 0x0D;
					commandData[2] = 0x05;
					commandData[3] = deviceId;
					commandData[4] = checksum(commandData);
					sendData(commandData);
					Log.e(logTag,
							"\u53d1\u9001\u6307\u4ee4fog\uff1a" + NavigationSocket.bytesToHex(commandData));
					break;
				case 2006: // 发送指令glare
					commandData = new byte[5];

					commandData[0] = (byte) 0xA5;
					commandData[1] = 0x0B;
					commandData[2] = 0x01;
					commandData[3] = deviceId;
					commandData[4] = checksum(commandData);
					sendData(commandData);
					Log.e(logTag,
							"\u53d1\u9001\u6307\u4ee4glare\uff1a" + NavigationSocket.bytesToHex(commandData));
					break;
				case 2007: // 发送指令anti_shake
					commandData = new byte[5];

					commandData[0] = (byte) 0xA5;
					commandData[1] = 0x0D;
					commandData[2] = 0x02;
					commandData[3] = deviceId;
					commandData[4] = checksum(commandData);
					sendData(commandData);
					Log.e(logTag,
							"\u53d1\u9001\u6307\u4ee4anti_shake\uff1a" + NavigationSocket.bytesToHex(commandData));
					break;
				case 2008: // 发送指令intelligent
					commandData = new byte[5];

					commandData[0] = (byte) 0xA5;
					commandData[1] = 0x0D;
					commandData[2] = 0x06;
					commandData[3] = deviceId;
					commandData[4] = checksum(commandData);
					sendData(commandData);
					Log.e(logTag,
							"\u53d1\u9001\u6307\u4ee4intelligent\uff1a" + NavigationSocket.bytesToHex(commandData));
					break;
				default:

					break;
				}

			}

		}).start();

	}

	// 开始接收数据
	public void startReceiver() {

		new Thread(new Runnable() {

			@Override
			public void run() {
				// One buffer serves every packet; each receive overwrites it from index 0 up to
				// the received length.
				byte[] recvBuf = new byte[10]; // 循环外创建字节数组
				while (!stopped) {
					try {

						DatagramPacket receivedPacket = new DatagramPacket(
								recvBuf, 0, recvBuf.length); // 接收容器

						// The 500 ms timeout makes receive return regularly so the loop can notice
						// stopped. A timeout throws an IOException subclass, which is handled
						// below.
						socket.setSoTimeout(500);
						socket.receive(receivedPacket);

						byte[] buf = receivedPacket.getData();

						// Only frames whose first byte is 0xA6 are parsed, and any such frame
						// clears isCameraSilent.
						if (buf.length >= 5 && buf[0] == (byte) 0xA6) {

							com.tallator.activity.Applications.isCameraSilent = false;
							
							// For command 0x01, sub-codes 1, 2 and 4 post 65, 66 and 68; any other
							// sub-code posts nothing.
							if (buf[1] == 0x01) {
								if (buf[2] == 0x01)
									postMessage(65, null);

								else if (buf[2] == 0x02)
									postMessage(66, null);
								else if (buf[2] == 0x04)
									postMessage(68, null);

							} else if (buf[1] == 0x11) {

								// For command 0x11, the low nibble of byte 2 selects the state,
								// and the high nibble is read only when the low nibble is 4. For
								// example, byte 2 = 0x34 posts 1145 and then 1134. Byte 3 carries
								// eight flag bits that are handled after this switch.
								switch (buf[2] & 0x0f) {
								case 0x02: // 回到播放主界面
									postMessage(1125, null);
									break;

								case 0x03:
									// A 0x03 report resets the 0x06 count and posts 1135 on the
									// third 0x03 report since the last post.
									code6Count = 0;
									code3Count++;

									if (code3Count > 2) {
										postMessage(1135, null); // 回到视频播放主界面
										code3Count = 0;
									}

									break;
								case 0x04:
									postMessage(1145, null);

									// A high nibble of 7 marks a version reply, which also skips
									// the flag bits below.
									switch ((buf[2] & 0xf0) >> 4) {
									case 0x01: // 打开左箭头
										postMessage(1114, null);
										break;
									case 0x02: // 关闭左箭头
										postMessage(1124, null);
										break;
									case 0x03: // 打开下箭头
										postMessage(1134, null);
										break;
									case 0x04: // 关闭下箭头
										postMessage(1144, null);
										break;
									case 0x05:
										postMessage(1154, null);
										code6Count = 0;
										Log.e("","RECV_HAND_DELETE_END===1154");  
										break;
									case 0x06:
										postMessage(1164, null);
										break;
									case 0x07: // 具体版本号

										// Only values from 100 to 255 are handled, and these
										// always give three digits. For example, 123 becomes
										// "1.23"; smaller values post nothing.
										if ((buf[3] & 0xff) >= 100) {

											String version = Integer
													.toString(buf[3] & 0xff);

											Log.e("TAG", "version :" + version);

											version = version.substring(0, 1)
													+ "."
													+ version.substring(1, 3);

											postMessage(1174, version);
											
											Log.e("","NavigationSocket\u7684version===="+version); 
										}
										break;									
									case 0x08: // 打开WIFI影像传输
										postMessage(1184, null);
										break;
									}
									break;
								case 0x05:
									postMessage(1155, null);

									break;
								case 0x06:
									// Unlike the 0x03 branch, this branch leaves the other counter
									// alone.
									code6Count++;

									if (code6Count > 2) {
										postMessage(1165, null); // 回到播放主界面
										code6Count = 0;
									}

									break;
								case 0x07:
									Log.e("","\u6d4f\u89c8\u56de\u653e\u72b6\u6001\u5207\u6362\u8fc7\u7a0b\u4e2d");
									postMessage(88888, null);
									break;
								}

								// 版本号应答不携带状态位
								if ((buf[2] & 0x0f) == 0x04
										&& ((buf[2] & 0xf0) >> 4) == 0x07) {

								} else {

									// Each non-version status frame posts eight messages, one per
									// bit of byte 3, set code first: 0x01 101/102, 0x02 103/104,
									// 0x04 105/106, 0x08 107/108, 0x10 110/109, 0x20 111/112, 0x40
									// 114/113, 0x80 115/116. For example, byte 3 = 0x21 posts 101,
									// 104, 106, 108, 109, 111, 113, 116.
									if ((buf[3] & 0x01) > 0) {
										postMessage(101, null);
									} else {
										postMessage(102, null);
									}

									if ((buf[3] & 0x02) > 0) {
										postMessage(103, null);
									} else {
										postMessage(104, null);
									}

									if ((buf[3] & 0x04) > 0) {

										postMessage(105, null);
									} else {
										postMessage(106, null);
									}

									if ((buf[3] & 0x08) > 0) {
										postMessage(107, null);
									} else {
										postMessage(108, null);
									}

									if ((buf[3] & 0x10) > 0) {
										postMessage(110, null);
									} else {
										postMessage(109, null);
									}

									if ((buf[3] & 0x20) > 0) {
										postMessage(111, null);
										stateFlag5 = true;
									} else {
										postMessage(112, null);
										stateFlag5 = false;
									}

									if ((buf[3] & 0x40) > 0) {
										postMessage(114, null);
										stateFlag6 = true;
									} else {
										postMessage(113, null);
										stateFlag6 = false;
									}

									if ((buf[3] & 0x80) > 0) {
										postMessage(115, null);
										roadWarningOn = true;
									} else {
										postMessage(116, null);
										roadWarningOn = false;
									}

								}

							} else if (buf[1] == 0x21) {
								// For command 0x21, bits 0x01, 0x02 and 0x04 of byte 2 are tested
								// with empty bodies, so only bits 0x10, 0x20 and 0x40 post
								// messages. Bit 0x40 also sets isWifiReady.
								if ((buf[2] & 0x01) > 0) {

								}
								if ((buf[2] & 0x02) > 0) {

								}
								if ((buf[2] & 0x04) > 0) {

								}
								if ((buf[2] & 0x10) > 0) {
									postMessage(120, null);

								} else {
									postMessage(121, null);
								}
								if ((buf[2] & 0x20) > 0) {
									postMessage(123, null); // 起飞状态

								} else {
									postMessage(124, null); // 未起飞
								}
								if ((buf[2] & 0x40) > 0) {
									Log.e("", "10101010101010101");
									postMessage(128, null); // WIFI信号正常
									com.tallator.activity.Applications.isWifiReady = true;
								} else {
									postMessage(129, null); // WIFI信号异常
									com.tallator.activity.Applications.isWifiReady = false;
								}
							}

						}
						// This pause runs only after a packet arrives, because a timeout jumps
						// straight to the catch.
						Thread.sleep(30);
					} catch (IOException e) {

						// Any receive failure, including a timeout, sets isCameraSilent.
						// The next reply starting with 0xA6 clears it.
						com.tallator.activity.Applications.isCameraSilent = true;
						 
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

		}).start();

	}

	 /** 停止连接操作*/
	public void stop() {
		// stopped is never reset, so this instance cannot be restarted. The heartbeat thread sends
		// the stop frames and then closes the socket; the receiver ends within its 500 ms timeout.
		stopped = true;
	}

	 /**发送消息到主线程*/
	private void postMessage(int what, Object data) {

		// Message.obtain takes from the shared message pool. With no handler, the message is
		// silently dropped.
		if (handler != null) {
			Message msg = Message.obtain();
			msg.what = what;
			msg.obj = data;
			handler.sendMessage(msg);
		}
	}

	 /**更新数值指令*/
	private synchronized void updateTimeCommands() {

		// Synchronized with sendData, so a time frame is never sent half-rebuilt. The heartbeat
		// thread calls it every 500 ms, and each time send calls it first. The time is the device
		// clock in its default time zone.
		Time t = new Time();

		t.setToNow();

		int year = t.year;
		// Time.month counts from zero, so adding 1 gives 1 to 12.
		int month = t.month + 1;
		int day = t.monthDay;
		int hour = t.hour;
		int minute = t.minute;
		int second = t.second;

		// tens and units are the last two digits, so yearDigits is the year mod 100 as a plain
		// binary value. A year ending in 45 sends 45 (0x2D), not 0x45.
		int thousands = year / 1000;
		int hundreds = (year - thousands * 1000) / 100;
		int tens = (year - thousands * 1000 - hundreds * 100) / 10;
		int units = year - thousands * 1000 - hundreds * 100 - tens * 10;

		// The last two digits are joined as text and parsed, so digits 0 and 7 give "07" and then
		// 7.
		yearString = Integer.toString(tens) + Integer.toString(units);

		yearDigits = (byte) Integer.parseInt(yearString);

		// Every one of these values is well below 127, so the byte casts keep them exactly.
		monthValue = (byte) month;
		dayValue = (byte) day;
		hourValue = (byte) hour;
		minuteValue = (byte) minute;
		secondValue = (byte) second;

		yearCommand[0] = (byte) 0xA5;
		yearCommand[1] = (byte) 0x33;
		yearCommand[2] = yearDigits;
		yearCommand[3] = deviceId;
		yearCommand[4] = checksum(yearCommand); // 计算校验和

		monthCommand[0] = (byte) 0xA5;
		monthCommand[1] = (byte) 0x34;
		monthCommand[2] = monthValue;
		monthCommand[3] = deviceId;
		monthCommand[4] = checksum(monthCommand);

		dayCommand[0] = (byte) 0xA5;
		dayCommand[1] = (byte) 0x35;
		dayCommand[2] = dayValue;
		dayCommand[3] = deviceId;
		dayCommand[4] = checksum(dayCommand);

		hourCommand[0] = (byte) 0xA5;
		hourCommand[1] = (byte) 0x36;
		hourCommand[2] = hourValue;
		hourCommand[3] = deviceId;
		hourCommand[4] = checksum(hourCommand);

		minuteCommand[0] = (byte) 0xA5;
		minuteCommand[1] = (byte) 0x37;
		minuteCommand[2] = minuteValue;
		minuteCommand[3] = deviceId;
		minuteCommand[4] = checksum(minuteCommand);

		secondCommand[0] = (byte) 0xA5;
		secondCommand[1] = (byte) 0x38;
		secondCommand[2] = secondValue;
		secondCommand[3] = deviceId;
		secondCommand[4] = checksum(secondCommand);

		// The composite frames carry a second value in byte 3 instead of deviceId, so a change of
		// id does not affect them.
		yearMonthCommand[0] = (byte) 0xA5;
		yearMonthCommand[1] = (byte) 0x33;
		yearMonthCommand[2] = yearDigits;
		yearMonthCommand[3] = monthValue;
		yearMonthCommand[4] = checksum(yearMonthCommand); // 计算校验和

		dayHourCommand[0] = (byte) 0xA5;
		dayHourCommand[1] = (byte) 0x34;
		dayHourCommand[2] = dayValue;
		dayHourCommand[3] = hourValue;
		dayHourCommand[4] = checksum(dayHourCommand); // 计算校验和

		minuteSecondCommand[0] = (byte) 0xA5;
		minuteSecondCommand[1] = (byte) 0x35;
		minuteSecondCommand[2] = minuteValue;
		minuteSecondCommand[3] = secondValue;
		minuteSecondCommand[4] = checksum(minuteSecondCommand); // 计算校验和

	}

	 /**字节数组转换为16进制字符串*/
	public static String bytesToHex(byte[] bytes) {

		// Returns null for null or empty input. Otherwise each byte becomes two lowercase hex
		// digits followed by a space, so {0xA5, 0x01} gives "a5 01 ".
		String hex = null;

		String byteHex = "";

		if (bytes != null && bytes.length > 0) {

			StringBuilder sb = new StringBuilder("");

			for (int n = 0; n < bytes.length; n++) {
				byteHex = Integer.toHexString(bytes[n] & 0xFF);

				// Integer.toHexString drops leading zeros, so a zero is added in front to keep two
				// digits per byte.
				if (byteHex.length() < 2)
					sb.append(0);

				sb.append(byteHex);
				sb.append(" ");
			}
			hex = sb.toString();
		}

		return hex;
	}

	 /**发送年月、日时、分秒时间指令 */
	private void requestStatus() {

		// Each call sends from its own thread, so the order of the three frames on the wire is not
		// fixed.
		sendCommand(801);
		sendCommand(811);
		sendCommand(821);

	}
	

}
