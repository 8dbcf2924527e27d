package org.dornenor.simphy.utilities;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Base64;
import java.util.Scanner;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.resources.Messages;

/**
 * 
 * Methods for extracting useful system info.
 * 
 * 
 */
public class SystemUtilities {

	/**
	 * Holds the first non-null id found by machineSerialNumber. It is never cleared, so every
	 * later call returns the same value.
	 */
	private static String cachedMachineId = null;

	/**
	 * Its UTF-8 bytes must be exactly 16 long for AES-128. Any other length makes cipher.init
	 * throw, and encrypt and decrypt then return null.
	 */
	private static String aesKey = "YOUR_AES_KEY_16B"; // 128 bit key

	/**
	 * CBC needs an IV of exactly one 16-byte AES block. A different length makes cipher.init
	 * throw. The same IV is used for every value, so equal plaintexts give equal ciphertexts.
	 */
	private static String aesInitVector = "RandomInitVector"; // 16 bytes IV

	private static Cursor blankCursor = null;

	/**
	 * Encryption routines using AES/CBC with a fixed key and IV. The
	 * encrypted value is Base64 encoded.
	 */

	public static String encrypt(String valueToEnc) throws Exception {
		// Null and empty input come back unchanged rather than encrypted, so decrypt("") is also
		// "".
		if (valueToEnc == null || valueToEnc.isEmpty())
			return valueToEnc;
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
			IvParameterSpec iv = new IvParameterSpec(
					aesInitVector.getBytes("UTF-8"));
			SecretKeySpec skeySpec = new SecretKeySpec(
					aesKey.getBytes("UTF-8"), "AES");

			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
			// This uses the platform default charset, matching new String(original) in decrypt.
			// Both sides must change together or non-ASCII text will not round-trip.
			byte[] encrypted = cipher.doFinal(valueToEnc.getBytes());
			// PKCS5 padding always adds 1 to 16 bytes. A 5-byte value becomes 16 bytes (24 Base64
			// characters), and a 16-byte value becomes 32 bytes (44 characters).
			return new String(Base64.getEncoder().encode(encrypted));
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Any failure ends here, so callers get null instead of the declared exception.
		return null;
	}

	public static String decrypt(String encrypted) throws Exception {
		if (encrypted == null || encrypted.isEmpty())
			return encrypted;
		try {
			IvParameterSpec iv = new IvParameterSpec(
					aesInitVector.getBytes("UTF-8"));
			SecretKeySpec skeySpec = new SecretKeySpec(
					aesKey.getBytes("UTF-8"), "AES");

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

			// Malformed Base64 throws IllegalArgumentException, and a wrong key or corrupt data
			// throws a padding exception. Both are caught, and the method returns null.
			byte[] original = cipher
					.doFinal(Base64.getDecoder().decode(encrypted));

			return new String(original);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}

	/*
	 * main method to run for testing encryption/decryption
	 */
	public static void main(String[] args) {
		String valueToEnc = "Dummy";
		String eValue;

		try {
			eValue = encrypt(valueToEnc);

			// Decrypt
			String dValue = decrypt(eValue);

			// Forced on so the prints below always run when this is started directly.
			SimphyFrame.debugMode = true;
			if (SimphyFrame.debugMode)
				System.out.println(new String(valueToEnc));
			if (SimphyFrame.debugMode)
				System.out.println(new String(eValue));
			if (SimphyFrame.debugMode)
				System.out.println(new String(dValue));

			if (SimphyFrame.debugMode)
				System.out
						.println(decrypt("PrG/BQsaO47ZfSxXjy1JZENMbOERV2imYDj2GBGlJr4="));
			if (SimphyFrame.debugMode)
				System.out.println(decrypt("tq8Nd1Ahtld40EJMuHGArA=="));

			System.out.println(ColorUtilities.parseColor("rgba(1.3,0.6,0.8,0.6)"));
			System.out.println(ColorUtilities.parseColor("rgb(0.2,0.3,0.1,1.0)"));
			System.out.println(ColorUtilities.parseColor("rgb(0.2,0.3,0.1)"));

			System.out.println(ColorUtilities.parseColor("hsba(0.3,0.2,0.3,0.6)"));
			System.out.println(ColorUtilities.parseColor("hsb(0.3,0.2,0.3,0.6)"));
			System.out.println(ColorUtilities.parseColor("hsb(0.3,0.0,0.7)"));


		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * @return the java.version system property, or an error message on
	 *         SecurityException.
	 */
	public static final String javaVersion() {
		try {
			return System.getProperty("java.version");
		} catch (SecurityException ex) {
			return Messages.lookup("exception.security");
		}
	}

	/**
	 * Examples: "1.8.0_181" becomes "8.0_181" and then 8; "11.0.2" gives 11; "17-ea" gives 17.
	 */
	public static int javaMajorVersion() {
		String version = System.getProperty("java.version");

		/*
		 * Get rid of "1." part if existing
		 */
		if (version.startsWith("1."))
			version = version.substring(2);

		/*
		 * Find out if there are decimal points in string, and drop it and later
		 * parts of the string. Also find out if there are hyphens -- denoting
		 * some minor version or something like that.
		 */

		int firstIndexOfDot = version.indexOf('.');
		// The dot is preferred over the hyphen, so "11.0.2-ea" is cut at the dot.
		int firstIndexOfHyphen = version.indexOf('-');

		/*
		 * Skip later parts of the string beyond the first dot or hyphen.
		 */
		version = version
				.substring(
						0,
						firstIndexOfDot > -1 ? firstIndexOfDot
								: (firstIndexOfHyphen > -1 ? firstIndexOfHyphen
										: version.length()));
		// Throws NumberFormatException if the kept prefix is not all digits. Unlike javaVersion,
		// there is no SecurityException handling.
		int major = Integer.parseInt(version);

		return major;

	}

	/**
	 * @return String representation of javaVendor, or error message for
	 *         SecurityExpection.
	 */
	public static final String javaVendor() {
		try {
			return System.getProperty("java.vendor");
		} catch (SecurityException ex) {
			return Messages.lookup("exception.security");
		}
	}

	/**
	 * 
	 * @return a presumably unique MAC address for the present machine, or
	 *         <code>null</code> if the MAC address is not retrievable
	 */

	public static String macAddress() {
		try {
			InetAddress ip = InetAddress.getLocalHost();
			NetworkInterface network = NetworkInterface.getByInetAddress(ip);
			if (network == null)
				return null;

			byte[] macBytes = network.getHardwareAddress();
			if (macBytes == null)
				return null;

			/*
			 * Write to a string, with each macbyte represented in hex and
			 * separated by a - except the last one.
			 */

			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < macBytes.length; i++) {
				// A byte passed to %02X is printed as its unsigned value. The bytes {0x00, 0x1A,
				// 0xFF} give "00-1A-FF", and six bytes give 17 characters.
				sb.append(String.format("%02X%s", macBytes[i],
						(i < macBytes.length - 1) ? "-" : ""));
			}
			return sb.toString();

		} catch (UnknownHostException e) {
			return null;
		} catch (SocketException e) {
			return null;
		}
	}

	/* Obtains a general OS user summary */
	public static String osUserSummary() {
		// The parts are joined with no separator. A null property is appended as "null", so the
		// result is never null. This makes it the last fallback in machineSerialNumber.
		StringBuilder summary = new StringBuilder();
		summary.append(System.getProperty("os.name"));
		summary.append(System.getProperty("os.version"));
		summary.append(System.getProperty("os.arch"));
		summary.append(System.getProperty("user.name"));

		return summary.toString();
	}

	/**
	 * Try to determine major OS and its version in one line
	 * 
	 * @return OS name and version separated by a space, or an error message on
	 *         SecurityException
	 */
	public static final String osNameAndVersion() {
		try {
			return (System.getProperty("os.name") + " " + System
					.getProperty("os.version"));
		} catch (SecurityException ex) {
			return Messages.lookup("exception.security");
		}
	}

	/**
	 * 
	 * @return True if Windows, else false
	 */
	public static boolean isWindows() {

		String os = System.getProperty("os.name").toLowerCase();

		if (os.indexOf("win") >= 0) {
			return true;
		}
		return false;

	}

	/**
	 * 
	 * @return True if MAC, else false
	 */
	public static boolean isMac() {

		String os = System.getProperty("os.name").toLowerCase();

		if (os.indexOf("mac") >= 0) {
			return true;
		}
		return false;

	}

	/**
	 * 
	 * @return True if Linux, False if not
	 */

	public static boolean isLinux() {

		String os = System.getProperty("os.name").toLowerCase();

		// Matches any name containing "nix" or "nux", such as "linux".
		if (os.indexOf("nix") >= 0 || os.indexOf("nux") >= 0
				|| os.indexOf("aix") >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * @return String with OS architecture
	 */
	public static final String osArch() {
		try {
			return System.getProperty("os.arch");
		} catch (SecurityException ex) {
			return Messages.lookup("exception.security");
		}
	}

	/**
	 * Obtains a machine serial number from Wndows ,Linuc or MAC or MAC address
	 * of the first network card, or if not available, an OS user summary
	 * obtained from system static variables.
	 * 
	 * @return A machine serial number or MAC address or OS user summary, which
	 *         ever works in that order of preference.
	 */

	public static final String machineSerialNumber() {

		/*
		 * If a value was previously cached, use it
		 */
		if (cachedMachineId != null)
			return cachedMachineId;

		// These checks are not exclusive. Each one that matches overwrites the id found before it.
		try {
			if (isWindows()) {
				cachedMachineId = WindowsSerialReader.getSerialNumber();
			}

			if (isLinux()) {
				cachedMachineId = LinuxSerialReader.getSerialNumber();
			}

			if (isMac()) {
				cachedMachineId = MacSerialReader.getSerialNumber();
			}
		} catch (RuntimeException ex) {
			cachedMachineId = null;
			// No action here, as this exception is already thrown. Some other
			// more reliable strategy is adopted.
		}

		/*
		 * If some sort of serial has not been obtained, then try some other
		 * strategies.
		 */
		if (cachedMachineId == null) {
			cachedMachineId = macAddress();

		}

		if (cachedMachineId == null) {
			// osUserSummary never returns null, so this method never returns null either, and the
			// cache is always filled after the first call.
			cachedMachineId = osUserSummary();
		}

		return cachedMachineId;
	}

	/**
	 * Use this to check if a jar dependency is in the classpath.
	 * 
	 * @param className
	 *            fully qualified name of the class to look for
	 * @return true if the class can be found, else false
	 */
	public static boolean classExists(String className) {
		try {
			// Passing false means the class is only located, and its static initialiser is not
			// run.
			Class.forName(className, false, SystemUtilities.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			return false;
		}
		return true;
	}

	private static class WindowsSerialReader {

		private static String serialNumber = null;

		public final static String getSerialNumber() {
			if (serialNumber != null)
				return serialNumber;

			Process process = null;

			try {
				process = Runtime
						.getRuntime()
						.exec(new String[] { "wmic", "bios", "get",
								"serialnumber" });
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			try (OutputStream interactStdin = process.getOutputStream();
					InputStream interactStdout = process.getInputStream()) {
				// Closing stdin lets the command see end of input, so it does not wait for
				// keystrokes.
				interactStdin.close();

				try (Scanner sc = new Scanner(interactStdout)) {
					while (sc.hasNext()) {
						// The wmic output is a "SerialNumber" header followed by the value. Tokens
						// split on whitespace, so only the first word of the value is kept. A
						// missing value throws inside the Scanner; that exception is swallowed and
						// leads to the exception below.
						if ("SerialNumber".equals(sc.next())) {
							serialNumber = sc.next().trim();
							break;
						}
					}

				} catch (Exception e) {
					// do nothing
				}

				if (serialNumber == null)
					throw new RuntimeException("Cannot find computer SN");

				return serialNumber;
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private static class LinuxSerialReader {

		private static String serialNumber = null;

		public final static String getSerialNumber() {
			// A RuntimeException from the dmidecode step propagates. lshal is tried only when
			// dmidecode runs but prints no serial line.
			if (serialNumber == null)
				readDmidecodeSerial();
			if (serialNumber == null)
				readLshalSerial();
			if (serialNumber == null)
				throw new RuntimeException("Cannot find computer SN");
			return serialNumber;
		}

		private static BufferedReader runCommand(String command) {
			Process process;
			try {
				// The command is split on single spaces, so no argument may contain a space.
				process = Runtime.getRuntime().exec(command.split(" "));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			try {
				process.getOutputStream().close();

				InputStream interactStdout = null;
				try {
					interactStdout = process.getInputStream();
					BufferedReader br = new BufferedReader(
							new InputStreamReader(interactStdout));
					return br;
				} finally {
					if (interactStdout != null) {
						interactStdout.close();
					}
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		private static void readDmidecodeSerial() {
			BufferedReader br = null;
			String str = null;
			String search = "Serial Number:";
			try {
				br = runCommand("dmidecode -t system");
				while ((str = br.readLine()) != null) {

					if (str.indexOf(search) == -1)
						continue; // not this line
					// Keeps the text after the label, so "Serial Number: ABC123" gives "ABC123".
					// Only the first matching line is used.
					serialNumber = str.split(search)[1].trim();
					break;
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
				}
			}
		}

		private static void readLshalSerial() {
			BufferedReader br = null;
			String str = null;
			String search = "system.hardware.serial =";
			try {
				br = runCommand("lshal");
				while ((str = br.readLine()) != null) {
					if (str.indexOf(search) == -1)
						continue;
					// Strips "(string)" and single quotes, so "system.hardware.serial = 'ABC123'
					// (string)" gives "ABC123".
					serialNumber = str.split(search)[1]
							.replaceAll("\\(string\\)|(\\')", "").trim();
					break;
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
				}
			}
		}
	}

	private static class MacSerialReader {

		private static String serialNumber = null;

		public final static String getSerialNumber() {
			if (serialNumber != null)
				return serialNumber;

			Process process = null;

			try {
				process = Runtime.getRuntime().exec(
						new String[] { "/usr/sbin/system_profiler",
								"SPHardwareDataType" });
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			try (OutputStream interactStdin = process.getOutputStream();
					InputStream interactStdout = process.getInputStream()) {
				BufferedReader sc = new BufferedReader(
						new InputStreamReader(interactStdout));
				String outLine = null;
				String search = "Serial Number";
				try {
					while ((outLine = sc.readLine()) != null) {
						if (outLine.contains(search)) {
							// Takes the text between the first and second colon, so a value that
							// itself contains a colon is cut short there.
							serialNumber = outLine.split(":")[1].trim();
							break;

						}
					}
				} catch (IOException e) {
					throw new RuntimeException(e);
				}

				if (serialNumber == null)
					throw new RuntimeException("Cannot find computer SN");

				return serialNumber;

			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Opens the given URL in the default browser, falling back to xdg-open
	 * when the desktop API is not supported.
	 * 
	 * @param url
	 *            the address to open
	 */
	public static void openUrl(String url) {
		if (Desktop.isDesktopSupported()) {
			Desktop desktop = Desktop.getDesktop();
			try {
				desktop.browse(new URI(url));
			} catch (IOException | URISyntaxException e) {
				e.printStackTrace();
			}
		} else {
			Runtime runtime = Runtime.getRuntime();
			try {
				// exec(String) splits on whitespace, so a URL containing spaces reaches xdg-open
				// as several arguments.
				runtime.exec("xdg-open " + url);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * @return A blank mouse pointer
	 */
	public static Cursor getBlankCursor() {

		// Built once and reused. A new TYPE_INT_ARGB image is fully transparent, and the hotspot
		// is its top-left corner.
		if (blankCursor == null) {
			// Transparent 16 x 16 pixel cursor image.
			BufferedImage cursorImg = new BufferedImage(16, 16,
					BufferedImage.TYPE_INT_ARGB);

			// Create a new blank cursor.
			blankCursor = Toolkit.getDefaultToolkit().createCustomCursor(
					cursorImg, new Point(0, 0), "none");
		}

		return blankCursor;
	}

	/**
	 * @return Computed screen scale (ratio of dpi to 96)
	 */
	public static float screenScale() {
		float screenRes = Toolkit.getDefaultToolkit().getScreenResolution();
		// Examples: 144 dpi gives 1.5. Exactly 100 dpi is reported as 1, not 100/96 ≈ 1.04.
		if (screenRes != 100)
			return screenRes / 96.0f;
		return 1;
	}

}
