package adview;

import java.math.BigDecimal;

/**
 * One bid-native adapter's bid: which adapter (its placement id) and the price it bid. Bids sort
 * highest price first, so the first after sorting wins.
 */
public class AdView implements Comparable<AdView> {

    private String placementId;

    private BigDecimal price = BigDecimal.ZERO;

    public String getPlacementId() {
        return placementId;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    @Override
    public int compareTo(AdView other) {
        return other.price.compareTo(price);
    }
}
