/*
 * JUnit tests that pin down LogSanitizer's two calls: escapeControlCharacters, which writes line
 * breaks, tabs and other control or separator characters as backslash escapes, and sanitize, which
 * copies a throwable with escaped text through its causes, suppressed throwables and stack trace.
 * Each test builds its input, makes one sanitizer call and checks the result, with no shared
 * state. Several checks use assertSame to require that input needing no change comes back as the
 * same object.
 */
package software.amazon.awssdk.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class LogSanitizerTest {
    @Test
    void escapeControlCharactersEscapesLineBreaksAndTabs() {
        // The carriage return, newline and tab each become a backslash plus a letter, so the
        // result stays on one line.
        assertEquals("a\\r\\nb\\tc", LogSanitizer.escapeControlCharacters("a\r\nb\tc"));
    }

    @Test
    void sanitizeCopiesThrowableWithEscapedTextCauseAndStackTrace() {
        IllegalStateException original = new IllegalStateException("two\nlines", new RuntimeException("cause"));

        Throwable sanitized = LogSanitizer.sanitize(original);

        assertEquals("java.lang.IllegalStateException: two\\nlines", sanitized.toString());
        assertEquals("java.lang.RuntimeException: cause", sanitized.getCause().toString());
        // The stack trace is carried over element for element, since none of its elements needs
        // escaping here.
        assertArrayEquals(original.getStackTrace(), sanitized.getStackTrace());
    }

    @Test
    void cleanAndNullInputsComeBackUnchanged() {
        String clean = "nothing to escape";
        Exception cleanThrowable = new Exception("fine", new Exception("also fine"));
        cleanThrowable.addSuppressed(new Exception("suppressed"));

        assertSame(clean, LogSanitizer.escapeControlCharacters(clean));
        // A null string comes back as the text "null", while sanitize(null) below returns null
        // itself.
        assertEquals("null", LogSanitizer.escapeControlCharacters(null));
        assertSame(cleanThrowable, LogSanitizer.sanitize(cleanThrowable));
        assertNull(LogSanitizer.sanitize(null));
    }

    @Test
    void otherControlsAndSeparatorsBecomeLowercaseUnicodeEscapes() {
        assertEquals("a\\u001bb\\u2028c\\u009f", LogSanitizer.escapeControlCharacters("a\u001bb\u2028c\u009f"));
    }

    @Test
    void controlCharacterOnlyInStackTraceIsEscapedThereAndCleanElementsStay() {
        Exception original = new Exception("clean");
        StackTraceElement clean = new StackTraceElement("a.Clean", "run", "Clean.java", 7);
        original.setStackTrace(new StackTraceElement[] {
            new StackTraceElement("a.B\n", "m\t", null, 3), clean});

        StackTraceElement[] trace = LogSanitizer.sanitize(original).getStackTrace();

        assertEquals(new StackTraceElement("a.B\\n", "m\\t", null, 3), trace[0]);
        // Only the element holding control characters is rebuilt, and the clean element is reused.
        assertSame(clean, trace[1]);
    }

    @Test
    void cyclesAndSharedThrowablesGetOneCopy() {
        Exception first = new Exception("first\n");
        Exception second = new Exception("second", first);
        // The two exceptions are now each other's cause, and shared is suppressed by both.
        first.initCause(second);
        Exception shared = new Exception("shared");
        second.addSuppressed(shared);
        first.addSuppressed(shared);

        Throwable copy = LogSanitizer.sanitize(first);

        // Following the cause twice from the copy leads back to the copy, so the cycle is kept
        // with one copy per original.
        assertSame(copy, copy.getCause().getCause());
        assertSame(copy.getSuppressed()[0], copy.getCause().getSuppressed()[0]);
        assertEquals("java.lang.Exception: shared", copy.getSuppressed()[0].toString());
    }

    @Test
    void copyStartsWithClassNameWhenToStringDoesNot() {
        Throwable original = new Exception() {
            @Override
            public String toString() {
                return "oops\n";
            }
        };

        // The copy's text starts with the class name even though the overridden toString leaves it
        // out.
        assertEquals(original.getClass().getName() + ": oops\\n", LogSanitizer.sanitize(original).toString());
    }

    @Test
    void throwingToStringGivesPlaceholder() {
        Throwable original = new Exception() {
            @Override
            public String toString() {
                throw new IllegalStateException("broken");
            }
        };

        // A toString that throws yields this fixed text rather than a failed sanitize call.
        assertEquals(original.getClass().getName() + ": <exception details unavailable>",
                LogSanitizer.sanitize(original).toString());
    }
}
