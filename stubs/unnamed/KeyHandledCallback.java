// Stand-in for the Flutter key event channel's handled-callback: told whether the framework handled a key.
package unnamed;

public interface KeyHandledCallback {
    void respond(boolean handled);
}
