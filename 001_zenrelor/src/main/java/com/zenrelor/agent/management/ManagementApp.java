/*
 * Sets up Spring MVC for the management servlet's own context. It picks up components from this
 * package and adds a Jackson JSON message converter.
 */
package com.zenrelor.agent.management;

import java.util.List;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Configuration class for Spring WebMVC application.
 */
@Configuration
@ComponentScan
@EnableWebMvc
class ManagementApp implements WebMvcConfigurer {
    @Override
    public void configureMessageConverters(List<HttpMessageConverter<?>> converters) {
        // Once a converter is added in configureMessageConverters, Spring MVC does not register
        // its default converters, so this Jackson converter is the only one in use.
        var converter = new MappingJackson2HttpMessageConverter();
        converters.add(converter);
    }
}
