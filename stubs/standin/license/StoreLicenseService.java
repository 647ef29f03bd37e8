// Stand-in for the app store's licence service, which cannot be had here: it always refuses, so no
// install is licensed against it and the app's licence check (com.telleto.vivid.License) stays in
// force. It answers at once, on the caller's thread.
package standin.license;

/**
 * Builds the refusal reason from the package name followed by a fixed not-licensed phrase.
 */
public class StoreLicenseService {
    public interface Listener {
        void onAllow();

        void onRefuse(String reason);
    }

    public void checkAccess(String packageName, Listener listener) {
        listener.onRefuse(packageName + " is not licensed");
    }
}
