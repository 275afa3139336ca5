/*
 * Adapts a Card into a no-argument callback that opens card.page.
 */
package com.draverio.smartazan

private class CardOpenAction(
    private val open: (Int) -> Unit,
    private val card: Card,
) : () -> Unit {
    override fun invoke() {
        open(card.page)
    }
}
