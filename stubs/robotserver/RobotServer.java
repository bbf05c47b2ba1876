/*
 * Stand-in for the remote robot server that sk.obvodor.robot.RemoteRobot logs in to.
 * It listens on loopback, speaks RemoteRobot's wire form ("RM", 4-digit packet number,
 * 4-digit length of payload plus NUL, payload, NUL) and answers from its settings file
 * (users, admin password, readings) and from the requests. It moves no robot: it prints
 * each script line it runs on its output.
 *
 * Start: java stubs/robotserver/RobotServer.java stubs/robotserver.properties [port]
 */
package robotserver;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class RobotServer implements Runnable {

	private static final int LINE_MILLIS = 50;

	private final Properties settings;
	private final PrintStream out;
	private final ServerSocket ss;
	private final List<Client> clients = new ArrayList<Client>();
	private Client holder;
	private int connections;

	public RobotServer(Properties settings, PrintStream out, int port) throws IOException {
		this.settings = settings;
		this.out = out;
		this.ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public static RobotServer start(Properties settings, PrintStream out, int port) throws IOException {
		RobotServer server = new RobotServer(settings, out, port);
		daemon(server);
		return server;
	}

	public static Properties load(String file) throws IOException {
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			settings.load(in);
		}
		return settings;
	}

	public static void main(String[] args) throws IOException {
		Properties settings = load(args.length > 0 ? args[0] : "stubs/robotserver.properties");
		RobotServer server = new RobotServer(settings, System.out, args.length > 1 ? Integer.parseInt(args[1]) : 7123);
		System.out.println("Stand-in robot server listening on 127.0.0.1:" + server.getPort());
		server.run();
	}

	public int getPort() {
		return ss.getLocalPort();
	}

	public void close() throws IOException {
		ss.close();
		synchronized (this) {
			for (Client c : clients)
				c.close();
		}
	}

	public void run() {
		try {
			while (true) {
				Client c = new Client(ss.accept());
				synchronized (this) {
					clients.add(c);
				}
				daemon(c);
			}
		} catch (IOException e) { }
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	// The same scramble that the client applies to a password, keyed by p.
	static String scramble(String s, String p) {
		StringBuilder sb = new StringBuilder(s);
		int pi = p.length();
		for (int i = 0; i < s.length() && pi > 0; i++) {
			pi--;
			sb.setCharAt(i, (char)(0x20 | (byte)s.charAt(i) ^ (byte)p.charAt(pi)));
			if (pi == 0)
				pi = p.length();
		}
		return sb.toString();
	}

	private String two(String key) {
		return String.format("%02d", Integer.parseInt(settings.getProperty(key).trim()));
	}

	private class Client implements Runnable {
		private final Socket s;
		private final OutputStream os;
		private final int number;
		private String name;
		private int sent;
		private volatile Thread script;

		Client(Socket s) throws IOException {
			this.s = s;
			this.os = s.getOutputStream();
			synchronized (RobotServer.this) {
				this.number = ++connections;
			}
		}

		synchronized void send(String payload) {
			byte[] b = payload.getBytes(StandardCharsets.ISO_8859_1);
			sent++;
			try {
				os.write(String.format("RM%04d%04d", sent % 10000, b.length + 1).getBytes(StandardCharsets.ISO_8859_1));
				os.write(b);
				os.write(0);
				os.flush();
			} catch (IOException e) { }
		}

		void close() {
			try {
				s.close();
			} catch (IOException e) { }
		}

		public void run() {
			try {
				DataInputStream in = new DataInputStream(s.getInputStream());
				byte[] header = new byte[10];
				while (true) {
					in.readFully(header);
					if (header[0] != 'R' || header[1] != 'M')
						break;
					byte[] b = new byte[Integer.parseInt(new String(header, 6, 4, StandardCharsets.ISO_8859_1))];
					in.readFully(b);
					if (b.length > 0)
						handle(new String(b, 0, b.length - 1, StandardCharsets.ISO_8859_1));
				}
			} catch (IOException | RuntimeException e) { }
			close();
			synchronized (RobotServer.this) {
				clients.remove(this);
			}
		}

		private void handle(String p) {
			String head = p.length() < 3 ? p : p.substring(0, 3);
			switch (head) {
				case "/U0":
					int n = Integer.parseInt(p.substring(3, 5));
					String who = p.substring(5, 5 + n);
					String stored = settings.getProperty("user." + who);
					if (stored != null && scramble(stored, who).equals(p.substring(5 + n))) {
						name = who;
						send("/W" + (char)('0' + number % 10));
					} else
						send("/D");
					break;
				case "/E0":
					exclusive(p.charAt(3) == '1', p.substring(4));
					break;
				case "/K0":
					if (scramble(settings.getProperty("admin.password"), "admin").equals(p.substring(3)))
						kick();
					break;
				case "/S0":
					send("/S00");
					runScript(p.substring(7));
					break;
				case "/P0":
					Thread t = script;
					if (t != null)
						t.interrupt();
					break;
				case "?S0":
					send("S0" + two("sensors"));
					break;
				case "?V0":
					send("V0" + two("battery"));
					break;
				case "?G0":
					StringBuilder g = new StringBuilder("G0");
					for (String d : settings.getProperty("distances").trim().split("\\s+"))
						g.append(String.format("%02X", Integer.parseInt(d)));
					send(g.toString());
					break;
				case "/O0":
					send("/P0" + settings.getProperty("position"));
					break;
				case "/M0":
					synchronized (RobotServer.this) {
						for (Client c : clients)
							if (c != this && c.name != null)
								c.send(p);
					}
					break;
			}
		}

		private void exclusive(boolean take, String who) {
			synchronized (RobotServer.this) {
				if (!take) {
					if (holder != null && who.equals(holder.name))
						holder = null;
				} else if (holder == null || who.equals(holder.name)) {
					holder = this;
					send("/E02");
				} else
					send("/E03" + holder.name);
			}
		}

		private void kick() {
			Client old;
			synchronized (RobotServer.this) {
				old = holder;
				holder = this;
			}
			if (old != null && old != this) {
				old.send("/K");
				old.close();
			}
		}

		private void runScript(String lines) {
			Thread t = new Thread(() -> {
				try {
					for (String line : lines.split("\n")) {
						Thread.sleep(LINE_MILLIS);
						out.println(line.substring(Math.min(12, line.length())));
					}
				} catch (InterruptedException e) { }
				send("/O");
			});
			script = t;
			t.setDaemon(true);
			t.start();
		}
	}
}
