package unnamed;

/** Thrown for bad package data or when memory runs out **/
public class ParseError extends Exception {

	public ParseError() {
		super();
	}

	/**
	 * Also thrown when loading a package runs out of memory.
	 */
	public ParseError(String message) {
		super(message);
	}
}
