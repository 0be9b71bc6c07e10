import software.amazon.awssdk.utils.LogSanitizer;

/**
 * Escapes each argument, then sanitizes an exception whose message is the first argument.
 * Run after the build with: java -cp target/classes example/LogSanitizerExample.java ARG...
 */
public class LogSanitizerExample {
    public static void main(String[] args) {
        if (args.length == 0) {
            System.err.println("usage: java -cp target/classes example/LogSanitizerExample.java ARG...");
            System.exit(2);
        }
        for (String arg : args) {
            System.out.println(LogSanitizer.escapeControlCharacters(arg));
        }
        Exception failure = new IllegalStateException(args[0], new RuntimeException("cause"));
        LogSanitizer.sanitize(failure).printStackTrace(System.out);
    }
}
