package com.draverio.smartazan

import com.android.billingclient.api.ProductDetails

/** One donatable Play Billing product offer, plus its localized price to display
 *  on the picker. `offerToken` may be null. */
class GiveOption(
    val id: String, val price: String,
    val details: ProductDetails, val offerToken: String? = null,
    val trialDays: Int = 0,
)
