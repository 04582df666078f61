package org.op.tools.misc;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.op.tools.app.FolderContext;

/**
 * A second instance is refused while the first runs, and may start once it has ended. Each
 * instance is its own JVM (the lock is held per process).
 */
public class JustOneLockTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Child JVM: args folder, "hold" or "check"; prints isAppActive(), a holder waits for stdin to close. */
	public static void main(String[] args) throws Exception {
		boolean active = new JustOneLock(new FolderContext(new File(args[0])), "Test App").isAppActive();
		System.out.println(active);
		System.out.flush();
		if ("hold".equals(args[1])) {
			while (System.in.read() >= 0) {
				// wait for the parent to close stdin
			}
		}
		System.exit(0);
	}

	private Process start(String mode) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		return new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), JustOneLockTest.class.getName(),
				tmp.getRoot().getAbsolutePath(), mode).redirectError(ProcessBuilder.Redirect.INHERIT).start();
	}

	/** The answer the child printed (the context's log lines go to stdout too). */
	private static String answer(Process p) throws Exception {
		BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line;
		while ((line = r.readLine()) != null && !line.equals("true") && !line.equals("false")) {
			// a log line
		}
		return line;
	}

	@Test
	public void secondInstanceIsRefusedWhileTheFirstRuns() throws Exception {
		Process first = start("hold");
		try {
			assertEquals("first instance runs", "false", answer(first));
			assertEquals("second instance refused", "true", answer(start("check")));
		} finally {
			first.getOutputStream().close();
			first.waitFor();
		}
		assertEquals("the lock is freed with its process", "false", answer(start("check")));
	}
}
