package com.cybevo.je.zbot;

import com.cybevo.je.zbot.util.Zbotutils;

import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.boot.web.servlet.server.ConfigurableServletWebServerFactory;

/**
 * Sets the embedded web server's port from Zbotutils.getPortNumber().
 */
public class ServletConfig implements WebServerFactoryCustomizer<ConfigurableServletWebServerFactory> {

    @Override
    public void customize(ConfigurableServletWebServerFactory factory) {
        factory.setPort(Zbotutils.getPortNumber());
    }

}
