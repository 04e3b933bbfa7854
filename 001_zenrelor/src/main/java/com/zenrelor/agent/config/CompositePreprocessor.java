/*
 * Chains preprocessors and runs them in insertion order over the same mutable properties map and
 * context. Each one therefore sees the changes made by earlier ones. The copy constructor copies
 * only the list, so later adds or removes on either instance leave the other unchanged.
 */
package com.zenrelor.agent.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.util.Assert;

public class CompositePreprocessor implements ConfigurationPreprocessor {

    private final List<ConfigurationPreprocessor> preprocessors;

    public CompositePreprocessor() {
        this.preprocessors = new ArrayList<>();
    }

    public CompositePreprocessor(CompositePreprocessor original) {
        this.preprocessors = new ArrayList<>(original.preprocessors);
    }

    public CompositePreprocessor add(ConfigurationPreprocessor preprocessor) {
        Assert.notNull(preprocessor, "Must provide at least one preprocessor.");
        // Duplicates are detected with equals, and Spring's Assert throws IllegalArgumentException
        // when one is found.
        Assert.isTrue(!preprocessors.contains(preprocessor), "Preprocessor already defined.");
        preprocessors.add(preprocessor);
        return this;
    }

    public boolean remove(ConfigurationPreprocessor preprocessor) {
        // Null returns false instead of throwing, and only the first equal entry is removed.
        return preprocessor != null && preprocessors.remove(preprocessor);
    }

    @Override
    public void preprocess(Map<String, Object> properties, String... context) {
        for (ConfigurationPreprocessor preprocessor : preprocessors) {
            preprocessor.preprocess(properties, context);
        }
    }
}
