/*
 * JNI wrapper around a native library loaded once when the class initialises. Each instance takes
 * a slot from a native object pool in its constructor and gives it back through destructor() when
 * finalised. The declared methods cover motion, sensor readings, conditions, server and messaging,
 * user management, logging, calibration, drawing and tone functions. Every one of them is native,
 * so all behaviour beyond slot handling lies in the library.
 */
package sk.obvodor.robot;

public class Robot {
    /**
     * Native pool slot returned by constructor; a negative value means no slot was free.
     */
    private int id = 0;

    // Load the library
    static {
        // Resolves the library by its platform-specific file name; class initialisation fails with
        // UnsatisfiedLinkError if it cannot be found.
        System.loadLibrary("robotjava");
    }

    /**
     * Throws when the native constructor reports a full pool; showMsgBoxes is passed through
     * unchanged.
     */
    public Robot(int showMsgBoxes) throws Exception {
        id = constructor(showMsgBoxes);
        if (id < 0)
            throw new Exception("Robot.java: Robot(): Too many objects in robot object pool");
    }

    /**
     * Frees the native slot only when the object is garbage collected; the collector decides the
     * timing, so slots can stay taken well after last use.
     */
    protected void finalize() throws Throwable {
        destructor();
        super.finalize();
    }

    // Connection functions
    public native short constructor(int showmsg_boxes);
    public native void destructor();
    /**
     * Unlike the other motion calls, fd takes an int rather than a short.
     */
    public native void fd(int cm);
    public native void bk(short cm);
    public native void lt(short angle);
    public native void rt(short angle);
    public native void fdspeed(short cm, short percentage);
    public native void bkspeed(short cm, short percentage);
    public native void rtspeed(short angle, short percentage);
    public native void ltspeed(short angle, short percentage);
    public native void pu();
    public native void pd();
    public native void condition(short condition, short sensor, short sensor_def);
    public native short isalive();
    public native short satisfied();
    public native short getsensors();
    public native String getdistances();
    public native short getvoltage();
    public native short getactivity();
    public native short isdone();
    public native short connect(String server);
    /**
     * Passes a socket handle and a set of connection flags and counters to the native side in a
     * single call.
     */
    public native void setcomparam(long socket, short num, short activity, short myID, short opID, short login_name_only, short last_satisfied, short exclusive_use, short locked, short busy,  short closed_connection, short connection_error, short running_remote);
    public native String getversion();

    // Communication functions
    public native short server(String port);
    public native short getnum();
    public native String getport();
    public native short message(String to_who, String what);
    public native void messages(String what);

    // User management
    public native void password(String password);
    public native String exclusive(String who);
    public native void logoff(String who);
    public native void user(String who, String password);
    public native void userfile(String badusers_file);
    public native short adduser(String who, String password);
    public native short deluser(String who);
    public native String listusers();
    public native void portnumber(long new_port);

    // Sensor etc.
    public native short wait(short how_long);
    public native String pos(short what);
    public native String globalpos(short what);
    public native void fdx(short cm, short speed, short acceleration);
    public native void bkx(short cm, short speed, short acceleration);
    public native void ltx(short angle, short speed, short acceleration);
    public native void rtx(short angle, short speed, short acceleration);

    // Alwayswait and others
    public native void calibrate (String what, String how_long, String how_many, String lspeed, String rspeed, String left_cal, String right_cal);
    public native void drawcalib();
    public native void alwayswait(String what);
    public native void logfile(String file_name);
    public native long replay(String file_name);
    public native void gripper(String grparam);

    // Simulator functions
    public native void moveto(short x, short y);

    // Drawing functions
    public native short drawtext(String fnt_sz_atr, short depth, String what);
    public native String textsize(String fnt_sz_atr, short depth, String what);

    // Tone generator
    public native short tone(float _freq, float _duration);

    public native boolean connected();
    public native void setsimpos(short x, short y, short z);
}
