/*
 * Static helper that wraps one segment as a SimpleName and returns parent.child of it.
 */
package wire;

public abstract class NameResolver {
    public static final names.QualifiedName resolve(String segment, names.QualifiedName parent) {
        return parent.child(names.SimpleName.of(segment));
    }
}
