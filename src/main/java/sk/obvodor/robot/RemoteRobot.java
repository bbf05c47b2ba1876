/*
 * Client for a robot server over a TCP socket. send wraps each outgoing text request in a 10-byte
 * header, and a reader thread started by connect parses replies and publishes them through
 * volatile fields. connect must come first: it logs in, then optionally asks for exclusive use,
 * waiting on the state field that process_message updates from the reader thread. Motion methods
 * submit one-line scripts and callers poll completed(). Query methods set a field to a sentinel,
 * send a request, then spin until the reader overwrites it or 5000 one-millisecond sleeps pass.
 * Send failures go through connectionLost, which shows a dialog and throws IOException.
 */
package sk.obvodor.robot;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

public class RemoteRobot implements Runnable, ActionListener  {

	/**
	 * Port used by the one-argument constructor.
	 */
	private static final int ROBOT_SERVER_PORT = 7123;
	private static final int PACKET_HEADER_SIZE = 10;

	/**
	 * Header offsets: bytes 0-1 hold the tag 'RM', bytes 2-5 a four-digit decimal packet counter,
	 * and bytes 6-9 the four-digit decimal payload length, which includes the trailing zero byte.
	 */
	private static final int ROBOTNET_TAG = 0;
	private static final int ROBOTNET_TYPE = 1;
	private static final int ROBOTNET_ID = 2;
	private static final int ROBOTNET_LEN = 6;

	public String errMsg;
	private int port;
	private Frame owner;
	private boolean force_logoff = false;
	private boolean do_not_exclusive = false;
	private Dialog d;
	private Button butClose;
	private Socket s = null;
	private InputStream sin;
	private OutputStream sout;
	private Thread t;

	private String username;
	/**
	 * Connection and script phase. It is written by the caller thread (connect, sendScript) and by
	 * the reader thread through process_message, and the caller's wait loops poll it.
	 */
	private volatile short state;
	private char num;
	
	/**
	 * Incremented before each packet is built, so the first packet carries id 0001.
	 */
	private int id_sent = 0;

	private static final short CONNECTED_LOGGING_IN = 1;
	private static final short LOGGED_IN = 2;
	private static final short LOGIN_FAILED = 3;
	private static final short EXCLUSIVE_ACQUIRED  = 4;
	private static final short EXCLUSIVE_FAILED = 5;
	private static final short SCRIPT_SUBMITTED = 6;
	private static final short SCRIPT_STARTED_OK = 7;
	private static final short SCRIPT_COMPLETED = 8;
	private static final short SCRIPT_FAILED = 9;
	/**
	 * Kind of the packet just read. run() sets it and process_message consumes it on the same
	 * reader thread; it is reset to NO_MESSAGE before each packet.
	 */
	private short status;

	/**
	 * Values for status, a separate code space from the state constants above even where the
	 * numbers coincide.
	 */
	private static final short NO_MESSAGE = 0;
	private static final short ROBOT_BUSY = 1;
	private static final short MESSAGE_ARRIVED = 2;
	private static final short ADMIN_KICK = 3;

	private static final short SCRIPT_OK = 4;
	private static final short SCRIPT_ERROR = 5;
	private static final short SCRIPT_DONE = 6;

	private static final short EXCLUSIVE_OK = 7;
	private static final short EXCLUSIVE_DENIED = 8;
	
	private static final short LOGIN_OK = 9;
	private static final short LOGIN_DENIED = 10;

	private char err;

	private String message;
	private String messageFrom;
	private String exclusive_name;
	/**
	 * Reply slots filled by the reader thread. Each query method stores a sentinel first and waits
	 * for the reader to replace it.
	 */
	private volatile int sensors;
	private volatile int voltage;
	private volatile String distances; 
	private volatile String gpos;

	/**
	 * owner becomes the parent of notice dialogs; process_message shows incoming user messages and
	 * kick notices only when it is non-null.
	 */
	public RemoteRobot (Frame f) {
		port = ROBOT_SERVER_PORT;
		owner = f;
	}

	public RemoteRobot (Frame f, int thePort) {
		port = thePort;
		owner = f;
	}

	/**
	 * When true, connect sends a kick request instead of giving up if exclusive use is refused.
	 */
	public void forceLogoff(boolean b) {
		this.force_logoff = b;
	}

	/**
	 * When true, connect skips the exclusive-use request and treats access as granted right after
	 * login.
	 */
	public void withoutExclusive(boolean b) {
		this.do_not_exclusive = b;
	}

	/**
	 * Returns true only after login succeeds and exclusive use is granted, skipped or forced;
	 * otherwise it returns false with errMsg set. Both wait loops share one counter of 50 ms steps
	 * against a 25000 ms budget, so a slow login leaves less time for the exclusive reply.
	 */
	public boolean connect (String remote_host, String username, String password) {

		this.username = username;
	

		// Drops any previous socket; on the first call s is null and the resulting exception is
		// swallowed.
		try {
			s.close();
		} catch (Exception e) { }

		try {
			s = new Socket(remote_host, port);
		} catch (UnknownHostException e) {
			errMsg = "net?";
			return false;
		} catch (IOException e) {
			errMsg = "?net";
			return false;
		}
		try {
			sin = s.getInputStream();
			sout = s.getOutputStream();
		} catch (IOException e) {
			errMsg = "network?";
		}

		state = CONNECTED_LOGGING_IN;

		// The reader captures the socket current at start, so it must start only after s and both
		// streams are set.
		Thread reader = new Thread(this);
		reader.start();

		try {

			// Login payload: '/U0', the username length as two decimal digits, the name, then the
			// password scrambled with the name as key. For example, name 'bob' gives '/U003bob'
			// followed by the scrambled text.
			if (false == send("/U0"+(char)(username.length()/10+'0')+(char)(username.length()%10+'0')+username+scramble(password,username)))
				state = LOGIN_FAILED;

		} catch (IOException e) {
			errMsg = "commerr";
			try {s.close();} catch (Exception ee) { }
			s = null;
			return false;

		}

		int TIMEOUT = 25000;
		int cTIMEOUT = 0;

		// Waits until the reader moves state away from CONNECTED_LOGGING_IN (a login-ok reply
		// gives LOGGED_IN; a denied or busy reply gives LOGIN_FAILED), or until 500 polls of 50 ms
		// have run.
		while (state == CONNECTED_LOGGING_IN && cTIMEOUT*50 < TIMEOUT)
		{
			try
			{
				cTIMEOUT++;
				Thread.sleep(50);
			}
			catch (InterruptedException e) { }
		}


		if (state != LOGGED_IN) {
			try {s.close();} catch (Exception e) { }
			if (state == LOGIN_FAILED) 
				errMsg = "denied";
			else
				errMsg = "timeout";
			return false;
		}

		if (!do_not_exclusive) {
			try {
				// '/E01' plus the name asks for exclusive use; close() sends '/E00' plus the name.
				if (false == send("/E01"+username)) 
					state = EXCLUSIVE_FAILED;

			} catch (IOException e) {
				state = EXCLUSIVE_FAILED;
				errMsg = "commerr";
				try {this.s.close();} catch (Exception ee) { }
				this.s = null;
				return false;
			}
			// Continues the shared counter; state leaves LOGGED_IN when the reader sees an
			// exclusive grant, a denial or a kick.
			while (state == LOGGED_IN && cTIMEOUT*50 < TIMEOUT)
			{
				try
				{
					cTIMEOUT++;
					Thread.sleep(50);
				}
				catch (InterruptedException e) { }
			}
		} else
			state = EXCLUSIVE_ACQUIRED;

		if (state != EXCLUSIVE_ACQUIRED) {
			// The kick request carries the password scrambled against the fixed key "admin", and
			// success is assumed without waiting for a reply.
			if (this.force_logoff) {
				try {
					if (false == send("/K0"+scramble(password,"admin"))) {
						state = EXCLUSIVE_FAILED;
						errMsg = "denied!";
						return false;
					}
				} catch (IOException e) {
					state = EXCLUSIVE_FAILED;
					errMsg = "commerr";
					try {s.close();} catch (Exception ee) { }
					this.s = null;
					return false;
				}
				state = EXCLUSIVE_ACQUIRED;
				return true;
			} else {
				errMsg = "busy";
				try {s.close();} catch (IOException e) { }
				return false;
			}
		} else
			return true;
	}

	/**
	 * Each motion method sends a one-line script: a fixed ' 0' prefix with padding, then the
	 * command and its arguments. It returns as soon as the packet is written, so callers poll
	 * completed() to learn when the motion ends.
	 */
	public void fd(short how_much) throws IOException {
		sendScript(" 0          " + "fd " + how_much + "\n");
	}

	public void bk(short how_much) throws IOException {
		sendScript(" 0          " + "bk " + how_much + "\n");
	}

	public void rt(short how_much) throws IOException {
		sendScript(" 0          " + "rt " + how_much + "\n");
	}

	public void lt(short how_much) throws IOException {
		sendScript(" 0          " + "lt " + how_much + "\n");
	}

	public void fdspeed(short distance, short speed) throws IOException {
		sendScript(" 0          " + "fdspeed " + distance + " " + speed + "\n");
	}

	public void bkspeed(short distance, short speed) throws IOException {
		sendScript(" 0          " + "bkspeed " + distance + " " + speed + "\n");
	}

	public void rtspeed(short angle, short speed) throws IOException {
		sendScript(" 0          " + "rtspeed " + angle + " " + speed + "\n");
	}

	public void ltspeed(short angle, short speed) throws IOException {
		sendScript(" 0          " + "ltspeed " + angle + " " + speed + "\n");
	}

	public void fdx(short distance, short speed, short acceleration) throws IOException {
		sendScript(" 0          " + "fdx " + distance + " " + speed + " " + acceleration + "\n");
	}

	public void bkx(short distance, short speed, short acceleration) throws IOException {
		sendScript(" 0          " + "bkx " + distance + " " + speed + " " + acceleration + "\n");
	}

	public void rtx(short angle, short speed, short acceleration) throws IOException {
		sendScript(" 0          " + "rtx " + angle + " " + speed + " " + acceleration + "\n");
	}

	public void ltx(short angle, short speed, short acceleration) throws IOException {
		sendScript(" 0          " + "ltx " + angle + " " + speed + " " + acceleration + "\n");
	}

	public void pu() throws IOException {
		sendScript(" 0          " + "pu" + "\n");
	}

	/**
	 * Pauses one second before sending pd, ignoring any interruption; the pause applies on every
	 * call.
	 */
	public void pd() throws IOException {

		try
		{
			Thread.sleep(1000);
		}
		catch (Exception e) {
		}

		sendScript(" 0          " + "pd" + "\n");
	}

	/**
	 * parameters is placed after the script prefix as given; only the newline is added here.
	 */
	public void gripper(String parameters) throws IOException {
		sendScript(" 0          " + parameters + "\n");
	}

	/**
	 * Returns the value the reader parsed from an 'S' reply, or -1 if none arrives within 5000
	 * one-millisecond sleeps.
	 */
	public int sensors() throws IOException {
		char xx, yy;
		int my_sensors = 0x5C;
		
		// Encodes the request code as two uppercase hex digits; for example, 0x3A would give '3'
		// and 'A'.
		if (my_sensors/16 > 9)
			xx = (char)(my_sensors/16-10+'A');
		else
			xx = (char)(my_sensors/16+'0');

		if (my_sensors%16 > 9)
			yy = (char)(my_sensors%16-10+'A');
		else
			yy = (char)(my_sensors%16+'0');
		
		// Cleared to -1 so a reading left over from an earlier call cannot end the wait at once.
		this.sensors = -1;

		int TIMEOUT = 0;

		if (false == send("?S0"+xx+yy)) 
			connectionLost();

		else
		{
			while (this.sensors < 0 && TIMEOUT++ < 5000)
			{
				try
				{
					Thread.sleep(1);
				}
				catch (InterruptedException e) { }
			}
		}

		return this.sensors;
	}

	/**
	 * The request is '/O0' plus the index in decimal; the reader stores the text of the '/P' reply
	 * in gpos.
	 */
	public String globalpos(short idx_parm) throws IOException {
		String request = "/O0"+idx_parm;
		String response = "0 0 0";
		

		this.gpos = response;
		
		int TIMEOUT = 0;

		if (false == send(request)) 
			connectionLost();

		else
		{
			// Compares by reference. The reader always stores a new String, so any reply ends the
			// loop, even one whose text equals the sentinel.
			while (this.gpos == response && TIMEOUT++ < 5000)
			{
				try
				{
					Thread.sleep(1);
				}
				catch (InterruptedException e) { }
			}
		}

		return this.gpos;
	}

	/**
	 * Waits, like globalpos, for the reader to replace the sentinel string by identity. The reader
	 * turns five hex pairs into decimals, each followed by '|'; for example, '0A1F…' becomes
	 * '10|31|…'.
	 */
	public String distances() throws IOException {
		char xx, yy;
		String response = "-1 -1 -1 -1 -1";
		int my_distances = 0x48;
		
		if (my_distances/16 > 9)
			xx = (char)(my_distances/16-10+'A');
		else
			xx = (char)(my_distances/16+'0');

		if (my_distances%16 > 9)
			yy = (char)(my_distances%16-10+'A');
		else
			yy = (char)(my_distances%16+'0');
		
		this.distances = response;

		int TIMEOUT = 0;

		if (false == send("?G0"+xx+yy)) 
			connectionLost();

		else
		{
			while (this.distances == response && TIMEOUT++ < 5000)
			{
				try
				{
					Thread.sleep(1);
				}
				catch (InterruptedException e) { }
			}
		}

		return this.distances;
	}


	/**
	 * Same pattern as sensors(), using the request '?V0' and a 'V' reply; voltage stays -1 on
	 * timeout.
	 */
	public int battery() throws IOException {
		char xx, yy;
		int my_voltage = 0x59;
		
		if (my_voltage/16 > 9)
			xx = (char)(my_voltage/16-10+'A');
		else
			xx = (char)(my_voltage/16+'0');

		if (my_voltage%16 > 9)
			yy = (char)(my_voltage%16-10+'A');
		else
			yy = (char)(my_voltage%16+'0');
		
		this.voltage = -1;

		int TIMEOUT = 0;

		if (false == send("?V0"+xx+yy)) 
			connectionLost();

		while (this.voltage < 0 && TIMEOUT++ < 5000)
		{

			try
			{
				Thread.sleep(1);
			}
			catch (InterruptedException e) { }
		}
		return this.voltage;
	}

	/**
	 * True only after the server's '/O' packet. sendScript sets SCRIPT_SUBMITTED after each send,
	 * so polling right after a motion call does not see the previous script's completion.
	 */
	public boolean completed() {
		if (this.state == SCRIPT_COMPLETED)
			return true;
		else
			return false;
	}

	/**
	 * The payload is '/S0', then s.length()+17 as four decimal digits, then s and a trailing nop
	 * line. For example, a 15-character script is declared as '0032'.
	 */
	public void sendScript(String s) throws IOException {
		if (send("/S0"+(char)((s.length()+17)/1000+'0')+(char)((s.length()+17)%1000/100+'0')+(char)((s.length()+17)%100/10+'0')+(char)((s.length()+17)%10+'0')+s+" 0          nop\n"))
			this.state = SCRIPT_SUBMITTED;
		else {
			state = SCRIPT_FAILED;
			connectionLost();
		}
	}

	/**
	 * Sends '/P0'; state is not changed here, so completed() still depends on a later server
	 * reply.
	 */
	public void stopscript() throws IOException {
		if (false == send("/P0"))
			connectionLost();
	}

	/**
	 * Builds the header, then the payload bytes in the platform default charset, then a zero
	 * terminator. For example, payload '/P0' (3 bytes) gets the length field '0004'. On a write
	 * failure it drops the socket and connectionLost throws, so the method returns true whenever
	 * it returns at all.
	 */
	private boolean send(String s) throws IOException {
		if (s == null)
			return false;
		byte b[], bp[];
		
		try {
			b = s.getBytes();
			
			bp = new byte[b.length + PACKET_HEADER_SIZE + 1];
			
			for (int i=0; i < b.length; i++)
				bp[i+PACKET_HEADER_SIZE] = b[i];

			bp[b.length+PACKET_HEADER_SIZE] = 0;
			bp[ROBOTNET_TAG+0] = 'R';
			bp[ROBOTNET_TAG+1] = 'M';

			id_sent++;
			bp[ROBOTNET_ID] = (byte)('0'+id_sent/1000);
			bp[ROBOTNET_ID+1] = (byte)('0'+(id_sent%1000)/100);
			bp[ROBOTNET_ID+2] = (byte)('0'+(id_sent%100)/10);
			bp[ROBOTNET_ID+3] = (byte)('0'+id_sent%10);

			bp[ROBOTNET_LEN] = (byte)('0'+(b.length+1)/1000);
			bp[ROBOTNET_LEN+1] = (byte)('0'+((b.length+1)%1000)/100);
			bp[ROBOTNET_LEN+2] = (byte)('0'+((b.length+1)%100)/10);
			bp[ROBOTNET_LEN+3] = (byte)('0'+(b.length+1)%10);
			
			this.sout.write(bp);
			
		} catch (IOException e) {
			try {this.s.close();} catch (Exception ee) { }
			this.s = null;
			connectionLost();
		}
		return true;
	}

	/**
	 * Closes the notice dialog when its Close button is pressed.
	 */
	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == butClose) {
			d.dispose();
			d = null;
		}
	}

	/**
	 * Always throws after showing the dialog, so callers of the form "if send fails, call
	 * connectionLost" stop there.
	 */
	private void connectionLost() throws IOException {
		messageFrom = "System";
		message = "Not connected to the robot server. Connection has been lost or not established yet.";
		showMessage("Attempt to communicate with the server failed");
		throw new IOException("Not connected to the robot server");
	}
	
	/**
	 * Payload: '/M0', the sender and recipient lengths as two digits each, then the sender,
	 * recipient and text; run() decodes incoming '/M' packets in the same layout. Returns false on
	 * I/O failure instead of throwing.
	 */
	public boolean sendMessage(String to, String msg) {
		try {
			if (false == send("/M0"+(char)(this.username.length()/10+'0')+(char)(this.username.length()%10+'0')+(char)(to.length()/10+'0')+(char)(to.length()%10+'0')+this.username+to+msg+""))
				return false;
		} catch (IOException e) {
			try {this.s.close();} catch (Exception ee) { }
			this.s = null;
			return false;
		}
		return true;
	}
	
	/**
	 * Replaces any open dialog with a non-modal one showing messageFrom and message, so callers
	 * set both fields first. A packed dialog at x=0 is moved to (200,200), and one narrower than
	 * 200 is resized to 200x100.
	 */
	private void showMessage (String title) {
		if (this.d != null)
			this.d.dispose();
		this.d = new Dialog(this.owner, "Virtuallab: "+title, false);
		this.d.setLayout(new GridLayout(2,0));
		this.d.add(new Label(this.messageFrom + ": " + this.message));
		this.butClose = new Button("Close");
		this.butClose.addActionListener(this);
		this.d.add(this.butClose);
		this.d.pack();
		if (d.getX() == 0)
			this.d.setLocation(new Point(200,200));
		if (this.d.getWidth() < 200)
			this.d.setSize(200,100);
		this.d.show();
	}
	
	/**
	 * Runs on the reader thread after each tagged packet and maps status onto state; NO_MESSAGE
	 * and unlisted values leave state unchanged.
	 */
	private void process_message() {
		switch (this.status) {
			case MESSAGE_ARRIVED:
				if (this.owner != null)
					this.showMessage("Message from another user/system");
				break;
			// A busy reply during login ends connect's first wait as a failure.
			case ROBOT_BUSY:
				this.state = LOGIN_FAILED;
				break;
			case EXCLUSIVE_OK:
				this.state = EXCLUSIVE_ACQUIRED;
				break;
			case EXCLUSIVE_DENIED:
				this.state = EXCLUSIVE_FAILED;
				break;
			case SCRIPT_DONE:
				this.state = SCRIPT_COMPLETED;
				break;
			case SCRIPT_OK:
				this.state = SCRIPT_STARTED_OK;
				break;
			case SCRIPT_ERROR:
				this.state = SCRIPT_FAILED;
				break;
			case LOGIN_OK:
				this.state = LOGGED_IN;
				break;
			case LOGIN_DENIED:
				this.state = LOGIN_FAILED;
				break;
			// Closing the socket makes the reader's next read throw, so run() leaves its loop
			// after this packet.
			case ADMIN_KICK:
				this.state = EXCLUSIVE_FAILED;
				this.exclusive_name = "admin";
				if (this.owner != null) {
					this.message = "Administrator or a service program has closed our connection with the robot.";
					this.messageFrom = "System";
					this.showMessage("Connection has been closed");
				}
				try {
					this.s.close();
				} catch (Exception e) { }
				this.s = null;
				break;
		}
	}

	/**
	 * Reader loop. It reads a full header, checks the 'RM' tag and reads the declared payload. It
	 * then decodes by first byte: '/' control replies, or the 'S', 'G' and 'V' readings, and
	 * passes the resulting status to process_message. Untagged packets have only their header
	 * consumed. The loop ends on end of stream, a non-numeric length field or an I/O error.
	 */
	public void run() {
		// Keeps the socket it started with, so on exit it closes only that one and clears s only
		// if connect has not replaced it.
		Socket mine = this.s;
		int r = 0, rr = 0;
		int msg_len, who_len;
		
		byte[] header = new byte[PACKET_HEADER_SIZE], dt;
		
		try
		{
			while (true)
			{
				rr = 0;
				// read may return fewer bytes than asked; the loop accumulates until all 10 header
				// bytes are in.
				while (rr < PACKET_HEADER_SIZE)
				{
					r = this.sin.read(header, rr, PACKET_HEADER_SIZE - rr);
					if (r == -1)
					{
						this.s = null;
						break;
					}
					rr = rr + r;
				}
				// Reset before decoding, so a packet that sets no status leaves state untouched in
				// process_message.
				this.status = NO_MESSAGE;

				if (this.s == null)
					break;

				if (header[ROBOTNET_TAG+0] == 'R' && header[ROBOTNET_TAG+1] == 'M')
				{

					msg_len = parseDigits(header, ROBOTNET_LEN, 4);
					if (msg_len < 0)
						break;
					dt = new byte[msg_len+1];
					rr = 0;
					r = 0;
					// Stops early if read returns -1; reads of zero bytes just retry.
					while (rr < msg_len && r >= 0)
					{
						r = this.sin.read(dt, rr, (msg_len-rr));
						if (r > 0) rr += r;
					}
					
					if (r < 0)
					{
						this.s = null;
						break;
					}

					if (dt[0] == '/')
					{
						switch(dt[1])
						{
							// In a '/S' reply, byte 3 equal to '0' means the script started; any
							// other byte is kept in err.
							case 'S':
								if (msg_len < 3)
									break;
								if (dt[3] == '0')
									this.status = SCRIPT_OK;
								else
									this.status = SCRIPT_ERROR;
								this.err = (char)dt[3];
								break;
							// '/O' marks the script finished, which makes completed() true.
							case 'O':
								this.status = SCRIPT_DONE;
								break;
							case 'W':
								if (msg_len < 2)
									break;
								this.status = LOGIN_OK;
								this.num = (char)dt[2];
								break;
							case 'B':
								if (msg_len < 3)
									break;
								this.status = ROBOT_BUSY;
								this.exclusive_name = new String(dt, 3, msg_len - 3);
								break;
							case 'P':
								// Takes the text from byte 3 up to, but not including, the last
								// byte (the terminator); for example, length 10 yields 6
								// characters.
								if (msg_len < 4)
									break;
								this.gpos = new String(dt, 3, msg_len - 4);
								break;
							case 'E':
								// '2' grants exclusive use; '3' denies it and carries the holder's
								// name from byte 4 onward.
								if (msg_len < 3)
									break;
								if (dt[3] == '2')
									this.status = EXCLUSIVE_OK;
								else if (dt[3] == '3' && msg_len >= 4)
								{
									this.exclusive_name = new String(dt, 4, msg_len - 4);
									this.status = EXCLUSIVE_DENIED;
								}
								break;
							case 'D':
								this.status = LOGIN_DENIED;
								break;
							case 'M':
								// Bytes 3-4 hold the sender length and bytes 5-6 the recipient
								// length, followed by both names and the text; messages addressed
								// to another user are ignored. For example, lengths 03 and 04 in a
								// 20-byte packet leave 20-14-1 = 5 characters of text.
								if (msg_len < 7)
									break;
								who_len = parseDigits(dt, 3, 2);
								int to_whom_len = parseDigits(dt, 5, 2);
								if (who_len < 0 || to_whom_len < 0 || 7+who_len+to_whom_len >= msg_len)
									break;
								String who = new String(dt, 7, who_len);
								String to_whom = new String(dt, 7+who_len, to_whom_len);
								if (to_whom.equals(this.username))
								{
									this.messageFrom = who;
									this.message = new String(dt, 7+who_len+to_whom_len, msg_len-(7+who_len+to_whom_len)-1);
									this.status = MESSAGE_ARRIVED;
								}
								break;
							case 'K':
								this.status = ADMIN_KICK;
								break;
						}
					} else if (dt[0] == 'S' && msg_len >= 3) {
						// Two decimal digits at bytes 2-3; for example, '4' and '2' give 42.
						this.sensors = 10*(dt[2]-'0')+dt[3]-'0';
												
					} else if (dt[0] == 'G' && msg_len >= 11) {
						
						String s =""; 
						int x = 0;
						// five distances, each as two hex digits
						for (int i = 0; i < 10; i+=2)
						{
							// Parses one hex pair; for example, '1F' gives 31.
							x = Integer.parseInt(""+(char)(dt[2+i])+(char)(dt[2+i+1]), 16);
							s += x + "|";
						}
						this.distances = s;
					}
					else if  (dt[0] == 'V' && msg_len >= 3) {
						this.voltage = 10*(dt[2]-'0')+dt[3]-'0';
					}		
					this.process_message();
				}
			}
		} catch (IOException e) { }
		
		try {mine.close();} catch (Exception e) { }
		if (this.s == mine)
			this.s = null;
	}

	/**
	 * Reads n ASCII decimal digits starting at off; for example, '0012' gives 12. Any non-digit
	 * returns -1, which the callers treat as a malformed packet.
	 */
	private static int parseDigits(byte[] b, int off, int n) {
		int v = 0;
		for (int i = off; i < off + n; i++) {
			if (b[i] < '0' || b[i] > '9')
				return -1;
			v = v * 10 + (b[i] - '0');
		}
		return v;
	}

	/**
	 * Sends the exclusive-release request, then closes the socket; errors are ignored, and s is
	 * cleared either way.
	 */
	public void close() {

		try {
			this.send("/E00"+this.username);
			this.s.close();
		} catch (Exception e) { }

		this.s = null;
	}

	/**
	 * XORs each character of s with a character of p, taking p from its last character backwards
	 * and wrapping to the end again, then sets bit 0x20 on each result. For example, a 5-character
	 * s with p "abc" uses c, b, a, c, b. Returns "" for null or empty s and returns s unchanged
	 * for empty p.
	 */
	private String scramble (String s, String p) {
		if (s == null || p == null)
			return "";
		if (s.length() == 0)
			return "";
		if (p.length() == 0)
			return s;

		StringBuffer sb = new StringBuffer(s);
		byte ps;
		int pi = p.length();

		for (int i = 0; i < s.length(); i++) {
			ps = (byte)s.charAt(i);
			pi--;
			sb.setCharAt(i, (char)( 0x20 | ps ^ (byte)p.charAt(pi) ) );

			if (pi == 0)
				pi = p.length();
		}

		return sb.toString();	
	}
}
