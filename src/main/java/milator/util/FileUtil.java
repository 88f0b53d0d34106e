package milator.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * File helpers. A "file url" here is a plain path, as the callers build them.
 */
public class FileUtil {

	/** Creates the directory and its parents; true when it exists afterwards. */
	public static boolean createDir(String dirUrl) {
		if (dirUrl == null)
			return false;
		File dir = new File(dirUrl);
		return dir.isDirectory() || dir.mkdirs();
	}

	public static boolean createDirectory(String dirUrl) {
		return createDir(dirUrl);
	}

	/** Opens the file for writing, replacing it, after creating its parent directories. */
	public static FileOutputStream createFile(String fileUrl) throws IOException {
		File file = new File(fileUrl);
		File parent = file.getParentFile();
		if (parent != null)
			createDir(parent.getPath());
		return new FileOutputStream(file);
	}

	public static void deleteIOneFile(String fileUrl) {
		if (fileUrl != null)
			new File(fileUrl).delete();
	}

	public static boolean exists(String fileUrl) {
		return fileUrl != null && new File(fileUrl).exists();
	}

	/** The whole file as UTF-8 text, or null when it can't be read. */
	public static String readStringFromFile(String fileUrl) {
		try {
			return new String(Files.readAllBytes(new File(fileUrl).toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	public static void writeStringToFile(String fileUrl, String text) throws IOException {
		FileOutputStream out = createFile(fileUrl);
		try {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		} finally {
			out.close();
		}
	}
}
