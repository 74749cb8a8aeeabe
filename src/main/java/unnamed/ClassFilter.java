/*
 * Contract with two checks: one on a field descriptor and one on a class.
 */
package unnamed;

public interface ClassFilter {

    boolean accept(FieldDescriptor parent);

    boolean supports(Class<?> type);

}
