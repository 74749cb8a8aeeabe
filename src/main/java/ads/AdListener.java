/*
 * Marker listener adding no callbacks beyond the shown, dismissed and failed events.
 */
package ads;

public interface AdListener extends BaseAdListener {

}
