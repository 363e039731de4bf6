/*
 * Parsing and formatting helpers used across the app. The sUnits table maps each UNIT_ constant to
 * three string resources, and chooseUnit picks among them by count. formatSeconds and formatBytes
 * rely on it to word day and byte counts, while the remaining helpers are independent static
 * functions with no shared state.
 */
package net.valnoria.mobilecabinet;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class Utils {
	static final int UNIT_MINUTE = 0;
	public static final int UNIT_MINUTU = 1;
	public static final int UNIT_FMINUTE = 2;
	public static final int UNIT_HOUR = 3;
	public static final int UNIT_FHOUR = 4;
	public static final int UNIT_FOR_HOUR = 5;
	public static final int UNIT_DAY = 6;
	private static final int UNIT_BYTE = 7;

	/**
	 * Each row is indexed by a UNIT_ constant and holds, in order, the form for counts ending in
	 * 1, the form for 2 to 4, and the form for everything else.
	 */
	private static final int[][] sUnits = {
			{ R.string.text_minute, R.string.text_minutes1, R.string.text_minutes2 },
			{ R.string.text_minutu, R.string.text_minutes1, R.string.text_minutes2 },
			{ R.string.text_fminute, R.string.text_fminutes1, R.string.text_fminutes2 },
			{ R.string.text_hour, R.string.text_hours1, R.string.text_hours2 },
			{ R.string.text_fhour, R.string.text_fhours1, R.string.text_fhours2 },
			{ R.string.text_for_hour, R.string.text_for_hours1, R.string.text_for_hours2 },
			{ R.string.text_day, R.string.text_days1, R.string.text_days2 },
			{ R.string.text_byte, R.string.text_bytes1, R.string.text_bytes2 },
	};

	/**
	 * Reads consecutive three-character octal groups, one byte per group, and ignores trailing
	 * characters beyond a multiple of three. Each character contributes its char code minus '0'.
	 * Example: "101" gives 1*64 + 0*8 + 1 = 65, while "377" gives 255, which casts to byte -1.
	 */
	public static byte[] parseOctalString(String str) throws IllegalArgumentException, IndexOutOfBoundsException {
		if (str.length() < 3) {
			throw new IllegalArgumentException();
		}

		final int resultLength = str.length() / 3;
		byte[] result = new byte[resultLength];
		char[] octalNumber = new char[3];
		for (int i = 0; i < resultLength; ++i) {
			final int position = i * 3;
			str.getChars(position, position + 3, octalNumber, 0);
			result[i] = (byte)(((int)octalNumber[0] - '0') * 64 +
					 		   ((int)octalNumber[1] - '0') * 8 +
					 		   ((int)octalNumber[2] - '0'));
		}
		return result;
	}

	/**
	 * Feeds every array into one MD5 digest in order, so the result is the hash of their
	 * concatenation as 32 lowercase hex characters; null only if MD5 is unavailable.
	 */
	public static String calculateHash(final byte[]... strings) {
	    MessageDigest digest;
		try {
		    digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
		    return null;
		}
		for (final byte[] bytes : strings) {
			digest.update(bytes);
		}
		byte[] messageDigest = digest.digest();
	    StringBuilder hexString = new StringBuilder();
	    for (byte aMessageDigest : messageDigest) {
	        hexString.append(String.format("%02x", aMessageDigest));
	    }
	    return hexString.toString();
	}

	/**
	 * A string is true when it equals yes, true or 1, ignoring case; any other string, null or
	 * other type is false.
	 */
	public static boolean toBoolean(Object obj) {
		if (obj instanceof Boolean) {
			return (Boolean)obj;
		} else if (obj instanceof String) {
			final String[] canBeTrue = new String[] { "yes", "true", "1" };

			for (String trueValue : canBeTrue) {
				if (trueValue.equalsIgnoreCase((String) obj)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Picks the form from the last two digits, or from the last digit when those exceed 20, so 11
	 * to 20 take the third form. Example: 21 leaves 1 and gets the first form, 23 leaves 3 and
	 * gets the second, and 112 leaves 12 and gets the third.
	 */
	public static int chooseUnit(final int value, final int units) {
		int remainder = value % 100;
		if (remainder > 20)
			remainder = value % 10;
		
		if (1 == remainder) {
			return sUnits[units][0];
		}
		if (remainder >= 2 && remainder <= 4) {
			return sUnits[units][1];
		}
		return sUnits[units][2];
	}

	public static String getDate(long time) {
        return getDate(time, "dd/MM/yyyy");
	}

    /**
     * Uses the US locale; any exception, such as a bad pattern, returns a placeholder instead.
     */
    public static String getDate(long time, final String format) {
        try {
            return new SimpleDateFormat(format, Locale.US).format(new Date(time));
        } catch (Exception ignored) {
            return "??/??/????";
        }
    }

    /**
     * Example: 90061 gives 1 day 01:01:01, with the day word chosen by chooseUnit. Under one hour
     * only mm:ss is shown.
     */
    public static String formatSeconds(final Resources resources, final int value) {
        final int days = value / 86400;
        final int hours = (value % 86400) / 3600;
        final int minutes = (value / 60) % 60;
        final int seconds = value % 60;

        if (days > 0) {
            return String.format(Locale.US, "%d %s %02d:%02d:%02d", days, resources.getString(Utils.chooseUnit(days, Utils.UNIT_DAY)),
                                            hours, minutes, seconds);
        }
        if (hours > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * Uses 1000-based units and picks the largest one whose value exceeds 1, with up to two
     * fraction digits. Example: 1500000 gives 1.5 with the megabyte string, while exactly 1000
     * falls through to "1000" bytes because kbytes is not greater than 1.
     */
    public static String formatBytes(final Resources resources, final long value) {
        double kbytes = value / 1e3;
        double mbytes = value / 1e6;
        double gbytes = value / 1e9;
        double tbytes = value / 1e12;
        DecimalFormat decimalFormat = new DecimalFormat("#.##");

        if (tbytes > 1) {
            return decimalFormat.format(tbytes).concat(" ").concat(resources.getString(R.string.text_terabytes));
        } else if (gbytes > 1) {
            return decimalFormat.format(gbytes).concat(" ").concat(resources.getString(R.string.text_gigabytes));
        } else if (mbytes > 1) {
            return decimalFormat.format(mbytes).concat(" ").concat(resources.getString(R.string.text_megabytes));
        } else if (kbytes > 1) {
            return decimalFormat.format(kbytes).concat(" ").concat(resources.getString(R.string.text_kilobytes));
        } else {
            return decimalFormat.format(value).concat(" ").concat(resources.getString(Utils.chooseUnit((int)value, Utils.UNIT_BYTE)));
        }
    }

    /**
     * Tries the store app's market URI first and falls back to the web page when no activity
     * handles it.
     */
    static void openGooglePlay(Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=net.valnoria.mobilecabinet")));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=net.valnoria.mobilecabinet")));
        }
    }

    /**
     * Accepts the network name with or without surrounding double quotes.
     */
    public static boolean isFreeWifiSSID(final String SSID) {
        return SSID.equals("\"FreeWiFi\"") || SSID.equals("FreeWiFi") || SSID.equals("\"FreeWiFi#\"") || SSID.equals("FreeWiFi#");
    }
}
