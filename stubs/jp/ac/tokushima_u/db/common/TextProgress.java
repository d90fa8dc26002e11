// Replacement for the university's TextProgress: a dot every `dot` items, the count every `line`.
package jp.ac.tokushima_u.db.common;

import java.io.PrintStream;
import java.util.concurrent.atomic.AtomicInteger;

public class TextProgress {
	private final PrintStream out;
	private final int dot, line;
	private final AtomicInteger count = new AtomicInteger();

	public TextProgress(PrintStream out, int dot, int line) {
		this.out = out;
		this.dot = dot;
		this.line = line;
	}

	public int incrementAndGet() {
		int n = count.incrementAndGet();
		if(n % line == 0) out.println(" " + n);
		else if(n % dot == 0) out.print(".");
		return n;
	}

	public void end() {
		out.println(" " + count.get());
	}
}
