package infrastructure;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a text file, such as ecs.config or script.sh, as lines or as rows of fields.
 */
public class DataReader {
	private List<String> lines;
	private String separator;

	public DataReader(String fileName, String separator) throws IOException {
		this.lines = Files.readAllLines(Paths.get(fileName));
		this.separator = separator;
	}

	// Each non-blank line split by the separator
	public List<String[]> getData() {
		List<String[]> data = new ArrayList<String[]>();
		for (String line : lines) {
			if (!line.trim().isEmpty()) {
				data.add(line.trim().split(separator));
			}
		}
		return data;
	}

	public List<String> getDataByLines() {
		return lines;
	}
}
