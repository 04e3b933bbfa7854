package com.zenrelor.agent.http;

import com.zenrelor.agent.jmelody.JMWebConfiguration;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

/**
 * Spring MVC setup. The component scan registers every controller in com.zenrelor.agent.http, and
 * JMWebConfiguration is loaded with it.
 */
@Configuration
@ComponentScan("com.zenrelor.agent.http")
@Import(JMWebConfiguration.class)
@EnableWebMvc
public class WebApplication {
}
