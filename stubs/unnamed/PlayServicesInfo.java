// Stand-in for Play services' client version constant under the shortened name the code calls.
package unnamed;

public final class PlayServicesInfo {
    public static final int minimumVersion = 12451000;

    private PlayServicesInfo() {
    }
}
