/*
 * Uploads a task's result file to the server as multipart form data; when the upload fails because
 * the file is missing, it instead posts a failure notice for the task. The scheduled poller and
 * the /zbot/execute endpoint both call uploadFiletoServer and log or forward the ResponseEntity it
 * returns. Properties are loaded through PropertyUtils on every call.
 */
package com.cybevo.je.zbot.service.impl;

import com.cybevo.je.zbot.ZbotProperties;
import com.cybevo.je.zbot.util.Messages;
import com.cybevo.je.zbot.util.PropertyUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;

import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Service
public class ZbotService {

    static final Logger logger = LoggerFactory.getLogger(ZbotService.class);
    ResourceBundle bundle = ResourceBundle.getBundle("messages", Locale.getDefault());

    /**
     * Results by case: a successful upload returns the server's own response, a missing file
     * triggers the failure notice and returns 400, and any other exception returns 500. An
     * exception from loading properties, which runs before the try, or from the failure notice
     * itself is not caught here.
     */
    public ResponseEntity<JSONObject> uploadFiletoServer(String taskId, String filePath) {
        ZbotProperties zbotProperties = PropertyUtils.loadZbotProperties();
        try
        {
            MultiValueMap<String, Object> bodyMap = new LinkedMultiValueMap<>();
            // The resource goes under the form field name "file", and RestTemplate reads its bytes
            // only while writing the request body.
            bodyMap.add("file", getUserFileResource(filePath));

            HttpHeaders headers = new HttpHeaders();
            headers.set(HttpHeaders.AUTHORIZATION, "Basic "+ zbotProperties.getServerAuthKey());
            headers.setContentType(MediaType.MULTIPART_FORM_DATA);
            HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(bodyMap, headers);
            RestTemplate restTemplate = new RestTemplate();
            // taskId is concatenated into the path as given, so it must be URL-safe; for example,
            // id 42 gives .../automation/upload/42.
            ResponseEntity<JSONObject> response = restTemplate.exchange(zbotProperties.getServerBaseUrl()+"/rest/zapi/latest/automation/upload/"+taskId,
                HttpMethod.POST, requestEntity, JSONObject.class);
            logger.info("response status: " + response.getStatusCode());
            logger.info("response body: " + response.getBody());
            System.out.println(Messages.getString("zbot.service.upload.file.status", response.getStatusCode()));
            System.out.println(Messages.getString("zbot.service.upload.file.message", response.getBody()));

            return response;

        }catch (Exception e){
            // A missing file is recognised by the cause of the caught exception, because the file
            // is read only while the request is being written, so the error arrives wrapped.
            if(e.getCause() instanceof FileNotFoundException){
                //update the Server with File not found
                String url = zbotProperties.getServerBaseUrl() + "/rest/zapi/latest/automation/upload/fail/" + taskId;
                HttpHeaders headers = new HttpHeaders();
                headers.set(HttpHeaders.AUTHORIZATION, "Basic "+ zbotProperties.getServerAuthKey());
                headers.setContentType(MediaType.TEXT_PLAIN);
                UriComponentsBuilder builder = UriComponentsBuilder
                    .fromUriString(url)
                    .queryParam("errorMessage", "File not found in machine where agent running");
                HttpEntity<?> requestEntity = new HttpEntity<Object>(null, headers);
                RestTemplate restTemplate = new RestTemplate();
                ResponseEntity<JSONObject> response = restTemplate.exchange(builder.build().toUri(), HttpMethod.POST, requestEntity, JSONObject.class);
                logger.info("response status: " + response.getStatusCode());
                logger.info("response body: " + response.getBody());
                System.out.println(Messages.getString("zbot.service.upload.file.status", response.getStatusCode()));
                System.out.println(Messages.getString("zbot.service.upload.file.message", response.getBody()));
                // 400 is returned whatever the server answered to the notice, so callers learn
                // about the missing file rather than the notice's status.
                return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
            }
            System.out.println(Messages.getString("zbot.service.upload.file.status", e.getMessage()));
            logger.error("response status: " + e.getMessage(), e);
            // Network errors and server error statuses from the upload all end here as a 500, and
            // the server's own status code is not passed on.
            return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    public Resource getUserFileResource(String filePath) throws IOException {
        File file = new File(filePath);
        // Creating the resource does not check whether the file exists, so a bad path shows up
        // only during the upload, where the catch above handles it.
        return new FileSystemResource(file);
    }
}
