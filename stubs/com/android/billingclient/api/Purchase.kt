// Stands in for Play Billing's Purchase (com.android.billingclient.api).
package com.android.billingclient.api

class Purchase(
    val products: List<String>,
    val purchaseToken: String,
    val purchaseState: Int = PurchaseState.PURCHASED,
    val isAcknowledged: Boolean = false,
) {
    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }
}
