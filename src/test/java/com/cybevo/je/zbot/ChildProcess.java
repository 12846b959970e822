/*
 * Starts a child JVM in a given folder, merges its error stream into its output, and collects
 * every output line in a shared buffer from a daemon thread, while the test types lines into its
 * standard input. Tests wait by counting occurrences of a text in the whole buffer. Matches
 * accumulate over the run, so waiting for a repeated message needs the expected count. close kills
 * the process forcibly, which ends any child that a test left running when try-with-resources
 * exits.
 */
package com.cybevo.je.zbot;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * A child JVM whose standard input the test types into and whose output it reads: the agent's
 * console, or the stand-in server from stubs/.
 */
class ChildProcess implements AutoCloseable {

	/**
	 * The child runs on the same Java installation as the tests.
	 */
	static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";

	final Process process;
	/**
	 * StringBuffer is synchronized, because the reader thread appends to it while the test thread
	 * reads it.
	 */
	final StringBuffer output = new StringBuffer();
	private final Writer input;

	ChildProcess(File folder, String... command) throws IOException {
		process = new ProcessBuilder(command).directory(folder).redirectErrorStream(true).start();
		input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
		// The thread ends when the stream closes, and a read error simply ends it. Lines are
		// stored with '\n' whatever the platform separator is, so the expected texts use '\n'.
		Thread reader = new Thread(() -> {
			try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line; (line = lines.readLine()) != null;) {
					output.append(line).append('\n');
				}
			} catch (IOException e) {
			}
		});
		// As a daemon thread, the reader never keeps the test JVM alive.
		reader.setDaemon(true);
		reader.start();
	}

	/** The agent's console in the folder, which holds its zbot.properties. */
	static ChildProcess agent(File folder) throws IOException {
		// The child gets the test classpath, so it runs the agent classes under test.
		return new ChildProcess(folder, JAVA, "-Dzbot.ip.probe.host=127.0.0.1", "-cp", System.getProperty("java.class.path"),
				ServerStartApplication.class.getName());
	}

	static ChildProcess standIn(int port, String key, File uploads) throws IOException, InterruptedException {
		// The java launcher runs the single source file directly, resolved from the test process's
		// working directory. The method returns only after the server prints that it is listening.
		ChildProcess standIn = new ChildProcess(new File("."), JAVA, "stubs/StandInServer.java", String.valueOf(port), key,
				uploads.getPath());
		standIn.waitFor("listening on", 60);
		return standIn;
	}

	/** Writes zbot.properties with every key set, so the agent asks nothing. */
	static void writeProperties(File folder, String baseUrl, String key, String name, String uuid, int port) throws IOException {
		String text = "server.base.url=" + baseUrl + "\nserver.authentication.key=" + key + "\nzbot.alias.name=" + name
				+ "\nzbot.unique.id=" + uuid + "\nzbot.port.id=" + port + "\n";
		// ISO-8859-1 is the encoding that Properties.load(InputStream) reads.
		Files.write(new File(folder, "zbot.properties").toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
	}

	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	void type(String text) throws IOException {
		input.write(text + "\n");
		input.flush();
	}

	/** Waits until the output holds the text the given number of times. */
	void waitFor(String text, int times, int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (count(text) < times) {
			if (System.currentTimeMillis() > end) {
				fail("waited " + seconds + " s for \"" + text + "\" (" + times + " times) in:\n" + output);
			}
			Thread.sleep(100);
		}
	}

	void waitFor(String text, int seconds) throws InterruptedException {
		waitFor(text, 1, seconds);
	}

	int count(String text) {
		String all = output.toString();
		int n = 0;
		// Searching again from at + 1 counts overlapping matches, so "aa" in "aaa" counts 2.
		for (int at = all.indexOf(text); at >= 0; at = all.indexOf(text, at + 1)) {
			n++;
		}
		return n;
	}

	int exitCode(int seconds) throws InterruptedException {
		// fail throws, so exitValue is reached only after the process has exited.
		if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
			fail("still running after " + seconds + " s:\n" + output);
		}
		return process.exitValue();
	}

	@Override
	public void close() {
		process.destroyForcibly();
	}
}
