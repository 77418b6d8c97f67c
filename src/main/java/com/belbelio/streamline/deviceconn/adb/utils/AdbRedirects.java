package com.belbelio.streamline.deviceconn.adb.utils;

import com.belbelio.streamline.deviceconn.IBasicInteractiveShell;
import com.belbelio.streamline.deviceconn.adb.IAdbProcessRunner;
import com.belbelio.utils.NullChecking;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Represents the forward/reverse configured on an Adb-connected device
 */
public final class AdbRedirects {
	/**
	 * Adb redirect source/destination type
	 */
	public enum AdbRedirectType {
		/**
		 * Device-local named socket
		 */
		DEV(false, "dev"),
		/**
		 * Java debugging protocol
		 */
		JDWP(true, "jdwp"),
		/**
		 * Device-local unix domain socket with a name from the abstract range
		 */
		LOCALABSTRACT(false, "localabstract"),
		/**
		 * Device-local unix domain socket in filesystem
		 */
		LOCALFILESYSTEM(false, "localfilesystem"),
		/**
		 * Device-local unix domain socket with a name from the reserved range
		 */
		LOCALRESERVED(false, "localreserved"),
		/**
		 * TCP socket
		 */
		TCP(true, "tcp");

		/**
		 * Parse an Adb redirect type literal into the corresponding AdbRedirectType object
		 * @param typeStr the literal to parse
		 * @return the redirect type object, if found, <code>null</code> otherwise.
		 */
		public static @Nullable AdbRedirectType parse(@NonNull String typeStr) {
			for (AdbRedirectType rt : values()) {
				// The match is exact and case-sensitive. "TCP" does not match "tcp" and yields
				// null.
				if (rt.code.contentEquals(typeStr)) {
					return rt;
				}
			}

			return null;
		}

		/**
		 * Boolean flag indicating if the target value type for this redirection is an integer
		 */
		public final boolean targetIsInt;
		/**
		 * The redirection type literal
		 */
		public final @NonNull String code;

		/**
		 * Constructor
		 * @param targetIsInt the flag targetIsInt
		 * @param code the literal for the type
		 */
		AdbRedirectType(boolean targetIsInt, @NonNull String code) {
			this.targetIsInt = targetIsInt;
			this.code = code;
		}

		/**
		 * Format this redirect type and the given target value into &lt;type&gt;:&lt;value&gt; format, which adb
		 * uses as an argument format.
		 * @param target the target value to format
		 * @return the formatted type:value literal.
		 */
		public @NonNull String format(@NonNull AdbRedirectTargetValue target) {
			if (targetIsInt) {
				// Integer types print with %d, so a TCP value 6100 becomes "tcp:6100".
				return String.format("%s:%d", code, target.asInt());
			} else {
				return String.format("%s:%s", code, target.asString());
			}
		}

		/**
		 * Maps the given String value into the matching target value for this type
		 * @param valueStr the String value to map
		 * @return the AdbRedirectTargetValue shim, or <code>null</code> if the value is not a valid integer for an
		 * integer-valued type
		 */
		public @Nullable AdbRedirectTargetValue map(@NonNull String valueStr) {
			if (!targetIsInt) {
				return new AdbRedirectTargetValue(valueStr);
			} else {
				try {
					// Radix 10 accepts a leading sign, so "-1" maps to -1. Text outside the int
					// range also throws NumberFormatException and maps to null.
					return new AdbRedirectTargetValue(Integer.valueOf(valueStr, 10));
				} catch (NumberFormatException e) {
					return null;
				}
			}
		}
	}

	/**
	 * Represents a target value for a redirect.
	 */
	public static final class AdbRedirectTargetValue {
		private final @NonNull Object value;

		/**
		 * Constructor (int ctor)
		 * @param value the value to use
		 */
		public AdbRedirectTargetValue(int value) {
			this.value = Integer.valueOf(value);
		}

		/**
		 * Constructor (Object ctor)
		 * @param value the object to use for this value - must be Integer or String
		 */
		public AdbRedirectTargetValue(@NonNull Object value) {
			// Only Integer and String are accepted, which keeps the casts in asInt() and
			// asString() to those two types. Any other type is rejected here.
			if (!(value instanceof String) && !(value instanceof Integer)) {
				throw new IllegalArgumentException();
			}

			this.value = value;
		}

		/**
		 * Interpret the value as Integer, return its value.
		 * @return the value
		 */
		public int asInt() {
			// Throws ClassCastException when the value holds a String.
			return ((Integer) value).intValue();
		}

		/**
		 * Interpret the value as String, and return it
		 * @return the value
		 */
		public @NonNull String asString() {
			return ((String) value);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof AdbRedirectTargetValue) {
				AdbRedirectTargetValue that = (AdbRedirectTargetValue) obj;
				// Integer 5 and String "5" are not equal, because the boxed types differ.
				return value.equals(that.value);
			} else {
				return false;
			}
		}

		@Override
		public int hashCode() {
			return value.hashCode();
		}

		@Override
		public String toString() {
			return value.toString();
		}
	}

	/**
	 * Represents one redirection.
	 */
	public static final class AdbRedirect {
		private final @NonNull String serialNumber;

		private final @NonNull AdbRedirectType localType;
		private final @NonNull AdbRedirectTargetValue localValue;

		private final @NonNull AdbRedirectType remoteType;
		private final @NonNull AdbRedirectTargetValue remoteValue;

		/**
		 * Constructor
		 * @param serialNumber the serial number of the Adb device this redirect is valid for
		 * @param localType the source type
		 * @param localValue the source value
		 * @param remoteType the destination type
		 * @param remoteValue the destination value
		 */
		public AdbRedirect(@NonNull String serialNumber, @NonNull AdbRedirectType localType,
				@NonNull AdbRedirectTargetValue localValue, @NonNull AdbRedirectType remoteType,
				@NonNull AdbRedirectTargetValue remoteValue) {
			this.serialNumber = serialNumber;
			this.localType = localType;
			this.localValue = localValue;
			this.remoteType = remoteType;
			this.remoteValue = remoteValue;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof AdbRedirect) {
				AdbRedirect that = (AdbRedirect) obj;

				// All five fields must match. The same local endpoint with a different remote
				// target counts as a different redirect.
				return serialNumber.contentEquals(that.serialNumber)
						&& localType.equals(that.localType)
						&& localValue.equals(that.localValue)
						&& remoteType.equals(that.remoteType)
						&& remoteValue.equals(that.remoteValue);
			} else {
				return false;
			}
		}

		/**
		 * Retrieve the source type
		 * @return the type object
		 */
		public @NonNull AdbRedirectType getLocalType() {
			return localType;
		}

		/**
		 *  Retrieve the source value.
		 * @return the value object
		 */
		public @NonNull AdbRedirectTargetValue getLocalValue() {
			return localValue;
		}

		/**
		 *  Retrieve the destination type.
		 * @return the type object
		 */
		public @NonNull AdbRedirectType getRemoteType() {
			return remoteType;
		}

		/**
		 * Retrieve the destination value.
		 * @return the value object
		 */
		public @NonNull AdbRedirectTargetValue getRemoteValue() {
			return remoteValue;
		}

		/**
		 * Retrieve the serial number of the Adb device the redirect is valid for; as a string
		 * @return the serial number of the Adb device the redirect is valid for; as a string, as emitted by 'adb'.
		 */
		public @NonNull String getSerialNumber() {
			return serialNumber;
		}

		@Override
		public int hashCode() {
			// Only serial and local side are hashed. Equal objects still hash equally, since
			// equals compares a superset of these fields; redirects that differ only on the remote
			// side share a bucket.
			return (serialNumber.hashCode() * 31 + localValue.hashCode()) * 31 + localType.hashCode();
		}

		@Override
		public String toString() {
			return String.format(
					"AdbPortRedirect [serialNumber=%s, localType=%s, localValue=%s, remoteType=%s, " + "remoteValue=%s]",
					serialNumber, localType, localValue, remoteType, remoteValue);
		}
	}

	/**
	 * The two ([^:]+) groups allow no colon in a type, but the greedy (.+) groups may hold spaces
	 * and colons. Example: "emulator-5554 tcp:6100 localabstract:foo" gives serial
	 * "emulator-5554", tcp/"6100" and localabstract/"foo".
	 */
	private static @NonNull Pattern PATTERN = Pattern.compile("(.+) ([^:]+):(.+) ([^:]+):(.+)");

	/**
	 * Enumerate all redirections of the current host.
	 * @param adbRunner a reference to something that executes commands on ADB
	 * @return a set of detected redirects
	 * @throws IOException if enumerating fails
	 */
	public static final @NonNull Set<@NonNull AdbRedirect> enumerateForwards(
			@NonNull IAdbProcessRunner adbRunner) throws IOException {

		// Without -s, adb lists forwards for every connected device; removeAllForDevice filters by
		// serial afterwards.
		IBasicInteractiveShell.InteractiveCommandResult commandResult = adbRunner.runCommandAndGetOutput("forward",
				"--list");
		if (!commandResult.status.isSuccessful()) {
			throw new AdbCommandIOException("adb forward --list", commandResult);
		}

		@NonNull
		Set<@NonNull AdbRedirect> redirects = new HashSet<>();
		for (String line : commandResult.output) {
			if (line.isBlank()) {
				continue;
			}

			// Any line that does not parse throws AssertionError, not IOException, so one
			// unexpected line fails the whole enumeration.
			AdbRedirect redirect = parseOne(line);
			// Identical lines collapse into one entry because AdbRedirect implements equals and
			// hashCode.
			redirects.add(redirect);
		}

		return redirects;
	}

	/**
	 * Create a redirect. The specified serial number must exactly match the Adb serial number -- otherwise, the Adb
	 * command will fail. If the local type is TCP and the local value is 0, then an ANY-port redirection is set up
	 * and the target value is replaced with the generated local port.
	 * @param adbRunner an Adb process runner to use
	 * @param serialNo the adb serial number to use
	 * @param localType the type of the source side of the redirect
	 * @param localTarget the value of the source side of the redirect
	 * @param remoteType the type of the destination side of the redirect
	 * @param remoteTarget the value of the destination side of the redirect
	 * @return the redirection object, for TCP ports and values 0, it contains the actual (dynamically assigned) TCP
	 * port as a value
	 * @throws IOException if an I/O error occured
	 */
	public static @NonNull AdbRedirect forward(@NonNull IAdbProcessRunner adbRunner, @NonNull String serialNo,
			@NonNull AdbRedirectType localType, @NonNull AdbRedirectTargetValue localTarget,
			@NonNull AdbRedirectType remoteType, @NonNull AdbRedirectTargetValue remoteTarget) throws IOException {

		IBasicInteractiveShell.InteractiveCommandResult commandResult = adbRunner.runCommandAndGetOutput("-s",
				serialNo, "forward", localType.format(localTarget), remoteType.format(remoteTarget));
		if (!commandResult.status.isSuccessful()) {
			throw new AdbCommandIOException("adb forward", commandResult);
		}

		// adb prints the port it picked only when asked for local tcp:0. The TCP check runs first,
		// and && skips asInt() otherwise, so a non-TCP String value is never cast to Integer.
		if ((localType == AdbRedirectType.TCP) && (localTarget.asInt() == 0)) {
			if (commandResult.output.isEmpty()) {
				throw new AssertionError("Expected generated port number, but got: " + commandResult);
			}

			// Only the first output line is read, and it must be a bare decimal port. Any other
			// text makes parseInt throw NumberFormatException.
			String selectedPortStr = commandResult.output.get(0);
			int selectedPort = Integer.parseInt(selectedPortStr);

			return new AdbRedirect(serialNo, AdbRedirectType.TCP, new AdbRedirectTargetValue(selectedPort),
					remoteType, remoteTarget);
		} else {
			return new AdbRedirect(serialNo, localType, localTarget, remoteType, remoteTarget);
		}
	}

	/**
	 * Convenience method that forwards a device-local TCP port to another device-local TCP port
	 * @param commandRunner an Adb process runner to use
	 * @param serialNo the adb serial number to use
	 * @param localPort the local TCP port to use for the redirect; if 0, then an arbitrary port will be used and the
	 * redirect information will contain the selected port instead of zero.
	 * @param remotePort the remote (device local) TCP port
	 * @return the redirection object, for TCP ports and values 0, it contains the actual (dynamically assigned) TCP
	 * port as a value
	 * @throws IOException if an I/O error occured
	 */
	public static @NonNull AdbRedirect forward(@NonNull IAdbProcessRunner commandRunner, @NonNull String serialNo,
			int localPort, int remotePort) throws IOException {
		return forward(commandRunner, serialNo, AdbRedirectType.TCP, new AdbRedirectTargetValue(localPort),
				AdbRedirectType.TCP, new AdbRedirectTargetValue(remotePort));
	}

	/**
	 * Convenience method that forward a device-local TCP port to a device-local unix domain socket.
	 * @param commandRunner an Adb process runner to use
	 * @param serialNo the adb serial number to use
	 * @param localPort the local TCP port to use for the redirect; if 0, then an arbitrary port will be used and the
	 * redirect information will contain the selected port instead of zero.
	 * @param remoteLocalAbstract the name of the unix domain socket (abstract) to use
	 * @return the redirection object, for TCP ports and values 0, it contains the actual (dynamically assigned) TCP
	 * port as a value
	 * @throws IOException if an I/O error occured
	 */
	public static @NonNull AdbRedirect forward(@NonNull IAdbProcessRunner commandRunner, @NonNull String serialNo,
			int localPort, @NonNull String remoteLocalAbstract) throws IOException {
		return forward(commandRunner, serialNo, AdbRedirectType.TCP, new AdbRedirectTargetValue(localPort),
				AdbRedirectType.LOCALABSTRACT, new AdbRedirectTargetValue(remoteLocalAbstract));
	}

	/**
	 * Remove a redirection
	 * @param adbRunner the Adb process runner to use
	 * @param forward the redirection object to remove
	 * @throws IOException if an I/O error occurred
	 */
	public static void remove(@NonNull IAdbProcessRunner adbRunner, @NonNull AdbRedirect forward) throws IOException {
		// adb identifies a forward by device and local spec alone, so the remote side is not
		// passed.
		remove(adbRunner, forward.getSerialNumber(), forward.getLocalType(), forward.getLocalValue());
	}

	/**
	 * Remove a redirection
	 * @param adbRunner the Adb process runner to use
	 * @param serialNo the serial number of the device to use
	 * @param type the local side of the redirection
	 * @param target the local target value of the redirection
	 * @throws IOException if an I/O error occurred
	 */
	public static void remove(@NonNull IAdbProcessRunner adbRunner, @NonNull String serialNo, @NonNull AdbRedirectType type,
			@NonNull AdbRedirectTargetValue target) throws IOException {
		String targetStr = type.format(target);
		IBasicInteractiveShell.InteractiveCommandResult commandResult = adbRunner.runCommandAndGetOutput("-s",
				serialNo, "forward", "--remove", targetStr);
		if (!commandResult.status.isSuccessful()) {
			// A listener that is already gone counts as removed, so removing twice, or racing with
			// another removal, does not throw. The match is on the exact formatted local spec, for
			// example "tcp:6100".
			if (commandResult.errorsAndOutputJoined().contains(String.format("error: listener '%s' not found", targetStr))) {
				return;
			}

			throw new AdbCommandIOException("adb forward --remove", commandResult);
		}
	}

	/**
	 * Remove all forwards for the specified device. We check against the serial number of the device.
	 * @param adbRunner an Adb process runner
	 * @param serialNo the serial number of the device
	 * @throws IOException if an I/O error occurred
	 */
	public static void removeAllForDevice(@NonNull IAdbProcessRunner adbRunner, @NonNull String serialNo)
			throws IOException {
		Set<AdbRedirect> forwards = enumerateForwards(adbRunner);
		for (AdbRedirect forward : forwards) {
			// Only forwards whose serial matches exactly are removed. Each removal is a separate
			// adb call, and the first failure stops the loop with the rest left in place.
			if (forward.serialNumber.contentEquals(serialNo)) {
				remove(adbRunner, forward);
			}
		}
	}

	private static @NonNull AdbRedirect parseOne(@NonNull String line) {
		Matcher matcher = PATTERN.matcher(line);
		if (!matcher.matches()) {
			throw new AssertionError("Unexpected output from 'adb forward --list': '" + line + "'");
		}

		String serialNumber = NullChecking.neverNull(matcher.group(1));

		AdbRedirectType localType = AdbRedirectType.parse(NullChecking.neverNull(matcher.group(2)));
		String localTarget = NullChecking.neverNull(matcher.group(3));

		AdbRedirectType remoteType = AdbRedirectType.parse(NullChecking.neverNull(matcher.group(4)));
		String remoteTarget = NullChecking.neverNull(matcher.group(5));

		if ((localType == null) || (remoteType == null)) {
			throw new AssertionError("Unexpected output from 'adb forward --list': '" + line + "'");
		}

		AdbRedirectTargetValue localValue = localType.map(localTarget);
		AdbRedirectTargetValue remoteValue = remoteType.map(remoteTarget);

		if ((localValue == null) || (remoteValue == null)) {
			throw new AssertionError("Unexpected output from 'adb forward --list': '" + line + "'");
		}

		return new AdbRedirect(serialNumber, localType, localValue, remoteType, remoteValue);
	}
}
