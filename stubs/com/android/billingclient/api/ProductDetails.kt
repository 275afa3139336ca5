// Stands in for Play Billing's ProductDetails (com.android.billingclient.api) with its one-time
// offer, subscription offers and pricing phases.
package com.android.billingclient.api

class ProductDetails(
    val productId: String,
    val productType: String,
    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails?,
    val subscriptionOfferDetails: List<SubscriptionOfferDetails>?,
) {
    class OneTimePurchaseOfferDetails(val formattedPrice: String)

    class SubscriptionOfferDetails(
        val basePlanId: String, val offerId: String?, val offerToken: String, val pricingPhases: PricingPhases,
    )

    class PricingPhases(val pricingPhaseList: List<PricingPhase>)

    /** billingPeriod is an ISO 8601 period such as "P1M" or "P7D". */
    class PricingPhase(val formattedPrice: String, val priceAmountMicros: Long, val billingPeriod: String)
}
