package com.belbelio.streamline.deviceconn.lib;

import com.belbelio.streamline.deviceconn.IBasicInteractiveShell;
import com.belbelio.utils.function.IThrowingBiPredicate;
import com.belbelio.utils.function.IThrowingFunction;
import com.belbelio.utils.function.IThrowingPredicate;
import com.belbelio.utils.function.IThrowingSupplier;
import com.belbelio.utils.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Wrapper binaries bundled as classpath resources are extracted to temp files when the class
 * loads. A missing resource is skipped, so its key is absent from the map.
 */
public final class TerminalWrapperConstants {
	private static final @NonNull Map<@NonNull String, @NonNull File> WRAPPER_EXES = new HashMap<>();

	private static void extractWrapperExe(@NonNull String key, @NonNull InputStream data) throws IOException {
		// Each load creates a new temp file, which is deleted when the JVM exits.
		File file = File.createTempFile("twr", "bin");
		file.deleteOnExit();
		FileUtils.writeStreamToFile(data, file);
		WRAPPER_EXES.put(key, file);
	}


	static {
		try (InputStream arm32Resource = TerminalWrapperConstants.class.getResourceAsStream("/armv7_terminal_wrapper");
			InputStream aarch64Resource = TerminalWrapperConstants.class.getResourceAsStream("/aarch64_terminal_wrapper");
			InputStream x86_64Resource = TerminalWrapperConstants.class.getResourceAsStream("/x86_64_terminal_wrapper");
			InputStream x86Resource = TerminalWrapperConstants.class.getResourceAsStream("/x86_terminal_wrapper")) {
			if (arm32Resource != null) {
				extractWrapperExe("arm32", arm32Resource);
			}
			if (aarch64Resource != null) {
				extractWrapperExe("arm64", aarch64Resource);
			}
			if (x86_64Resource != null) {
				extractWrapperExe("x86_64", x86_64Resource);
			}
			if (x86Resource != null) {
				extractWrapperExe("x86_32", x86Resource);
			}
		} catch (IOException e) {
			// The failure surfaces as a class initialization error, and the class cannot be used
			// afterwards.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Push the terminal wrapper matching the remote machine's architecture.
	 *
	 * @param destinationPath
	 *        The destination path of the wrapper on the remote machine
	 * @param unameDashMRunner
	 * 		Run uname -m on the remote machine to determine its architecture.
	 * @param remoteFilePusher
	 * 		Push a file to the remote machine, returning its temporary path or <code>null</code> on failure.
	 * @param chmod755Runner
	 * 		Make the file at the provided path 755.
	 * @param renamerRunner
	 * 		Rename the file at one location to the destination location.
	 * @return A user-presentable error-message describing any failure to push the wrapper, or <code>null</code>
	 * 		if that process went smoothly.
	 * @throws IOException 	If any of the provided operations throws.
	 */
	public static final String pushTerminalWrapper(
			@NonNull String destinationPath,
			@NonNull IThrowingSupplier<IBasicInteractiveShell.@NonNull InteractiveCommandResult, IOException> unameDashMRunner,
			@NonNull IThrowingFunction<@NonNull File, @Nullable String, IOException> remoteFilePusher,
			@NonNull IThrowingPredicate<@NonNull String, IOException> chmod755Runner,
			@NonNull IThrowingBiPredicate<@NonNull String, @NonNull String, IOException> renamerRunner)
			throws IOException {
		IBasicInteractiveShell.InteractiveCommandResult unameCmd = unameDashMRunner.get();
		// A failed uname gets exactly one retry before giving up.
		if (!unameCmd.status.isSuccessful()) {
			// Try again
			unameCmd = unameDashMRunner.get();
			if (!unameCmd.status.isSuccessful()) {
				return "cannot obtain machine information";
			}
		}

		// The assert only runs with assertions enabled. Otherwise empty output makes get(0) throw.
		assert unameCmd.output.size() > 0;
		String machine = unameCmd.output.get(0).trim();

		@Nullable File wrapperExe;
		// Matches by prefix of the trimmed first output line. For example, "armv7l" selects the
		// arm32 wrapper.
		if (machine.startsWith("aarch64")) {
			wrapperExe = WRAPPER_EXES.get("arm64");
		} else if (machine.startsWith("arm")) {
			wrapperExe = WRAPPER_EXES.get("arm32");
		} else if (machine.startsWith("x86_64")) {
			wrapperExe = WRAPPER_EXES.get("x86_64");
		} else {
			// If all else fails assume it is x86 32-bit
			wrapperExe = WRAPPER_EXES.get("x86_32");
		}
		if (wrapperExe == null) {
			return "no terminal wrapper implementation found for '" + machine + "'";
		}

		// Each step returns its own message at the first failure, and the later steps are skipped.
		String tempPath = remoteFilePusher.apply(wrapperExe);
		if (tempPath == null) {
			return "failed to push terminal wrapper";
		}
		if (!chmod755Runner.test(tempPath)) {
			return "failed to set terminal wrapper permissions";
		}

		// Renaming comes last, so the destination only receives a file whose permissions have
		// already been set.
		if (!renamerRunner.test(tempPath, destinationPath)) {
			return "failed to move terminal wrapper into place";
		}

		return null;
	}

}
