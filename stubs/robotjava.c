/*
 * Stand-in for the native robot driver library robotjava that sk.obvodor.robot.Robot loads
 * with System.loadLibrary. It drives and simulates no robot: each native method prints its
 * name and arguments on standard output. constructor hands out ids from a small fixed pool
 * (-1 when it is full) and destructor gives the object's id back; calls that pair up answer
 * what earlier calls set (position, connection, users, port, communication parameters);
 * the rest answer 0 or an empty string.
 *
 * The Maven build compiles it with gcc and the JDK's JNI headers into target/librobotjava.so.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

#define J(name) JNICALL Java_sk_obvodor_robot_Robot_##name
#define POOL 8
#define USERS 16
#define TEXT 256

static struct robot {
	int used;
	jshort x, y, z;
	jboolean connected;
} pool[POOL], none;

static char users[USERS][TEXT];
static int user_count;
static char port[TEXT];
static jshort num, activity;

static void say(const char *format, ...) {
	va_list args;
	va_start(args, format);
	vprintf(format, args);
	va_end(args);
	putchar('\n');
	fflush(stdout);
}

static char *text(JNIEnv *env, jstring s, char *buf) {
	const char *c;
	buf[0] = 0;
	if (s != NULL && (c = (*env)->GetStringUTFChars(env, s, NULL)) != NULL) {
		snprintf(buf, TEXT, "%s", c);
		(*env)->ReleaseStringUTFChars(env, s, c);
	}
	return buf;
}

/* Prints a call that takes one string: name("s"). */
static void say_text(JNIEnv *env, const char *name, jstring s) {
	char a[TEXT];
	say("%s(\"%s\")", name, text(env, s, a));
}

static jstring answer(JNIEnv *env, const char *s) {
	return (*env)->NewStringUTF(env, s);
}

/* The Java object's id field: its place in the pool. */
static jint id_of(JNIEnv *env, jobject obj) {
	return (*env)->GetIntField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), "id", "I"));
}

static struct robot *self(JNIEnv *env, jobject obj) {
	jint id = id_of(env, obj);
	return id >= 0 && id < POOL ? &pool[id] : &none;
}

static int find_user(const char *who) {
	for (int i = 0; i < user_count; i++)
		if (strcmp(users[i], who) == 0)
			return i;
	return -1;
}

/* Connection functions */
JNIEXPORT jshort J(constructor)(JNIEnv *env, jobject obj, jint showmsg_boxes) {
	say("constructor(%d)", showmsg_boxes);
	for (int i = 0; i < POOL; i++)
		if (!pool[i].used) {
			memset(&pool[i], 0, sizeof pool[i]);
			pool[i].used = 1;
			return (jshort)i;
		}
	return -1;
}

JNIEXPORT void J(destructor)(JNIEnv *env, jobject obj) {
	jint id = id_of(env, obj);
	say("destructor() id %d", id);
	if (id >= 0 && id < POOL)
		pool[id].used = 0;
}

JNIEXPORT void J(fd)(JNIEnv *env, jobject obj, jint cm) { say("fd(%d)", cm); }
JNIEXPORT void J(bk)(JNIEnv *env, jobject obj, jshort cm) { say("bk(%d)", cm); }
JNIEXPORT void J(lt)(JNIEnv *env, jobject obj, jshort angle) { say("lt(%d)", angle); }
JNIEXPORT void J(rt)(JNIEnv *env, jobject obj, jshort angle) { say("rt(%d)", angle); }
JNIEXPORT void J(fdspeed)(JNIEnv *env, jobject obj, jshort cm, jshort percentage) { say("fdspeed(%d, %d)", cm, percentage); }
JNIEXPORT void J(bkspeed)(JNIEnv *env, jobject obj, jshort cm, jshort percentage) { say("bkspeed(%d, %d)", cm, percentage); }
JNIEXPORT void J(rtspeed)(JNIEnv *env, jobject obj, jshort angle, jshort percentage) { say("rtspeed(%d, %d)", angle, percentage); }
JNIEXPORT void J(ltspeed)(JNIEnv *env, jobject obj, jshort angle, jshort percentage) { say("ltspeed(%d, %d)", angle, percentage); }
JNIEXPORT void J(pu)(JNIEnv *env, jobject obj) { say("pu()"); }
JNIEXPORT void J(pd)(JNIEnv *env, jobject obj) { say("pd()"); }

JNIEXPORT void J(condition)(JNIEnv *env, jobject obj, jshort condition, jshort sensor, jshort sensor_def) {
	say("condition(%d, %d, %d)", condition, sensor, sensor_def);
}

JNIEXPORT jshort J(isalive)(JNIEnv *env, jobject obj) { say("isalive()"); return 0; }
JNIEXPORT jshort J(satisfied)(JNIEnv *env, jobject obj) { say("satisfied()"); return 0; }
JNIEXPORT jshort J(getsensors)(JNIEnv *env, jobject obj) { say("getsensors()"); return 0; }
JNIEXPORT jstring J(getdistances)(JNIEnv *env, jobject obj) { say("getdistances()"); return answer(env, ""); }
JNIEXPORT jshort J(getvoltage)(JNIEnv *env, jobject obj) { say("getvoltage()"); return 0; }
JNIEXPORT jshort J(getactivity)(JNIEnv *env, jobject obj) { say("getactivity()"); return activity; }
JNIEXPORT jshort J(isdone)(JNIEnv *env, jobject obj) { say("isdone()"); return 0; }

JNIEXPORT jshort J(connect)(JNIEnv *env, jobject obj, jstring server) {
	say_text(env, "connect", server);
	self(env, obj)->connected = JNI_TRUE;
	return 0;
}

JNIEXPORT void J(setcomparam)(JNIEnv *env, jobject obj, jlong socket, jshort n, jshort act, jshort myID, jshort opID,
		jshort login_name_only, jshort last_satisfied, jshort exclusive_use, jshort locked, jshort busy,
		jshort closed_connection, jshort connection_error, jshort running_remote) {
	say("setcomparam(%lld, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d)", (long long)socket, n, act, myID, opID,
		login_name_only, last_satisfied, exclusive_use, locked, busy, closed_connection, connection_error, running_remote);
	num = n;
	activity = act;
}

JNIEXPORT jstring J(getversion)(JNIEnv *env, jobject obj) { say("getversion()"); return answer(env, ""); }

/* Communication functions */
JNIEXPORT jshort J(server)(JNIEnv *env, jobject obj, jstring p) {
	say("server(\"%s\")", text(env, p, port));
	return 0;
}

JNIEXPORT jshort J(getnum)(JNIEnv *env, jobject obj) { say("getnum()"); return num; }
JNIEXPORT jstring J(getport)(JNIEnv *env, jobject obj) { say("getport()"); return answer(env, port); }

JNIEXPORT jshort J(message)(JNIEnv *env, jobject obj, jstring to_who, jstring what) {
	char a[TEXT], b[TEXT];
	say("message(\"%s\", \"%s\")", text(env, to_who, a), text(env, what, b));
	return 0;
}

JNIEXPORT void J(messages)(JNIEnv *env, jobject obj, jstring what) { say_text(env, "messages", what); }

/* User management */
JNIEXPORT void J(password)(JNIEnv *env, jobject obj, jstring password) { say_text(env, "password", password); }

JNIEXPORT jstring J(exclusive)(JNIEnv *env, jobject obj, jstring who) {
	say_text(env, "exclusive", who);
	return answer(env, "");
}

JNIEXPORT void J(logoff)(JNIEnv *env, jobject obj, jstring who) { say_text(env, "logoff", who); }

JNIEXPORT void J(user)(JNIEnv *env, jobject obj, jstring who, jstring password) {
	char a[TEXT], b[TEXT];
	say("user(\"%s\", \"%s\")", text(env, who, a), text(env, password, b));
}

JNIEXPORT void J(userfile)(JNIEnv *env, jobject obj, jstring badusers_file) { say_text(env, "userfile", badusers_file); }

JNIEXPORT jshort J(adduser)(JNIEnv *env, jobject obj, jstring who, jstring password) {
	char a[TEXT], b[TEXT];
	say("adduser(\"%s\", \"%s\")", text(env, who, a), text(env, password, b));
	if (find_user(a) >= 0 || user_count == USERS)
		return -1;
	strcpy(users[user_count++], a);
	return 0;
}

JNIEXPORT jshort J(deluser)(JNIEnv *env, jobject obj, jstring who) {
	char a[TEXT];
	say("deluser(\"%s\")", text(env, who, a));
	int i = find_user(a);
	if (i < 0)
		return -1;
	memmove(users[i], users[i + 1], (size_t)(--user_count - i) * TEXT);
	return 0;
}

JNIEXPORT jstring J(listusers)(JNIEnv *env, jobject obj) {
	char list[USERS * TEXT] = "";
	say("listusers()");
	for (int i = 0; i < user_count; i++) {
		if (i > 0)
			strcat(list, " ");
		strcat(list, users[i]);
	}
	return answer(env, list);
}

JNIEXPORT void J(portnumber)(JNIEnv *env, jobject obj, jlong new_port) {
	say("portnumber(%lld)", (long long)new_port);
	snprintf(port, TEXT, "%lld", (long long)new_port);
}

/* Sensor etc. */
JNIEXPORT jshort J(wait)(JNIEnv *env, jobject obj, jshort how_long) { say("wait(%d)", how_long); return 0; }

static jstring position(JNIEnv *env, jobject obj) {
	char a[TEXT];
	struct robot *r = self(env, obj);
	snprintf(a, TEXT, "%d %d %d", r->x, r->y, r->z);
	return answer(env, a);
}

JNIEXPORT jstring J(pos)(JNIEnv *env, jobject obj, jshort what) { say("pos(%d)", what); return position(env, obj); }
JNIEXPORT jstring J(globalpos)(JNIEnv *env, jobject obj, jshort what) { say("globalpos(%d)", what); return position(env, obj); }
JNIEXPORT void J(fdx)(JNIEnv *env, jobject obj, jshort cm, jshort speed, jshort acceleration) { say("fdx(%d, %d, %d)", cm, speed, acceleration); }
JNIEXPORT void J(bkx)(JNIEnv *env, jobject obj, jshort cm, jshort speed, jshort acceleration) { say("bkx(%d, %d, %d)", cm, speed, acceleration); }
JNIEXPORT void J(ltx)(JNIEnv *env, jobject obj, jshort angle, jshort speed, jshort acceleration) { say("ltx(%d, %d, %d)", angle, speed, acceleration); }
JNIEXPORT void J(rtx)(JNIEnv *env, jobject obj, jshort angle, jshort speed, jshort acceleration) { say("rtx(%d, %d, %d)", angle, speed, acceleration); }

/* Alwayswait and others */
JNIEXPORT void J(calibrate)(JNIEnv *env, jobject obj, jstring what, jstring how_long, jstring how_many,
		jstring lspeed, jstring rspeed, jstring left_cal, jstring right_cal) {
	char a[TEXT], b[TEXT], c[TEXT], d[TEXT], e[TEXT], f[TEXT], g[TEXT];
	say("calibrate(\"%s\", \"%s\", \"%s\", \"%s\", \"%s\", \"%s\", \"%s\")", text(env, what, a), text(env, how_long, b),
		text(env, how_many, c), text(env, lspeed, d), text(env, rspeed, e), text(env, left_cal, f), text(env, right_cal, g));
}

JNIEXPORT void J(drawcalib)(JNIEnv *env, jobject obj) { say("drawcalib()"); }

JNIEXPORT void J(alwayswait)(JNIEnv *env, jobject obj, jstring what) { say_text(env, "alwayswait", what); }

JNIEXPORT void J(logfile)(JNIEnv *env, jobject obj, jstring file_name) { say_text(env, "logfile", file_name); }

JNIEXPORT jlong J(replay)(JNIEnv *env, jobject obj, jstring file_name) {
	say_text(env, "replay", file_name);
	return 0;
}

JNIEXPORT void J(gripper)(JNIEnv *env, jobject obj, jstring grparam) { say_text(env, "gripper", grparam); }

/* Simulator functions */
JNIEXPORT void J(moveto)(JNIEnv *env, jobject obj, jshort x, jshort y) {
	struct robot *r = self(env, obj);
	say("moveto(%d, %d)", x, y);
	r->x = x;
	r->y = y;
}

/* Drawing functions */
JNIEXPORT jshort J(drawtext)(JNIEnv *env, jobject obj, jstring fnt_sz_atr, jshort depth, jstring what) {
	char a[TEXT], b[TEXT];
	say("drawtext(\"%s\", %d, \"%s\")", text(env, fnt_sz_atr, a), depth, text(env, what, b));
	return 0;
}

JNIEXPORT jstring J(textsize)(JNIEnv *env, jobject obj, jstring fnt_sz_atr, jshort depth, jstring what) {
	char a[TEXT], b[TEXT];
	say("textsize(\"%s\", %d, \"%s\")", text(env, fnt_sz_atr, a), depth, text(env, what, b));
	return answer(env, "");
}

/* Tone generator */
JNIEXPORT jshort J(tone)(JNIEnv *env, jobject obj, jfloat freq, jfloat duration) {
	say("tone(%g, %g)", freq, duration);
	return 0;
}

JNIEXPORT jboolean J(connected)(JNIEnv *env, jobject obj) {
	say("connected()");
	return self(env, obj)->connected;
}

JNIEXPORT void J(setsimpos)(JNIEnv *env, jobject obj, jshort x, jshort y, jshort z) {
	struct robot *r = self(env, obj);
	say("setsimpos(%d, %d, %d)", x, y, z);
	r->x = x;
	r->y = y;
	r->z = z;
}
