/*
 * Registers and deregisters this agent with the server over REST. registerAgent finds a local
 * address through getIPAddress and posts the agent's UUID, name and callback URL; deRegisterAgent
 * deletes the agent by UUID. Both build a new RestTemplate per call and authenticate with the
 * configured Basic key. Outcome messages go to both the log and standard output.
 */
package com.cybevo.je.zbot.service.impl;

import com.cybevo.je.zbot.ZbotProperties;
import com.cybevo.je.zbot.util.Messages;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

@Component
public class AgentServiceImpl {
	ResourceBundle bundle = ResourceBundle.getBundle("messages", Locale.getDefault());

	static final Logger logger = LoggerFactory.getLogger(AgentServiceImpl.class);

	public void registerAgent(ZbotProperties zbotProperties) {
		RestTemplate restTemplate = new RestTemplate();
		HttpHeaders headers = new HttpHeaders();
		String url = zbotProperties.getServerBaseUrl() + "/rest/zapi/latest/agent/register";
		headers.set(HttpHeaders.AUTHORIZATION, "Basic "+ zbotProperties.getServerAuthKey());
		headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
		JSONObject agentJsonObject = new JSONObject();
		try {
			String address = getIPAddress();
			// Without an address no callback URL can be built, so registration stops here and no
			// request is sent.
			if(address == null){
				logger.info(Messages.getString("zbot.agent.register.ip.not.found"));
				System.out.println(Messages.getString("zbot.agent.register.ip.not.found"));
				return;
			}
			agentJsonObject.put("agentUUID", zbotProperties.getAgentUUID());
			agentJsonObject.put("agentName", zbotProperties.getAgentName());
			agentJsonObject.put("agentURL", "http://" + address + ":"+ zbotProperties.getPortNumber());
		} catch (Exception ex) {
		}
		HttpEntity<JSONObject> request = new HttpEntity<JSONObject>(agentJsonObject, headers);
		// This call sits outside the try, so any exception it throws is not caught here and
		// reaches the caller.
		ResponseEntity<JSONObject> result = restTemplate.postForEntity(url, request, JSONObject.class);
		// The status selects the message: 200 means success, 400 is reported as the agent already
		// existing, 401 as failed authentication, and anything else as a generic failure.
		if (result.getStatusCode() == HttpStatus.OK) {
		    logger.info(Messages.getString("zbot.agent.register.server.success", zbotProperties.getAgentName()));
			System.out.println(Messages.getString("zbot.agent.register.server.success", zbotProperties.getAgentName()));
		} else if(result.getStatusCode() == HttpStatus.BAD_REQUEST) {
			logger.info(Messages.getString("zbot.agent.register.server.exist", zbotProperties.getAgentName()));
			System.out.println(Messages.getString("zbot.agent.register.server.exist", zbotProperties.getAgentName()));
		} else if(result.getStatusCode() == HttpStatus.UNAUTHORIZED) {
			logger.info(Messages.getString("zbot.agent.register.server.auth.fail"));
			System.out.println(Messages.getString("zbot.agent.register.server.auth.fail"));
		}else{
			logger.info(Messages.getString("zbot.agent.register.server.fail", zbotProperties.getAgentName()));
			System.out.println(Messages.getString("zbot.agent.register.server.fail", zbotProperties.getAgentName()));
		}
	}

	public String getIPAddress() {
	    // Connecting a UDP socket sends no packet; it only makes the operating system choose the
	    // local interface that routes toward the probe host, and that interface's address is
	    // returned. The zbot.ip.probe.host system property overrides the probe host, and
	    // try-with-resources closes the socket.
	    try(final DatagramSocket socket = new DatagramSocket()){
		    socket.connect(InetAddress.getByName(System.getProperty("zbot.ip.probe.host", "8.8.8.8")), 10002);
		    return socket.getLocalAddress().getHostAddress();
		} catch (Exception e) {
		    try {
			// If the probe fails, for example because there is no route or the host cannot be
			// resolved, the address bound to the local host name is used instead.
			InetAddress inetAddress = InetAddress.getLocalHost();
			logger.info("IP Address:- " + inetAddress.getHostAddress());
			logger.info("Host Name:- " + inetAddress.getHostName());
			System.out.println("IP Address:- " + inetAddress.getHostAddress());
			System.out.println("Host Name:- " + inetAddress.getHostName());
			return inetAddress.getHostAddress();
		    } catch (Exception ec) {
			// null means both lookups failed; registerAgent checks for this value and skips
			// registration.
			return null;
		    }
		}
	}

	public void deRegisterAgent(ZbotProperties zbotProperties) {
		try {
			RestTemplate restTemplate = new RestTemplate();
			HttpHeaders headers = new HttpHeaders();
			// {agentUUID} is a URI template variable, filled in by exchange from the params map
			// passed with the request.
			String url = zbotProperties.getServerBaseUrl() + "/rest/zapi/latest/agent/deletebyUUID/{agentUUID}";
			headers.set(HttpHeaders.AUTHORIZATION, "Basic "+ zbotProperties.getServerAuthKey());
			Map<String, String> params = new HashMap<String, String>();
			params.put("agentUUID", zbotProperties.getAgentUUID());
			logger.info("Agent UUID is:" + zbotProperties.getAgentUUID());
			HttpEntity<?> entity = new HttpEntity<>(null,headers);
			restTemplate.exchange(url, HttpMethod.DELETE, entity, Void.class, params);
			logger.info("Agent with name \"" + zbotProperties.getAgentName() + "\" is deregistered with server");
			System.out.println("The agent \""+zbotProperties.getAgentName()+"\" stopped.");
		} catch (Exception ex) {
			logger.info("Agent with name \"" + zbotProperties.getAgentName() + "\" is unable to deregister with server");
			System.out.println("The agent \""+zbotProperties.getAgentName()+"\" stopped.");
		}
	}

}
