/*
 * Spring Boot configuration root that also enables scheduled methods in scanned beans.
 */
package com.cybevo.je.zbot;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
public class ServerZbotApplication {

}
