/*
 * Escapes control characters (ISO controls plus U+2028 and U+2029) in strings and throwables
 * before they are logged. escapeControlCharacters finds the first character that needs escaping
 * and returns input without one unchanged. sanitize(Throwable) makes two passes. A check pass
 * walks the text, stack trace, cause and suppressed chain with an identity set. Only if something
 * needs escaping does a copy pass build a matching tree of EscapedThrowable copies, with an
 * identity map so that shared or cyclic throwables get one copy. A RuntimeException in either pass
 * yields a placeholder that carries only the escaped class name.
 */
package software.amazon.awssdk.utils;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import software.amazon.awssdk.annotations.SdkProtectedApi;

@SdkProtectedApi
public final class LogSanitizer {
    /**
     * Lowercase hex digits, indexed by a 4-bit nibble.
     */
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private LogSanitizer() {
    }

    public static String escapeControlCharacters(String s) {
        if (s == null) {
            return "null";
        }

        // Clean strings return the same instance with no allocation.
        int firstEscapable = firstCharToEscape(s);
        if (firstEscapable < 0) {
            return s;
        }

        // The extra 16 characters are only a sizing hint; the builder still grows if there are
        // many escapes.
        StringBuilder sanitized = new StringBuilder(s.length() + 16);
        sanitized.append(s, 0, firstEscapable);
        for (int i = firstEscapable; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\r') {
                sanitized.append("\\r");
            } else if (c == '\n') {
                sanitized.append("\\n");
            } else if (c == '\t') {
                sanitized.append("\\t");
            } else if (needsEscape(c)) {
                // Other control characters become \\uXXXX escapes
                sanitized.append("\\u");
                for (int shift = 12; shift >= 0; shift -= 4) {
                    sanitized.append(HEX_DIGITS[(c >> shift) & 0xF]);
                }
            } else {
                sanitized.append(c);
            }
        }
        return sanitized.toString();
    }

    public static Throwable sanitize(Throwable throwable) {
        if (throwable == null) {
            return null;
        }

        // This is read before the try so that the fallback needs nothing from the throwable's own
        // text methods.
        String fallbackDescription = throwable.getClass().getName();
        try {
            // The check pass lets clean throwables come back unchanged, keeping their real type
            // and fields.
            if (!needsEscape(throwable, Collections.newSetFromMap(new IdentityHashMap<>()))) {
                return throwable;
            }
            return sanitize(throwable, new IdentityHashMap<>());
        } catch (RuntimeException e) {
            // A misbehaving throwable must not break logging; fall back to its class name only
            return new EscapedThrowable(escapeControlCharacters(fallbackDescription) + ": <exception details unavailable>");
        }
    }

    private static boolean needsEscape(Throwable throwable, Set<Throwable> alreadyChecked) {
        // When add returns false, this instance was already visited, so the walk ends on cycles;
        // that visit has already decided the answer.
        if (throwable == null || !alreadyChecked.add(throwable)) {
            return false;
        }

        if (needsEscape(throwable.toString())) {
            return true;
        }

        // These are checked apart from toString because an overridden toString need not include
        // them.
        if (needsEscape(throwable.getMessage()) || needsEscape(throwable.getLocalizedMessage())) {
            return true;
        }

        for (StackTraceElement element : throwable.getStackTrace()) {
            if (needsEscape(element)) {
                return true;
            }
        }

        if (needsEscape(throwable.getCause(), alreadyChecked)) {
            return true;
        }

        for (Throwable suppressed : throwable.getSuppressed()) {
            if (needsEscape(suppressed, alreadyChecked)) {
                return true;
            }
        }

        return false;
    }

    private static Throwable sanitize(Throwable throwable, Map<Throwable, Throwable> alreadySanitized) {
        if (throwable == null) {
            return null;
        }

        // Reuse earlier copies so cyclic cause/suppressed chains terminate
        Throwable existing = alreadySanitized.get(throwable);
        if (existing != null) {
            return existing;
        }

        EscapedThrowable sanitized = new EscapedThrowable(describe(throwable));
        // The copy is registered before recursion, so a cause or suppressed entry that points back
        // here gets this copy.
        alreadySanitized.put(throwable, sanitized);
        sanitized.setStackTrace(sanitize(throwable.getStackTrace()));

        Throwable cause = throwable.getCause();
        if (cause != null) {
            // The constructor leaves the cause unset, so this single initCause call is allowed.
            sanitized.initCause(sanitize(cause, alreadySanitized));
        }
        for (Throwable suppressed : throwable.getSuppressed()) {
            sanitized.addSuppressed(sanitize(suppressed, alreadySanitized));
        }
        return sanitized;
    }

    private static String describe(Throwable throwable) {
        String className = throwable.getClass().getName();
        String toString = String.valueOf(throwable.toString());
        // This keeps the original type visible in the copy; for example, toString "oops" on class
        // a.B becomes "a.B: oops".
        if (!toString.startsWith(className)) {
            toString = className + ": " + toString;
        }
        return escapeControlCharacters(toString);
    }

    private static StackTraceElement[] sanitize(StackTraceElement[] stackTrace) {
        StackTraceElement[] sanitized = new StackTraceElement[stackTrace.length];
        for (int i = 0; i < stackTrace.length; i++) {
            sanitized[i] = sanitize(stackTrace[i]);
        }
        return sanitized;
    }

    private static StackTraceElement sanitize(StackTraceElement element) {
        if (!needsEscape(element)) {
            return element;
        }

        // The line number carries over unchanged, and the file name may stay null.
        return new StackTraceElement(
                escapeControlCharacters(element.getClassName()),
                escapeControlCharacters(element.getMethodName()),
                escapeNullable(element.getFileName()),
                element.getLineNumber());
    }

    private static boolean needsEscape(StackTraceElement element) {
        return needsEscape(element.toString());
    }

    private static boolean needsEscape(String s) {
        return s != null && firstCharToEscape(s) >= 0;
    }

    private static String escapeNullable(String value) {
        return value == null ? null : escapeControlCharacters(value);
    }

    private static int firstCharToEscape(String value) {
        for (int i = 0; i < value.length(); i++) {
            if (needsEscape(value.charAt(i))) {
                return i;
            }
        }
        return -1;
    }

    private static boolean needsEscape(char c) {
        // isISOControl covers U+0000 to U+001F and U+007F to U+009F; the other two are the Unicode
        // line and paragraph separators.
        return Character.isISOControl(c) || c == '\u2028' || c == '\u2029';
    }

    /**
     * Because toString returns the description verbatim, logs show the original class name from
     * describe rather than this class's name.
     */
    private static final class EscapedThrowable extends Throwable {
        private static final long serialVersionUID = 1L;

        private final String description;

        private EscapedThrowable(String description) {
            super(description);
            this.description = description;
        }

        // The stack trace is copied from the original throwable instead
        @Override
        public synchronized Throwable fillInStackTrace() {
            // Skipping capture avoids recording the sanitizer's own frames; setStackTrace then
            // supplies the copied trace.
            return this;
        }

        @Override
        public String toString() {
            return description;
        }
    }
}
