/*
 * Checks TopicMatcher's wildcard rules. The test expects % to match any remainder and _ exactly
 * one character, so "news.spor_" matches "news.sport" but "news.sp_" does not.
 */
package app.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TopicMatcherTest {

    @Test
    public void wildcardsMatchAsTheTopicRulesSay() {
        TopicMatcher m = new TopicMatcher();
        assertTrue(m.matches("news.sport", "news.sport"));
        assertTrue(m.matches("news.sport", "news.%"));
        assertTrue(m.matches("news.sport", "news.spor_"));
        assertFalse(m.matches("news.sport", "news.sp_"));
        assertFalse(m.matches("weather.sport", "news.%"));
        // A null pattern is expected to count as no match.
        assertTrue(m.doesNotMatch("news", null));
    }
}
