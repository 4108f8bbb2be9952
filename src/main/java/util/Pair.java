package util;

/**
 * Two values kept together, such as a request message and the deal or auction it opened.
 */
public class Pair<A, B> {
	private final A mFirst;
	private final B mSecond;

	public Pair(A first, B second) {
		mFirst = first;
		mSecond = second;
	}

	public A getFirst() {
		return mFirst;
	}

	public B getSecond() {
		return mSecond;
	}
}
