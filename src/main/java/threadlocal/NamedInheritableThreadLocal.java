package threadlocal;

/**
 * ThreadLocal whose value new child threads inherit when created; toString reports the given name.
 */
public class NamedInheritableThreadLocal<T> extends InheritableThreadLocal<T> {

	private final String name;

	public NamedInheritableThreadLocal(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return this.name;
	}
}
