/*
 * Holds the fields of a successful token response; snake_case JSON names such as access_token bind
 * to the camelCase components, and unknown fields are ignored. Only accessToken and tokenType are
 * checked after parsing.
 */
package com.zenrelor.agent.oauth;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import javax.annotation.Nonnull;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public record TokenDetails(@Nonnull String accessToken,
                           @Nonnull String tokenType,
                           Integer expiresIn,
                           String refreshToken,
                           String scope) {
}
