package org.torneren.catalogs;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.torneren.StackEntry;

/**
 * A line written straight to the output: template has one %s per path, filled with the text of
 * that element once every path has been seen.
 */
public class RewriteExpression {
	private String template;
	private String[] paths;
	private String[] values;

	public RewriteExpression(String template, String[] paths) {
		this.template = template;
		this.paths = paths;
		this.values = new String[paths.length];
	}

	/**
	 * Keeps value in every expression waiting for path; an expression that has all its values is
	 * written to out and starts again. expressions may be null.
	 */
	public static void processExpressionBuffers(BufferedWriter out, ArrayList<RewriteExpression> expressions, String path, String value, ArrayList<StackEntry> pathStack) throws IOException {
		if (expressions == null)
			return;
		for (RewriteExpression re : expressions) {
			for (int i = 0; i < re.paths.length; i++)
				if (re.paths[i].equals(path))
					re.values[i] = value;
			if (!Arrays.asList(re.values).contains(null)) {
				out.write(String.format(re.template, (Object[]) re.values));
				out.write("\n");
				re.values = new String[re.paths.length];
			}
		}
	}
}
