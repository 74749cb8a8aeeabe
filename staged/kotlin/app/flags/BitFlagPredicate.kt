package app.flags

// True for a flag whose masked bits in the given mask equal the flag's own value.
class BitFlagPredicate(private val mask: Int) : (Enum<*>) -> Boolean {

    override fun invoke(e: Enum<*>): Boolean {
        // Enums other than Flag throw ClassCastException.
        val flag = e as Flag
        // Infix and binds tighter than ==, so masking happens first.
        return mask and flag.bits == flag.value
    }
}
