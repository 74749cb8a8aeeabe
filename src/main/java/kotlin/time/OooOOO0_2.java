/*
 * Empty, uninstantiable subclass of OooOOOO_2; its private constructor blocks any instance.
 */
package kotlin.time;

public final class OooOOO0_2 extends OooOOOO_2 {
    private OooOOO0_2() {
    }
}
