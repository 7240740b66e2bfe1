/*
 * Static helpers for debug logging and error reporting. Log helpers format arrays and code points
 * into one line each for the platform log. err builds an error report from the stack trace, device
 * details from info() and lastMessage, wraps it in a mail intent, and hands it to notifyUser.
 * notifyUser posts a notification and shows a toast. The static context must be set before err,
 * info or msg(String) are called.
 */
package app.overlay;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

public class Diagnostics {

    static final boolean debugOff7 = false,
	debugOff6 = false,
	debugOff5 = false,
	debugOff4 = false,
	debugOn6 = true, debugOn7 = true,
	debugOn5 = true, debugOn4 = true;

    static int defaultInt = 0;
	/**
	 * Holds the latest status text; setStatus replaces it, appendStatus extends it, and info()
	 * adds it to every error report.
	 */
	public static String lastMessage;
    static char[] dummyChars = new char[1];
    public static String experimentalLabel = "Experimental (don't touch)";
	static Toast toast;
	static Context context;
	static boolean debugEnabled = true, featureFlag=false;
	public static boolean enabledFlag = true;

	public static void printThrowable(Throwable ex) {
		ex.printStackTrace();
	}
	public static void setStatus(String msg) {
		lastMessage = msg;
        logDebug(lastMessage);
	}
	public static void appendStatus(String msg) {
		// If no status was set yet, Java string concatenation starts the text with "null".
		lastMessage += msg;
        logDebug(lastMessage);
	}
	public static void logTrace(String msg) {
		logDebug(msg);
		// Prints the stack of the caller, so the log shows where the message came from.
		new Exception().printStackTrace();
	}
	public static void logVerbose(String msg) {
		Log.v("kl.l.p!!!!", msg);
	}
    public static String hex(int v) {
        return "0x"+Integer.toHexString(v);
    }
    public static String hexFloat(float v) {
        // The value is truncated toward zero first, so 255.9 prints as 0xff.
        return "0x"+Integer.toHexString((int)(v));
    }
    /**
     * Returns value unchanged; name is not used.
     */
    public static String passString(String name, String value) {
        return value;
    }
    public static String passStringAlt(String name, String value) {
        return value;
    }
    public static int passInt(String name, int value) {
        return value;
    }
    public static void logDebug(String msg) {
		Log.v("kl.l.p!!!!", msg);
	}
    public static void err(String msg) {
        // Wraps the text in an Exception so it takes the full report path with a stack trace.
        err(new Exception(msg));
    }
    public static void checkNonZero(int code) {
        // Reports an error when the code is 0; any other value passes silently.
        if (code == 0) err("NZ");
    }
    public static void checkAssert(boolean b) {
        if (!b) err("assert");
    }
    public static void logInts(String name, int[] a) {
        String s = name+": ";
        if (a == null) s += "null";
        else for (int i : a) {
            // Each entry shows as hex and decimal, so 255 becomes "ff | 255, ".
            s += Integer.toHexString(i) + " | " + i+", ";
        }
        logDebug(s);
    }
    public static void logChars(String name, char[] a) {
        String s = name+": ";
        if (a == null) s += "null";
        else for (char i : a) {
            s += "'"+i+"', ";
        }
        logDebug(s);
    }
    public static void logStrings(String name, String[] a) {
        String s = name+": ";
        if (a == null) s += "null";
        else for (String i : a) {
            s += "'"+i+"', ";
        }
        logDebug(s);
    }
    public static void logCodePoints(String name, int[] a) {
        String s = name + " ";
        int j=0;
        if (a != null) 
            for (int i : a) {
                // The char cast keeps only the low 16 bits, so code points above 65535 get a
                // marker prefix; values below 1 print as plain numbers.
                if (i>65535)
                    s += "0x10000+";
                s += ""+ (i<1?i: "L'"+((char)i)+"'") +",";
                // Stops after 301 entries to keep the log line bounded.
                if (++j > 300) // log only part of a huge array
                    break;
            }
        else s +="null";
        logDebug(s);
    }
    public static void logCodePointRange(String name, int[] a, int start, int N) {
        // start counts blocks of N entries: start=2 and N=4 log a[8] to a[11]. The caller must
        // keep that range inside the array.
        start *= N;
        String s = name + " ";
        if (a == null) s += "null";
        else for (int j=0; j < N; j++) {
            int i = a[start+j];
            if (i>65535)
                s += "0x10000+";
            s += ""+ (i<1?i: "L'"+((char)i)+"'") +",";
        }
        logDebug(s);
    }
    public static String codePointsToString(int[] wc) {
        int l = wc.length;
        String s = "";
        for (int i=0; i < l; i++) {
            int c = wc[i];
            // Positive values print as characters and zero or negative ones as numbers; wc must
            // not be null.
            s += ""+ (c>0?"L'"+(char)c+"'":c) +",";
        }
        return s;
    }
	public static void err(Throwable ex1) {
		// The stack text is captured up front so the mail body can carry it.
		final String stack = Log.getStackTraceString(ex1);
		ex1.printStackTrace();
		notifyUser(context,
			"Error! Please let the developer know about this issue. msg="+ex1.getMessage(),
			mailIntent(ex1.getMessage(), "1. What did you do when the error occurred?\n[...]\n\n"+
					   "2. Can the error be reproduced, or was is a one-time occurrence?\n[...]\n\n"+
					   "3. How seriuos is this bug?\n[Very seriuos / Not serious, I can still use it]\n"+
					   "-------\n\n\n"+
					   info()+stack), true);
	}

	/**
	 * Subject and body are URI-encoded so spaces and line breaks survive inside the mailto URI.
	 */
	public static Intent mailIntent(String subject, String body) {
		return viewIntent("mailto:developer@mail.example?subject=[Launcher Bug] "+ Uri.encode(subject, null) +
						  "&body="+ Uri.encode(body, null));
	}
	public static Intent viewIntent(String msg) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(msg));
		// NEW_TASK allows the intent to be started from a context that is not an activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return i;
	}
    public static Intent fileIntent(String msg) {
        Diagnostics.logDebug("fl:"+msg);
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        Uri uri =Uri.parse(msg);
        int i = msg.lastIndexOf('.');
        String type = null;
        if( i != -1) {
            type = mime.getMimeTypeFromExtension(msg.substring(i+1));
            Diagnostics.logDebug("type="+type+" url="+msg.substring(i));
        }
        if(type == null)
            type = "*/*";
        Intent i1 = new Intent(Intent.ACTION_VIEW);
        i1.setDataAndType(uri, type);
        return i1;
    }

	static String info() {
        String v ="";
        // If the version lookup fails, the report shows an empty version instead of aborting.
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            v = pInfo.versionName;
        } catch (Throwable ignore) {}

        return "Info:\n\n" + "Version: "+v+"\n"
            + "Android: "+Build.VERSION.RELEASE+"\n"  // e.g. "1.0"
            +"Model: "+Build.MODEL+ "\n" // e.g. "Nexus S"
            +"Manufacturer: "+Build.MANUFACTURER+ "\n" // Samsung
            +"ID: "+Build.ID+ "\n"
            +lastMessage+"\n";
	}
	
	static void notifyUser(Context c, String msg, Intent i, boolean isError) {
        // Posts the notification first and, for errors, also shows a toast; if posting throws, the
        // toast alone still reaches the user.
        try {
            postNotification(c,  msg, i);
        if (isError)
            msg(c, msg);
        } catch (Throwable t) {
            msg(c, msg);
        }
	}
	public static void msg(Context c, int res) {
		Toast.makeText(c, res,
					   Toast.LENGTH_SHORT).show();
	}
	public static void msg(Context c, String res) {
		Toast.makeText(c, res,
					   Toast.LENGTH_SHORT).show();
	}
	public static void msg(String res) {
		// Cancels the previous toast so only one is shown; null just clears it.
		if (toast != null)
			toast.cancel();
		if (res != null) {
			toast = Toast.makeText(context, res,
								   Toast.LENGTH_LONG);
			toast.show();
		}
	}

	private static void postNotification(Context c, CharSequence txt, Intent i) {
		NotificationManager n =
		(NotificationManager) c
        .getSystemService(Context.NOTIFICATION_SERVICE);
		if (txt == null) {
			n.cancel(1);
		} else {


			CharSequence tickerText = c.getString(R.string.app_name);
			// FLAG_CANCEL_CURRENT replaces any earlier pending intent, so tapping opens the newest
			// report.
			PendingIntent contentIntent = PendingIntent.getActivity(c, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);

			Notification.Builder noti = new Notification.Builder(c);
            noti.setContentIntent(contentIntent)
				.setSmallIcon(R.drawable.ic_launcher)
				.setTicker(tickerText)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setContentTitle(tickerText)
				.setContentText(txt);
            // build() is used from API 16; older versions use getNotification().
            n.notify(0,  Build.VERSION.SDK_INT < 16 ? noti.getNotification(): noti.build());
		}
	}

}
