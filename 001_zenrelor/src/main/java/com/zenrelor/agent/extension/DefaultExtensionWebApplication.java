/*
 * Spring configuration that enables Spring MVC for the default extension's web context. It has the
 * server configuration and the default endpoint injected, and declares no beans itself.
 */
package com.zenrelor.agent.extension;

import com.zenrelor.agent.config.DefaultExtensionEndpoint;
import com.zenrelor.agent.config.ServerConfig;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

@Configuration
@EnableWebMvc
public class DefaultExtensionWebApplication {

	@Autowired
	private ServerConfig serverConfig;
	
	@Autowired
	private DefaultExtensionEndpoint zenrelorEndpoint;
	
}
