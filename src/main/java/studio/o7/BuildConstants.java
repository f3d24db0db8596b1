package studio.o7;

/**
 * Provides static build information about the Octopus plugin.
 * <p>
 * These constants encapsulate the following data:
 * <ul>
 *   <li>Project name and version</li>
 *   <li>Project group identifier</li>
 *   <li>Build timestamp</li>
 *   <li>Build date in ISO format</li>
 *   <li>Project website URL</li>
 * </ul>
 */
public final class BuildConstants {
    public static final String PROJECT_NAME = "octopus-plugin";
    public static final String PROJECT_VERSION = "1.0.10";
    public static final String PROJECT_GROUP = "studio.o7";
    public static final long BUILD_TIME = 1758802975341L;
    public static final String BUILD_DATE = "2025-09-25T12:22:55Z";
    public static final String PROJECT_URL = "https://plugin-maker.example";

    /**
     * The private constructor keeps this constants holder from being instantiated.
     */
    private BuildConstants() {
    }
}
