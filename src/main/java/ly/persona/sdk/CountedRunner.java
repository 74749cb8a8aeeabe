/*
 * Runs a bounded loop: runCycles calls onStart, then step while hasNext holds and cycles remain,
 * then onStop, with a generic value slot for state.
 */
package ly.persona.sdk;

abstract class CountedRunner<B> {

    private int initialCount = 0;

    private int remaining = 0;

    private B value;

    private void resetRemaining() {
        remaining = initialCount;
    }

    private void decrementRemaining() {
        if (remaining != 0) {
            remaining--;
        }
    }

    private boolean hasRemaining() {
        return remaining > 0;
    }

    protected void runCycles(int cycles) {
        // Zero returns before any hook runs; a negative count still calls onStart and onStop but
        // never step. With 3 cycles and hasNext always true, step runs three times.
        if (cycles == 0) return;

        remaining = cycles;
        initialCount = cycles;
        resetRemaining();
        onStart();
        while (hasNext() && hasRemaining()) {
            step();
            decrementRemaining();
        }
        resetRemaining();
        onStop();
    }

    abstract void onStart() ;

    abstract boolean hasNext();

    abstract void onStop();

    abstract void step();

    public void setValue(B value) {
        this.value = value;
    }

    public B getValue() {
        return value;
    }
    boolean active = false;
}
