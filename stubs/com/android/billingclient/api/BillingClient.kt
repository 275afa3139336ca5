// Stands in for Play Billing's BillingClient (com.android.billingclient.api): a client of the
// PlayStore stand-in in this package, answering on the main thread as Play does.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID

class BillingResult(val responseCode: Int)

class QueryProductDetailsResult(val productDetailsList: List<ProductDetails>)

interface BillingClientStateListener {
    fun onBillingSetupFinished(r: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(result: BillingResult, details: QueryProductDetailsResult)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(result: BillingResult, purchases: List<Purchase>)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(result: BillingResult)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(result: BillingResult, purchaseToken: String)
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    object ProductType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(l: PurchasesUpdatedListener) = apply { listener = l }
        /**
         * Ignored here, so build() accepts a client without it; Play Billing's build() throws when
         * pending purchases are not enabled.
         */
        fun enablePendingPurchases(p: PendingPurchasesParams) = apply { }
        fun enableAutoServiceReconnection() = apply { }
        fun build() = BillingClient(requireNotNull(listener) { "a PurchasesUpdatedListener is required" })
    }

    private val main = Handler(Looper.getMainLooper())
    private fun ok() = BillingResult(BillingResponseCode.OK)
    private fun later(block: () -> Unit) { main.post(block) }

    /**
     * Setup always succeeds on a later main-thread turn, and no disconnect is ever reported,
     * unlike Play, whose setup can fail or whose service can drop.
     */
    fun startConnection(l: BillingClientStateListener) = later { l.onBillingSetupFinished(ok()) }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, l: ProductDetailsResponseListener) = later {
        val found = params.productList.mapNotNull { q ->
            PlayStore.catalogue.firstOrNull { it.productId == q.productId && it.productType == q.productType }
        }
        l.onProductDetailsResponse(ok(), QueryProductDetailsResult(found))
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, l: PurchasesResponseListener) = later {
        l.onQueryPurchasesResponse(ok(), PlayStore.owned.filter { PlayStore.typeOf(it) == params.productType })
    }

    /** The flow starts at once; its outcome comes to the PurchasesUpdatedListener. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val id = params.productDetailsParamsList.first().productDetails.productId
        later {
            when {
                PlayStore.owned.any { id in it.products } ->
                    listener.onPurchasesUpdated(BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED), null)
                PlayStore.pays -> {
                    val p = Purchase(listOf(id), UUID.randomUUID().toString())
                    PlayStore.owned += p
                    listener.onPurchasesUpdated(ok(), listOf(p))
                }
                else -> listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
            }
        }
        return ok()
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, l: AcknowledgePurchaseResponseListener) = later {
        val i = PlayStore.owned.indexOfFirst { it.purchaseToken == params.purchaseToken }
        if (i >= 0) PlayStore.owned[i] = PlayStore.owned[i].run { Purchase(products, purchaseToken, purchaseState, true) }
        l.onAcknowledgePurchaseResponse(BillingResult(if (i >= 0) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED))
    }

    fun consumeAsync(params: ConsumeParams, l: ConsumeResponseListener) = later {
        val gone = PlayStore.owned.removeAll { it.purchaseToken == params.purchaseToken }
        l.onConsumeResponse(BillingResult(if (gone) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken)
    }

    companion object {
        /**
         * The context is unused here, unlike Play Billing, which binds its service through it.
         */
        fun newBuilder(ctx: Context) = Builder()
    }
}
