package com.e1c.chassis.gears.io;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Stand-in for the maker's file utilities.
 */
public final class FileUtil {

	private FileUtil() {
	}

	/**
	 * Deletes a file or a folder tree. A missing path is no error.
	 *
	 * @param path the file or folder
	 * @param attempts how many times to try before the failure is thrown
	 * @param delay the pause between two attempts
	 * @param options how the folder tree is walked
	 * @throws IOException the last attempt's failure
	 */
	public static void delete(Path path, int attempts, Duration delay, FileVisitOption... options) throws IOException {
		for (int attempt = 1; ; attempt++) {
			try {
				if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
					List<Path> paths;
					try (Stream<Path> tree = Files.walk(path, options)) {
						paths = tree.sorted(Comparator.reverseOrder()).toList();
					}
					for (Path each : paths) {
						Files.deleteIfExists(each);
					}
				}
				return;
			} catch (IOException e) {
				if (attempt >= attempts) {
					throw e;
				}
			}
			try {
				Thread.sleep(delay.toMillis());
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new InterruptedIOException("Interrupted while deleting " + path);
			}
		}
	}
}
