package com.brineren.confluence.metadata.atlassian;

import com.atlassian.renderer.RenderContext;

import java.util.HashMap;
import java.util.Map;

/**
 * A render context of a page-properties rendering that counts, per parameter key, how many times
 * the key has been rendered so far.
 */
public class PagePropertiesRenderingContext extends RenderContext {

    private final Map<String, Integer> iterations;

    public PagePropertiesRenderingContext(Map<String, Integer> iterations) {
        this.iterations = new HashMap<>(iterations);
    }

    public int getNumberOfIterations(String key) {
        return iterations.getOrDefault(key, 0);
    }
}
