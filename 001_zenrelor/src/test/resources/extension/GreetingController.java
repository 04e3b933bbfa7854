/*
 * Answers GET /hello with a one-entry map whose message joins the injected greeting property and
 * the required name query parameter.
 */
package example;

import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

// An extension endpoint: served under /ext/<name>/*, with its config keys as properties.
@RestController
public class GreetingController {
    @Value("${greeting}")
    private String greeting;

    @GetMapping("/hello")
    public Map<String, String> hello(@RequestParam("name") String name) {
        // Greeting "Hi" and name "World" give the message "Hi, World".
        return Map.of("message", greeting + ", " + name);
    }
}
