/*
 * Empty abstract class that declares no members and only serves as a common supertype.
 */
package wire;

public abstract class MarkerBase {
}
