/*
 * Answers GET requests with a two-element list: the required "param" value and the "config"
 * property from the Spring Environment.
 */
package com.zenrelor.agent.http;

import java.util.Arrays;
import java.util.List;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class HelloWorld {

  private final Environment env;

  HelloWorld(Environment env) {
    this.env = env;
  }

  @RequestMapping(method = RequestMethod.GET)
  @ResponseBody
  List<Object> hello(@RequestParam("param") String param) {
    // getProperty returns null when "config" is unset, so the second element is then null.
    return Arrays.asList(param, env.getProperty("config"));
  }
}
