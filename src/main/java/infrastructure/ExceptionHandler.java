package infrastructure;

/**
 * Tells the console user in one line what went wrong.
 */
public class ExceptionHandler {

	public static void Handle(Exception ex) {
		System.out.println("Error: " + (ex.getMessage() != null ? ex.getMessage() : ex.toString()));
	}
}
