/*
 * Customizes the embedded servlet server while Spring boots, setting its port from
 * Zbotutils.getPortNumber; Spring finds this bean by component scan under ServerZbotApplication's
 * package.
 */
package com.cybevo.je.zbot;

import com.cybevo.je.zbot.util.Zbotutils;

import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.boot.web.servlet.server.ConfigurableServletWebServerFactory;
import org.springframework.stereotype.Component;

@Component
public class ServletConfig implements WebServerFactoryCustomizer<ConfigurableServletWebServerFactory> {

    @Override
    public void customize(ConfigurableServletWebServerFactory factory) {
        factory.setPort(Zbotutils.getPortNumber());
    }

}
