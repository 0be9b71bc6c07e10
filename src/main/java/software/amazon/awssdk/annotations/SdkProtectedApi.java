package software.amazon.awssdk.annotations;

/**
 * Marks an API that is public for use by other parts of this code, not by outside callers.
 */
public @interface SdkProtectedApi {
}
