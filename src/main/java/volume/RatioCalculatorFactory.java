/*
 * Creates a fresh RatioCalculator on each call; it holds no state.
 */
package volume;

public class RatioCalculatorFactory {

    public RatioCalculator create() {
        return new RatioCalculator();
    }
}
