package utilities;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.torneren.Config;

/** Test helpers: files written under the tests' working folder, and a Config from field values. */
public class TestFiles {

	public static File write(String path, String text) throws Exception {
		return write(path, text.getBytes(StandardCharsets.UTF_8));
	}

	public static File write(String path, byte[] bytes) throws Exception {
		File f = new File(path);
		if (f.getAbsoluteFile().getParentFile() != null)
			f.getAbsoluteFile().getParentFile().mkdirs();
		Files.write(f.toPath(), bytes);
		return f;
	}

	public static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	/** A Config written to fileName, from pairs of field name and value. */
	public static Config config(String fileName, String... fieldsAndValues) throws Exception {
		StringBuilder sb = new StringBuilder("<config>\n");
		for (int i = 0; i < fieldsAndValues.length; i += 2)
			sb.append(String.format("<%s>%s</%s>\n", fieldsAndValues[i], fieldsAndValues[i + 1], fieldsAndValues[i]));
		write(fileName, sb.append("</config>\n").toString());
		return new Config(fileName);
	}

	/** The settings folder shipped with the program. */
	public static File settingsFolder() {
		return new File(System.getProperty("project.root", "."), "run");
	}
}
