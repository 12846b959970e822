/*
 * Runs the agent's console as a child JVM in a temporary folder with no server, and checks its
 * prompts, its help text and the settings it saves. The first test answers the first-run prompts
 * and types "kill", then reads zbot.properties back and starts a second console in the same folder
 * to show that it prompts no more. The second test writes the properties beforehand, so no prompts
 * appear.
 */
package com.cybevo.je.zbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The console as a user drives it, with no server needed: first-run setup and the commands that
 * work while no agent runs.
 */
public class ConsoleTest {

	/**
	 * This is the help text exactly as the console prints it, spelling included, and it is counted
	 * as one block.
	 */
	static final String HELP = "Enter \"start\" to run the agent.\nEnter \"stop\" to stop the agent.\nEnter \"kill\" to terminte the agent process.";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void firstRunAsksForTheSettingsAndKeepsThem() throws Exception {
		try (ChildProcess console = ChildProcess.agent(folder.getRoot())) {
			// The console reads these lines in order: the URL, the key, the name, and then "kill".
			console.type("http://127.0.0.1:9\nthe-key\nmy agent\nkill");
			assertEquals(0, console.exitCode(30));
			String output = console.output.toString();
			assertTrue(output, output.contains("Provide Server base URL:"));
			assertTrue(output, output.contains("Provide Server Authentication KEY:"));
			assertTrue(output, output.contains("Provide Zbot Name:"));
			assertTrue(output, output.contains("Agent process is terminated."));
		}
		Properties saved = new Properties();
		try (FileInputStream in = new FileInputStream(new File(folder.getRoot(), "zbot.properties"))) {
			saved.load(in);
		}
		assertEquals("http://127.0.0.1:9", saved.getProperty("server.base.url"));
		assertEquals("the-key", saved.getProperty("server.authentication.key"));
		assertEquals("my agent", saved.getProperty("zbot.alias.name"));
		// No port was typed, so the saved port is 8082.
		assertEquals("8082", saved.getProperty("zbot.port.id"));
		// The generated id is 32 lowercase hexadecimal digits.
		assertTrue(saved.getProperty("zbot.unique.id").matches("[0-9a-f]{32}"));

		try (ChildProcess second = ChildProcess.agent(folder.getRoot())) {
			second.type("kill");
			assertEquals(0, second.exitCode(30));
			assertFalse(second.output.toString(), second.output.toString().contains("Provide"));
		}
	}

	@Test
	public void helpUnknownWordAndStopWithNothingRunning() throws Exception {
		ChildProcess.writeProperties(folder.getRoot(), "http://127.0.0.1:9", "the-key", "my agent", "0123456789abcdef0123456789abcdef", 8082);
		try (ChildProcess console = ChildProcess.agent(folder.getRoot())) {
			// "kill" is matched case-sensitively, so "KILL" is an unknown word.
			console.type("help\nKILL\nstop\nkill");
			assertEquals(0, console.exitCode(30));
			assertEquals(console.output.toString(), 3, console.count(HELP));
			assertEquals(1, console.count("Not considered the operation:\n" + HELP));
			assertEquals(1, console.count("Agent is not running, So not stopping any agent"));
			assertEquals(1, console.count("Agent process is terminated."));
		}
	}
}
