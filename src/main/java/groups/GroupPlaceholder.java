/*
 * Empty class with no fields or methods, so it offers nothing to call.
 */
package groups;

public class GroupPlaceholder {
}
