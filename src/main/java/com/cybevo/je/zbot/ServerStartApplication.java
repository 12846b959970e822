/*
 * Runs a console loop that reads commands from standard input to start, stop or end an agent, and
 * on first run asks for the server URL, key and agent name and saves them to the property file. A
 * start launches a thread that boots the Spring web server on the saved port, registers the agent
 * with the server and schedules a ping every 20 seconds. The console thread busy-waits for that
 * thread, then reads the static flags it set. Stop and kill shut the ping scheduler, close the
 * Spring context and deregister the agent. The static fields are shared by the console, startup
 * and ping threads.
 */
package com.cybevo.je.zbot;

import com.cybevo.je.zbot.service.impl.AgentServiceImpl;
import com.cybevo.je.zbot.util.Messages;
import com.cybevo.je.zbot.util.PropertyUtils;
import com.cybevo.je.zbot.util.Zbotutils;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Scanner;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ExitCodeGenerator;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.embedded.tomcat.ConnectorStartFailedException;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

public class ServerStartApplication {
	/**
	 * Set by the startup thread once Spring has booted; null until the first boot and not cleared
	 * on stop, so callers also check isActive.
	 */
	protected static ConfigurableApplicationContext ctx;

	/**
	 * True only after registerAgent returned without an exception; every startup failure path and
	 * a stop set it back to false.
	 */
	static boolean agentRegistered = false;
	/**
	 * Set true once the Spring context has booted and back to false only when the connector fails
	 * to start; main reads it to decide whether to ask for a new port.
	 */
	static boolean appStarted = false;
	private static Thread zbotThread;
	/** The ping scheduler of the running agent; stopApp shuts it down, and each start makes a new one. */
	private static ScheduledExecutorService executor;
	final static Logger logger = LoggerFactory.getLogger(ServerStartApplication.class);
	/**
	 * Counts failed or non-OK pings; an OK answer resets it to 0.
	 */
	static int failedPings = 0;
	ResourceBundle bundle = ResourceBundle.getBundle("messages", Locale.getDefault());

	/**
	 * Reads one whitespace-separated word at a time: start, stop and help match ignoring case, but
	 * kill only in lower case.
	 */
	public static void main(String[] args) {

		Scanner sc = new Scanner(System.in);
		ZbotProperties zbotProperties = null;
		// Creates the property file when absent, so the load that follows has a file to read.
		if (PropertyUtils.doesPropertyFileExists()) {
			zbotProperties = PropertyUtils.loadZbotProperties();
		} else {
			PropertyUtils.createPropertiesFile();
			zbotProperties = PropertyUtils.loadZbotProperties();
		}
		// Only missing entries are prompted for; the port is never asked for here and defaults to
		// 8082.
		if (!PropertyUtils.doesBasicPropertiesExists(zbotProperties)) {
			if (!PropertyUtils.doesPropertyExists(zbotProperties, "server.base.url")) {
				appendToConsole("Provide Server base URL: like (http://ipaddress of jira server:port number)");
				String s = sc.nextLine();
				zbotProperties.addProperty("server.base.url", s);
				logger.info("Provided Base url is: " + s);
			}
			if (!PropertyUtils.doesPropertyExists(zbotProperties, "server.authentication.key")) {
				appendToConsole("Provide Server Authentication KEY: ");
				String s = sc.nextLine();
				zbotProperties.addProperty("server.authentication.key", s);
				logger.info("Authorization key has been provided");
			}
			if (!PropertyUtils.doesPropertyExists(zbotProperties, "zbot.alias.name")) {
				appendToConsole("Provide Zbot Name: ");
				String s = sc.nextLine();
				zbotProperties.addProperty("zbot.alias.name", s);
				logger.info("Provided ZBOT name is: " + s);
			}
			if (!PropertyUtils.doesPropertyExists(zbotProperties, "zbot.port.id")) {
				zbotProperties.addProperty("zbot.port.id", "8082");
				logger.info("Setting default port to: 8082");
			}
			PropertyUtils.updatePropertyFile(zbotProperties);
		}
		logger.info("Agent has been initialized");
		appendToConsoleNL("Agent has been initialized. \n" + getHelpString());
		String str = sc.next();
		boolean started = false;
		while (str != null) {
			if (str.equals("kill")) {
				break;
			}
			// Clearing started whenever registration has not succeeded lets the next start word
			// try again after a failed start.
			if (!agentRegistered) {
				started = false;

			}
			if (str.equalsIgnoreCase("start")) {
				logger.info("User requested to start agent");
				if (started) {
					appendToConsoleNL("The agent is already running.");
					logger.warn("Agent is already running");
				} else {
					startMethod(args, zbotProperties);

				}
				// Wait until the startup thread has finished
				while (zbotThread.isAlive()) {

				}
				// Three outcomes: booted and registered means running; not booted asks for a new
				// port; booted but not registered only logs.
				if (agentRegistered && appStarted) {
					started = true;
					appendToConsoleNL("Enter \"stop\" to stop it, or enter \"kill\" to terminate the agent process.");
				} else if (!appStarted) {
					logger.info("Requesting new port number");
					appendToConsole("Provide Port Number: ");
					// The new port is written to zbotProperties and the file, and takes effect on
					// the next start command.
					String s = sc.next();
					zbotProperties.addProperty("zbot.port.id", s);
					PropertyUtils.updatePropertyFile(zbotProperties);
				} else {
					logger.info("unable to register the agent.");
				}
			} else if (str.equalsIgnoreCase("stop")) {
				// Stopping acts only when registration succeeded; otherwise there is no ping
				// scheduler or registration to undo.
				if (!agentRegistered) {
					logger.info("Agent is not running so no stopping any agent");
					appendToConsoleNL("Agent is not running, So not stopping any agent");
				} else {
					logger.info("User requested to stop zbot");
					stopApp(zbotProperties);
					logger.info("zbot stopped");
					started = false;
					agentRegistered = false;
					appendToConsoleNL(
							"Enter \"start\" to run it again, or enter \"kill\" to terminate the agent process.");
				}

			} else if (str.equalsIgnoreCase("help")) {
				logger.info("User requested for help");
				appendToConsoleNL(getHelpString());
			} else {
				logger.info("Zbot does not provide this operation. type \"help\" for zbot");
				appendToConsoleNL("Not considered the operation:\n" + getHelpString());
			}
			str = sc.next();
		}
		// On kill, a running agent is stopped and deregistered before the process exits.
		if (started) {
			logger.info("Stopping zbot on killing zbot application");
			stopApp(zbotProperties);
		}
		appendToConsoleNL("Agent process is terminated.");
		sc.close();
		// Forced exit, so the JVM ends even while other threads of the agent still run.
		System.exit(0);
	}

	private static String getHelpString() {
		return "Enter \"start\" to run the agent.\nEnter \"stop\" to stop the agent.\nEnter \"kill\" to terminte the agent process.";
	}

	private static void appendToConsoleNL(String value) {
		System.out.println(value);
	}

	private static void appendToConsole(String value) {
		System.out.println(value);
	}

	/**
	 * Shuts the ping scheduler, letting a running ping finish, then closes the Spring context if
	 * one was ever created; deregistration runs in both branches.
	 */
	private static void stopApp(ZbotProperties zbotProperties) {
		if (executor != null) {
			executor.shutdown();
		}
		if (ctx == null) {
			logger.info("Unregister agent on stopping");
			AgentServiceImpl agentServiceImpl = new AgentServiceImpl();
			agentServiceImpl.deRegisterAgent(zbotProperties);
			return;
		}
		stopSpringApp();
		logger.info("Unregister agent on stopping");
		AgentServiceImpl agentServiceImpl = new AgentServiceImpl();
		agentServiceImpl.deRegisterAgent(zbotProperties);
	}

	/**
	 * Needs a non-null ctx and returns early if the context is already closed;
	 * SpringApplication.exit closes the context and returns the generated code, here always 0,
	 * without ending the JVM.
	 */
	private static void stopSpringApp() {
		if (!ctx.isActive()) {
			logger.info("Agent stopped already.");
			return;
		}
		try {
			SpringApplication.exit(ctx, new ExitCodeGenerator() {
				@Override
				public int getExitCode() {

					return 0;
				}
			});
		} catch (Exception e) {
			logger.info("zbot application is stopped already");
			logger.error("Trying to terminate already stopped zbot.", e);
		}
	}

	/**
	 * Returns at once: boot, registration and scheduler setup run on a new thread, and their
	 * outcome reaches main only through the static flags and ctx.
	 */
	private static void startMethod(String[] args, ZbotProperties zbotProperties) {
		zbotThread = new Thread("Zbot - Thread") {
			@Override
			public void run() {
				try {
					new Zbotutils(zbotProperties);
					// Set before run so the embedded server binds to the saved port, or 8082 when
					// none is saved.
					System.setProperty("server.port", zbotProperties.getPortNumber());
					ctx = new SpringApplicationBuilder(ServerZbotApplication.class).logStartupInfo(false).run(args);
					appStarted = true;
					logger.info("Agent started");
					AgentServiceImpl agentServiceImpl = new AgentServiceImpl();
					// If registerAgent throws, agentRegistered stays false and the scheduler is
					// never created, so no pings run for an unregistered agent.
					agentServiceImpl.registerAgent(zbotProperties);
					agentRegistered = true;
					executor = Executors.newSingleThreadScheduledExecutor();
					// The first ping runs at once, then every 20 seconds; a fixed-rate task never
					// overlaps itself, so a slow ping only delays the next.
					executor.scheduleAtFixedRate(periodicTask, 0, 20, TimeUnit.SECONDS);

				} catch (Exception e) {
					// HTTP 400 and 401 answers print their own messages, other client errors a
					// configuration hint; each closes the web server, while a
					// ResourceAccessException is a network failure such as a wrong host.
					if (e instanceof HttpClientErrorException) {
						if (((HttpClientErrorException) e).getRawStatusCode() == HttpStatus.BAD_REQUEST.value()) {
							logger.info(Messages.getString("zbot.agent.register.server.exist",
									zbotProperties.getAgentName()));
							appendToConsoleNL(Messages.getString("zbot.agent.register.server.exist",
									zbotProperties.getAgentName()));
							agentRegistered = false;
							stopSpringApp();
						} else if (((HttpClientErrorException) e).getRawStatusCode() == HttpStatus.UNAUTHORIZED.value()) {
							logger.info(Messages.getString("zbot.agent.register.server.auth.fail"));
							appendToConsoleNL(Messages.getString("zbot.agent.register.server.auth.fail"));
							agentRegistered = false;
							stopSpringApp();
						} else {
							logger.error(
									"Unable to connect to server, check configuration url from \"zbot.properties\" file and authentication key");
							appendToConsoleNL(
									"Unable to connect to server, check configuration url from \"zbot.properties\" file and authentication key");
							agentRegistered = false;
							stopSpringApp();
						}
					} else if (e instanceof ResourceAccessException) {
						logger.error(
								"Unable to connect to server, check configuration url from \"zbot.properties\" file");
						appendToConsoleNL(
								"Unable to connect to server, check configuration url from \"zbot.properties\" file");
						stopSpringApp();
						agentRegistered = false;
					} else if (e instanceof ConnectorStartFailedException) {
						logger.error("Cant start agent either already running or port is in use", e);
						appendToConsoleNL(
								"Unable to start the agent. The port is in use by some other process.");
						appStarted = false;
						agentRegistered = false;
					} else if (ctx != null && ctx.isActive()) {
						// Any other failure once the web server is up, such as a 5xx answer to the
						// registration, closes it too, so its port is free for the next start.
						logger.error(Messages.getString("zbot.agent.register.server.fail", zbotProperties.getAgentName()), e);
						appendToConsoleNL(Messages.getString("zbot.agent.register.server.fail", zbotProperties.getAgentName()));
						agentRegistered = false;
						stopSpringApp();
					} else {
						logger.error("Cant start agent either already running or port is in use", e);
						appendToConsoleNL(
								"Unable to start the agent. The port is in use by some other process.");
						agentRegistered = false;
					}
				}
			}
		};
		zbotThread.start();
	}

	/**
	 * Pings the server periodically; shuts the agent down once the server has
	 * been unreachable too often.
	 */
	final static Runnable periodicTask = new Runnable() {

		// Skips the ping when no context exists or it is closed; each run reloads the properties
		// from the file and sends the stored key as is in a Basic authorization header.
		@Override
		public void run() {

			if (ctx == null) {
				return;
			} else if (!ctx.isActive()) {
				return;
			}

			ResponseEntity<JSONObject> response = null;
			ZbotProperties zbotProperties = PropertyUtils.loadZbotProperties();
			try {
				HttpHeaders headers = new HttpHeaders();
				headers.set(HttpHeaders.AUTHORIZATION, "Basic " + zbotProperties.getServerAuthKey());
				HttpEntity<Object> requestEntity = new HttpEntity<Object>(null, headers);
				RestTemplate restTemplate = new RestTemplate();
				response = restTemplate.exchange(
						zbotProperties.getServerBaseUrl() + "/rest/zapi/latest/agent/ping", HttpMethod.GET,
						requestEntity, JSONObject.class);
			} catch (Exception e) {
				// Example: failures at 0, 20 and 40 s raise failedPings to 3. At 60 s the agent shuts
				// down whether that ping fails or succeeds, because the check below comes before
				// the reset.
				if (failedPings >= 3) {
					appendToConsoleNL("Shutting down zbot because server is not reachable since some time. one can restart zbot");
					stopApp(zbotProperties);
					System.exit(0);
					return;
				}
				failedPings = failedPings + 1;
				return;
			}
			// System.exit here runs on the ping thread after stopApp, so it also ends the console
			// loop.
			if (failedPings >= 3) {
				appendToConsoleNL("Shutting down zbot because server is not reachable since some time. one can restart zbot");
				stopApp(zbotProperties);
				System.exit(0);
				return;
			}

			// A 2xx answer other than OK also counts as a failure; by default RestTemplate throws
			// for 4xx and 5xx, so those reach the catch.
			if (response.getStatusCode() == HttpStatus.OK) {
				failedPings = 0;
			} else {
				failedPings = failedPings + 1;
			}

		}
	};
}
