/*
 * Polls the server every 25 seconds for the automation jobs tied to this agent's UUID and uploads
 * any result files the server has not yet received. Properties are fetched anew through
 * PropertyUtils.loadZbotProperties on every run. Each pending file goes through
 * ZbotService.uploadFiletoServer, the same call the /zbot/execute endpoint makes.
 */
package com.cybevo.je.zbot.config;

import com.cybevo.je.zbot.ZbotProperties;
import com.cybevo.je.zbot.service.impl.ZbotService;
import com.cybevo.je.zbot.util.Messages;
import com.cybevo.je.zbot.util.PropertyUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

@Component
public class ScheduledTasks {

    static final Logger logger = LoggerFactory.getLogger(ScheduledTasks.class);

    @Autowired
    ZbotService zbotService;

    /**
     * fixedRate is in milliseconds, so a run starts every 25000 ms (25 s), counted from the start
     * of the previous run rather than its end.
     */
    @Scheduled(fixedRate = 25000)
    public void scheduleTaskWithFixedRate() {
        try {
            logger.info(Messages.getString("zbot.task.schedule.poll"));
            ZbotProperties zbotProperties = PropertyUtils.loadZbotProperties();
            HttpHeaders headers = new HttpHeaders();
            // The key is appended after "Basic " exactly as configured, so it must already be in
            // the encoded form the server expects; nothing here encodes it.
            headers.set(HttpHeaders.AUTHORIZATION, "Basic "+ zbotProperties.getServerAuthKey());
            HttpEntity requestEntity = new HttpEntity(null, headers);
            RestTemplate restTemplate = new RestTemplate();
            ResponseEntity<JSONObject> response = restTemplate.exchange(zbotProperties.getServerBaseUrl()+"/rest/zapi/latest/automation/job/byuuid/"+ zbotProperties.getAgentUUID(),
                    HttpMethod.GET, requestEntity, JSONObject.class);
            logger.info("response status: " + response.getStatusCode());
            logger.info("response body: " + response.getBody());
            // Only a 200 response is processed; any other status that arrives without an exception
            // is logged and otherwise ignored.
            if(response.getStatusCode() == HttpStatus.OK){
                 JSONObject automationJob = response.getBody();
                Set<Map.Entry<String,Object>> entries = automationJob.entrySet();
                for(Map.Entry<String, Object> entry: entries){
                    // Each entry value must be a map holding taskId, resultPath and fileUploaded.
                    // A missing fileUploaded unboxes null and throws, and any throw ends the whole
                    // poll, so the remaining entries wait for the next run.
                    LinkedHashMap<String, Object> value = (LinkedHashMap<String, Object>) entry.getValue();
                    String taskId = String.valueOf(value.get("taskId"));
                    String filePath = (String) value.get("resultPath");
                    boolean fileUploaded = (boolean) value.get("fileUploaded");
                    // Files already marked uploaded are skipped, so a pending file is sent again
                    // on every poll until the server reports the flag as true.
                    if(!fileUploaded){
                        ResponseEntity<JSONObject> uploadResponse = zbotService.uploadFiletoServer(taskId,filePath);
                        logger.info("upload response status: " + uploadResponse.getStatusCode());
                        logger.info("upload response body: " + uploadResponse.getBody());
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, from the property load to a single upload, is only logged, and nothing
            // is retried before the next scheduled run.
            logger.error("response status: " + e.getMessage(), e);
        }
    }
}
