/**
 * Thrown by {@link Launcher} when its configuration or the Java runtime does not allow the launch.
 */
public class LauncherException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructs a new LauncherException.
	 *
	 * @param message
	 *            the detail message
	 */
	public LauncherException(final String message) {
		super(message);
	}
}
