/*
 * Exposes the agent over HTTP under /zbot: a POST that uploads a named result file for a task by
 * delegating to ZbotService, and a GET liveness check.
 */
package com.cybevo.je.zbot.controller;

import com.cybevo.je.zbot.service.impl.ZbotService;

import java.io.IOException;

import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/zbot")
public class ZbotController {
    @Autowired
    ZbotService zbotService;

    static final Logger logger = LoggerFactory.getLogger(ZbotController.class);

    @PostMapping("/execute")
    public ResponseEntity<JSONObject> execute(@RequestParam(value = "taskId") String taskId, @RequestParam(value = "path") String filePath) throws IOException {
        System.out.println("zbot Called");
        logger.info("");
        return zbotService.uploadFiletoServer(taskId, filePath);
    }

    @GetMapping("/ping")
    public ResponseEntity<String> agentPing(){
        logger.info("Agent ping api called for status of the agent: Active");
        // An empty 200 is the whole reply, and nothing is checked first, so any answer only shows
        // that the process is running.
        return new ResponseEntity<>(HttpStatus.OK);
    }
}
