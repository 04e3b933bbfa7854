/*
 * Exposes LDAP directory operations for a named profile as JSON HTTP endpoints under
 * /ldap/{profile}. Each handler resolves the profile through the injected factory, checks required
 * parameters with Spring's Assert and delegates one call to that profile. Handlers with a void
 * return answer with an empty body. Assert failures throw IllegalArgumentException, which, like
 * any other exception from these handlers, goes to handleException and becomes a 500 with the
 * exception message.
 */
package com.zenrelor.agent.http;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

import com.zenrelor.agent.config.ServiceProfileFactory;
import com.zenrelor.agent.ldap.Entry;
import com.zenrelor.agent.ldap.LdapProfile;
import com.zenrelor.agent.ldap.LdapProfile.LdapSearchResults;
import com.zenrelor.agent.ldap.LdapSchema;
import com.zenrelor.agent.ldap.SearchOptions;
import com.zenrelor.agent.ldap.UserAndGroup;
import com.zenrelor.agent.ldap.UserAndOrganizationalUnit;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/ldap/{profile}", produces = APPLICATION_JSON_VALUE)
class LdapController {

    private static final Logger LOG = LoggerFactory.getLogger(LdapController.class);

    private final ServiceProfileFactory<LdapProfile> ldap;

    LdapController(ServiceProfileFactory<LdapProfile> ldap) {this.ldap = ldap;}

    @GetMapping("/connect")
    Map<String, Object> connect(@PathVariable("profile") String profile) {
        // Wraps the result of tryConnect under the connected key, e.g. {"connected": true}.
        return Map.of("connected", ldap.profile(profile).tryConnect());
    }

    @GetMapping("/schema")
    LdapSchema schema(@PathVariable("profile") String profile, @RequestParam("dn") String dn) {
        return ldap.profile(profile).schema(dn);
    }

    /**
     * The search runs inside a Spring transaction; RuntimeExceptions are logged here with their
     * stack trace and rethrown unchanged so the class-level handler still builds the 500 response.
     */
    @Transactional
    @PostMapping("/object/search")
    public LdapSearchResults search(@PathVariable("profile") String profile, @RequestBody SearchOptions options) {
        try {
            return ldap.profile(profile).search(options);
        } catch (RuntimeException e) {
            LOG.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * PUT on /object creates a new entry while POST on the same path updates an existing one; both
     * return the profile's result map as the body.
     */
    @PutMapping("/object")
    Map<String, Object> add(@PathVariable("profile") String profile, @RequestBody Entry entry) {
        return ldap.profile(profile).addEntry(entry);
    }

    @PostMapping("/object")
    Map<String, Object> update(@PathVariable("profile") String profile, @RequestBody Entry entry) {
        return ldap.profile(profile).updateEntry(entry);
    }

    @PostMapping("/group/users")
    void addUserToGroup(@PathVariable("profile") String profile, @RequestBody UserAndGroup userAndGroup) {
        // Guards only against a null body; the DNs inside it are not checked here.
        Assert.notNull(userAndGroup, "User/group parameters expected");
        // The profile method takes the group DN first and the user DN second, the reverse of the
        // parameter order in removeUserFromGroup's signature.
        ldap.profile(profile).addUserToGroup(userAndGroup.getGroupDn(), userAndGroup.getUserDn());
    }

    @DeleteMapping("/group/users")
    void removeUserFromGroup(@PathVariable("profile") String profile,
                             @RequestParam("user_dn") String userDn,
                             @RequestParam("group_dn") String groupDn) {
        // hasText rejects null, empty and whitespace-only values, so a blank user_dn fails with
        // IllegalArgumentException before any LDAP call.
        Assert.hasText(userDn, "User dn parameter expected");
        Assert.hasText(groupDn, "Group dn parameter expected");
        // Group DN first, user DN second, matching addUserToGroup.
        ldap.profile(profile).removeUserFromGroup(groupDn, userDn);
    }

    @PostMapping("/users/disable")
    void disableUser(@PathVariable("profile") String profile, @RequestParam("user_dn") String userDn) {
        Assert.hasText(userDn, "User dn parameter expected");
        ldap.profile(profile).disableUser(userDn);
    }

    @PostMapping("/users/move_to_ou")
    void moveUserToOU(@PathVariable("profile") String profile,
                      @RequestBody UserAndOrganizationalUnit userAndOrganizationalUnit) {
        // As with group membership, only the body itself is null-checked.
        Assert.notNull(userAndOrganizationalUnit, "User/organizational unit parameters expected");
        ldap.profile(profile)
            .moveUserToOrganizationalUnit(
                userAndOrganizationalUnit.getUserDn(),
                userAndOrganizationalUnit.getOrganizationalUnitDn()
            );
    }

    @PostMapping("/users/password")
    void changeUserPassword(@PathVariable("profile") String profile,
                            @RequestBody Map<String, Object> params) {
        // notEmpty fails on a null or empty map, giving one message when the body carries no
        // parameters.
        Assert.notEmpty(params, "Missing user and password params");
        String userDn = (String)params.get("user_dn");
        String password = (String)params.get("password");
        // The casts expect user_dn and password as JSON strings and reset as a JSON boolean; a
        // value of another type throws ClassCastException, which handleException answers as a 500.
        boolean reset = (boolean)params.get("reset");
        // These checks run after the casts, so a value of the wrong type fails before these
        // messages are reached.
        Assert.hasText(userDn, "User parameter expected");
        Assert.hasText(password, "Password parameter expected");
        ldap.profile(profile)
            .changeUserPassword(
                userDn,
                password,
                reset
            );
    }

    @DeleteMapping("/object")
    void unbind(@PathVariable("profile") String profile,
                @RequestParam("dn") String dn) {
        // Deletes the entry named by the required dn query parameter; the value is passed to
        // unbind as received.
        ldap.profile(profile).unbind(dn);
    }

    @PostMapping("/object/cn")
    void rename(@PathVariable("profile") String profile,
                @RequestBody Map<String, Object> params) {
        // Same map pattern as the password change: the body must be non-empty and both dn and
        // target must be non-blank strings.
        Assert.notEmpty(params, "Missing rename params");
        String dn = (String)params.get("dn");
        String target = (String)params.get("target");
        Assert.hasText(dn, "dn parameter expected");
        Assert.hasText(target, "target parameter expected");
        ldap.profile(profile).rename(dn, target);
    }

    @ExceptionHandler(Exception.class)
    ResponseEntity<?> handleException(Exception exc) {
        // Logs at warn with the stack trace, so a failed search appears twice in the log: once at
        // error level from search and once here.
        LOG.warn("ldap error", exc);
        return Responses.jsonErr(HttpStatus.INTERNAL_SERVER_ERROR, exc.getMessage());
    }

}
