/*
 * Runs end-to-end checks of the agent against a local HTTP server, which is started before each
 * test as a separate JVM and writes uploads to a temporary folder. Each test writes a
 * zbot.properties file, starts the agent as another JVM, types console commands into it, and
 * asserts on the text both processes print and on HTTP status codes from direct calls. The server
 * is started fresh for each test and forcibly stopped afterwards, so the agents and jobs it keeps
 * in memory never carry over between tests.
 */
package com.cybevo.je.zbot;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The agent's jobs that talk to the server, with the stand-in from stubs/ as that server, and the
 * agent driven through its console as a user drives it.
 */
public class AgentServerTest {

	/**
	 * The server process is started with KEY and accepts a request only when its Authorization
	 * header is "Basic " followed by exactly this text. Jobs queued for UUID are picked up by an
	 * agent that uses the same id.
	 */
	static final String KEY = "test-key";
	static final String UUID = "0123456789abcdef0123456789abcdef";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * These three fields are set again by startStandIn before every test.
	 */
	ChildProcess server;
	String serverUrl;
	File uploads;

	@Before
	public void startStandIn() throws Exception {
		int port = ChildProcess.freePort();
		serverUrl = "http://127.0.0.1:" + port;
		uploads = folder.newFolder("uploads");
		server = ChildProcess.standIn(port, KEY, uploads);
	}

	@After
	public void stopStandIn() {
		server.close();
	}

	/**
	 * The properties file sets every key, so the console asks nothing before "start" is typed.
	 * This returns without waiting for registration, so each caller waits for the outcome it
	 * expects, whether success or a refusal.
	 */
	ChildProcess startAgent(String key, String name, String uuid, int port) throws Exception {
		File home = folder.newFolder();
		ChildProcess.writeProperties(home, serverUrl, key, name, uuid, port);
		ChildProcess agent = ChildProcess.agent(home);
		agent.waitFor("Agent has been initialized", 30);
		agent.type("start");
		return agent;
	}

	/**
	 * Only the status code is returned and the response body is never read. HttpURLConnection
	 * returns 4xx codes here without throwing. A null authorization sends no header, which the
	 * agent's own port does not need.
	 */
	static int call(String method, String url, String authorization, String json) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		if (authorization != null) {
			connection.setRequestProperty("Authorization", authorization);
		}
		if (json != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(json.getBytes(StandardCharsets.UTF_8));
			}
		}
		return connection.getResponseCode();
	}

	/**
	 * The server keeps jobs keyed by taskId, so queuing a taskId a second time replaces the
	 * earlier job.
	 */
	void queueJob(long taskId, String resultPath) throws IOException {
		assertEquals(200, call("POST", serverUrl + "/job?agentUUID=" + UUID + "&taskId=" + taskId + "&resultPath=" + resultPath, "Basic " + KEY, null));
	}

	@Test
	public void startRegistersAnswersPingAndStopAndKillDeregister() throws Exception {
		int port = ChildProcess.freePort();
		try (ChildProcess agent = startAgent(KEY, "agent-a", UUID, port)) {
			agent.waitFor("Enter \"stop\" to stop it", 60);
			agent.waitFor("The agent \"agent-a\" is registered with the server.", 10);
			server.waitFor("registered agent \"agent-a\" (" + UUID + ") at http://127.0.0.1:" + port, 10);
			// The agent's own web server answers on the port taken from its properties, without
			// any key.
			assertEquals(200, call("GET", "http://127.0.0.1:" + port + "/zbot/ping", null, null));

			agent.type("stop");
			server.waitFor("deregistered agent \"agent-a\"", 30);
			agent.waitFor("Enter \"start\" to run it again", 30);

			agent.type("start");
			// The first start has already logged one registration, so the wait asks for a second
			// occurrence in the accumulated output.
			server.waitFor("registered agent \"agent-a\"", 2, 60);
			agent.type("kill");
			assertEquals(0, agent.exitCode(60));
			// Two deregistrations are expected: one from "stop" and one from "kill".
			assertEquals(2, server.count("deregistered agent \"agent-a\""));
		}
	}

	@Test
	public void registrationRefusedForATakenNameAndAWrongKey() throws Exception {
		// This registers a different UUID under the name agent-a first. The server's taken-name
		// check then answers 400 when the agent tries that name.
		assertEquals(200, call("POST", serverUrl + "/rest/zapi/latest/agent/register", "Basic " + KEY,
				"{\"agentUUID\":\"other\",\"agentName\":\"agent-a\",\"agentURL\":\"http://127.0.0.1:1\"}"));
		try (ChildProcess agent = startAgent(KEY, "agent-a", UUID, ChildProcess.freePort())) {
			agent.waitFor("An agent with the name \"agent-a\" already exists on the server.", 60);
			agent.type("stop");
			// The refused start leaves no agent running, so "stop" finds nothing to stop.
			agent.waitFor("Agent is not running, So not stopping any agent", 30);
		}
		try (ChildProcess agent = startAgent("wrong-key", "agent-b", UUID, ChildProcess.freePort())) {
			agent.waitFor("Authentication failed on the server", 60);
			// The server logs "method URI -> status", and this text matches the end of the
			// register path.
			server.waitFor("agent/register -> 401", 10);
		}
		// A base URL typed without "http://" fails once the web server is up; it must close again,
		// so the next start can take the port.
		File home = folder.newFolder();
		ChildProcess.writeProperties(home, serverUrl.substring("http://".length()), KEY, "agent-c", UUID, ChildProcess.freePort());
		try (ChildProcess agent = ChildProcess.agent(home)) {
			agent.type("start");
			// The leading newline makes the text match only at the start of a line. Waiting for a
			// second occurrence after the next "start" shows that the port was free to bind again.
			agent.waitFor("\nUnable to register the agent \"agent-c\" with the server.", 60);
			agent.type("start");
			agent.waitFor("\nUnable to register the agent \"agent-c\" with the server.", 2, 60);
		}
	}

	@Test
	public void executeUploadsTheFileAndReportsAMissingOne() throws Exception {
		int port = ChildProcess.freePort();
		// Job 1 points at a file that exists. Job 2 points at a relative name that the agent
		// cannot find.
		File result = folder.newFile("result.txt");
		Files.write(result.toPath(), "result of task 1".getBytes(StandardCharsets.UTF_8));
		queueJob(1, result.getPath());
		queueJob(2, "missing.txt");
		// Once the agent is running, the execute calls may race with its job poll, so these jobs
		// belong to another agent.
		try (ChildProcess agent = startAgent(KEY, "agent-a", "another0another0another0another0", port)) {
			agent.waitFor("Enter \"stop\" to stop it", 60);
			String execute = "http://127.0.0.1:" + port + "/zbot/execute?taskId=";
			assertEquals(200, call("POST", execute + "1&path=" + result.getPath(), null, null));
			// The server saves each uploaded file as task-<taskId> in the uploads folder.
			assertEquals("result of task 1", new String(Files.readAllBytes(new File(uploads, "task-1").toPath()), StandardCharsets.UTF_8));
			// For the missing file, the agent answers 400 and reports the failure to the server
			// together with its message.
			assertEquals(400, call("POST", execute + "2&path=missing.txt", null, null));
			server.waitFor("task 2 failed: File not found in machine where agent running\n", 10);
		}
	}

	@Test
	public void pollUploadsOnlyTheFilesNotYetUploaded() throws Exception {
		File first = folder.newFile("first.txt");
		File second = folder.newFile("second.txt");
		queueJob(1, first.getPath());
		try (ChildProcess agent = startAgent(KEY, "agent-a", UUID, ChildProcess.freePort())) {
			// The agent's job poll picks up task 1. Task 2 is queued afterwards, so the agent's
			// next poll lists both tasks.
			server.waitFor("saved the file of task 1", 60);
			queueJob(2, second.getPath());
			server.waitFor("saved the file of task 2", 40);
			// The server still lists task 1 (now with fileUploaded true), yet only one save of it
			// is logged, which shows the agent skips files that are already uploaded.
			assertEquals(1, server.count("saved the file of task 1"));
		}
	}

	@Test
	public void agentShutsDownWhenTheServerStaysUnreachable() throws Exception {
		try (ChildProcess agent = startAgent(KEY, "agent-a", UUID, ChildProcess.freePort())) {
			agent.waitFor("Enter \"stop\" to stop it", 60);
			server.close();
			// Closing the server makes it unreachable, and the agent needs some time to give up,
			// hence the long wait.
			agent.waitFor("Shutting down zbot because server is not reachable since some time.", 120);
			assertEquals(0, agent.exitCode(30));
		}
	}
}
