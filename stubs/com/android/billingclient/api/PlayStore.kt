// Stands in for the Play Store's side of Play Billing: the products listed for this app (the ids
// the app asks for, priced in US dollars) and the purchases the signed-in account owns.
// The account owns nothing and every purchase flow is cancelled, so the app stays unpaid.
// `owned` and `pays` are a seam for tests under src/test only; nothing else may touch them.
package com.android.billingclient.api

import java.text.NumberFormat
import java.util.Locale

object PlayStore {
    private const val M = 1_000_000L

    private fun usd(micros: Long) = NumberFormat.getCurrencyInstance(Locale.US).format(micros / M.toDouble())

    private fun phase(micros: Long, period: String) = ProductDetails.PricingPhase(usd(micros), micros, period)

    private fun offer(product: String, plan: String, offerId: String?, vararg phases: ProductDetails.PricingPhase) =
        ProductDetails.SubscriptionOfferDetails(plan, offerId, "$product/$plan/${offerId.orEmpty()}",
            ProductDetails.PricingPhases(phases.toList()))

    val catalogue: List<ProductDetails> =
        listOf(5L, 10L, 20L, 50L, 100L, 250L).map {
            ProductDetails("give_$it", BillingClient.ProductType.INAPP,
                ProductDetails.OneTimePurchaseOfferDetails(usd(it * M)), null)
        } + ProductDetails("give_monthly", BillingClient.ProductType.SUBS, null,
            listOf(5L, 10L, 20L, 50L).map { offer("give_monthly", "monthly-$it", null, phase(it * M, "P1M")) }
        ) + ProductDetails("premium", BillingClient.ProductType.SUBS, null, listOf(
            offer("premium", "monthly", null, phase(2_990_000L, "P1M")),
            offer("premium", "yearly", null, phase(24_990_000L, "P1Y")),
            offer("premium", "yearly", "trial", phase(0L, "P7D"), phase(24_990_000L, "P1Y")),
        ))

    /** Test seam: what queryPurchasesAsync returns; consume removes, acknowledge marks acknowledged. */
    val owned: MutableList<Purchase> = mutableListOf()

    /** Test seam: when true, launchBillingFlow completes paid and adds the purchase to [owned]. */
    @Volatile var pays = false

    internal fun typeOf(p: Purchase) = catalogue.firstOrNull { it.productId in p.products }?.productType
}
