/*
 * Runs in-app support payments with the Play Billing library, plus a gentle reminder, and exposes
 * the results as Compose state that the settings screen reads. connect must be called first: it
 * stores the application context and builds the single client, and the client's setup callback
 * loads prices into oneTime, monthly and premium, then restores owned purchases. launch starts a
 * purchase, and its result arrives in onPurchases, which passes each purchase to finish to consume
 * or acknowledge it and record the gift. The reminder counts app openings in the same "give"
 * preferences file, where finish's givenAt timestamp and the pending flag decide whether the
 * reminder is due.
 */
package com.draverio.smartazan

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

/**
 * Support Smartazan through Google Play Billing: one-time gifts, a monthly
 * subscription, and a Premium membership (monthly or yearly).
 *
 * All product ids below must exist in the Play Console with these exact names.
 * One-time gifts are consumed after purchase; the monthly gift and Premium are
 * subscriptions and are acknowledged.
 */
object Give {
    /**
     * This is the display order: loadProducts maps over this list, so an id that Play omits, or
     * returns without a one-time price, simply drops out.
     */
    private val ONE_TIME = listOf("give_5", "give_10", "give_20", "give_50", "give_100", "give_250")
    private const val MONTHLY = "give_monthly"

    /** Base plan ids under the "premium" subscription product in Play Console. */
    private val PREMIUM_PLANS = listOf("monthly", "yearly")
    /**
     * Matched against Purchase.products in restore and finish; a purchase containing it is only
     * acknowledged, never consumed or recorded as a gift.
     */
    const val PREMIUM = "premium"

    /** Base plan ids under the "give_monthly" subscription product in Play Console. */
    private val MONTHLY_PLANS = listOf("monthly-5", "monthly-10", "monthly-20", "monthly-50")
    val MAIN_ONE_TIME = setOf("give_5", "give_10", "give_20", "give_50")

    /** What the settings screen shows. Empty until Play answers. */
    val oneTime: MutableState<List<GiveOption>> = mutableStateOf(emptyList())
    /**
     * Filled in MONTHLY_PLANS order, one option per base plan whose offer has no offer id.
     */
    val monthly: MutableState<List<GiveOption>> = mutableStateOf(emptyList())
    /**
     * Holds up to two options, monthly then yearly, each carrying its offer token and any
     * free-trial length.
     */
    val premium: MutableState<List<GiveOption>> = mutableStateOf(emptyList())
    /** Null until Play answers; false when Play returned none of our products. */
    val available = mutableStateOf<Boolean?>(null)
    /**
     * Set true when restore sees a purchased monthly gift or when finish completes one; owning
     * Premium never sets it. A true value also pauses the reminder.
     */
    val subscribed = mutableStateOf(false)
    /**
     * True from launch until the purchase listener fires or the flow fails to start.
     */
    val busy = mutableStateOf(false)
    /**
     * Set only for purchases finished from the listener (announce true), never during restore.
     */
    val thanks = mutableStateOf(false)
    /**
     * Empty means no notice; launch clears it before each attempt.
     */
    val message = mutableStateOf("")

    /**
     * Assigned by connect and read by finish's done block, so connect must run before any purchase
     * completes.
     */
    private lateinit var app: Context
    /**
     * Null until connect; while it is null, launch and finish return without doing anything.
     */
    private var client: BillingClient? = null

    /**
     * One private file holds opens, pending, givenAt and name.
     */
    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("give", Context.MODE_PRIVATE)

    /** Connect (idempotent) and load products + current entitlements. */
    fun connect(ctx: Context) {
        app = ctx.applicationContext
        // The context is refreshed on every call, but later calls return here, so products and
        // purchases load only through the first call's setup callback.
        if (client != null) return
        val c = BillingClient.newBuilder(app)
            .setListener { result, purchases -> onPurchases(result, purchases) }
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
            )
            .enableAutoServiceReconnection()
            .build()
        // Stored before startConnection, so repeated connect calls return early even while setup
        // is still running.
        client = c
        c.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(r: BillingResult) {
                if (r.responseCode != BillingClient.BillingResponseCode.OK) {
                    // A failed setup marks giving unavailable; the client stays set, so connect
                    // will not try again.
                    available.value = false
                    return
                }
                // Both run asynchronously, so prices and entitlements may arrive in either order.
                loadProducts(c)
                restore(c)
            }

            override fun onBillingServiceDisconnected() {
                // Automatic service reconnection is enabled; nothing to do.
            }
        })
    }

    private fun loadProducts(c: BillingClient) {
        val inapp = QueryProductDetailsParams.newBuilder()
            .setProductList(
                ONE_TIME.map { id ->
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(id)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
                }
            )
            .build()
        c.queryProductDetailsAsync(inapp) { r, result ->
            if (r.responseCode == BillingClient.BillingResponseCode.OK) {
                // Indexing by id lets the mapping below keep ONE_TIME order whatever order Play
                // returns.
                val byId = result.productDetailsList.associateBy { it.productId }
                oneTime.value = ONE_TIME.mapNotNull { id ->
                    val d = byId[id] ?: return@mapNotNull null
                    // Items without one-time offer details are skipped rather than shown without a
                    // price.
                    val price = d.oneTimePurchaseOfferDetails?.formattedPrice
                        ?: return@mapNotNull null
                    GiveOption(id, price, d)
                }
            }
            // An empty answer here never overturns a decision already made.
            if (available.value == null || oneTime.value.isNotEmpty())
                // Example: the subscription query answers first and sets true; then this query
                // returns nothing, so available is non-null and oneTime is empty, and the value
                // stays true.
                available.value = oneTime.value.isNotEmpty() || monthly.value.isNotEmpty()
        }

        val subs = QueryProductDetailsParams.newBuilder()
            .setProductList(
                listOf(MONTHLY, PREMIUM).map { id ->
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(id)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
                }
            )
            .build()
        // Both subscription products come back in one answer; a non-OK answer leaves earlier lists
        // untouched but still runs the availability check at the end.
        c.queryProductDetailsAsync(subs) { r, result ->
            if (r.responseCode == BillingClient.BillingResponseCode.OK) {
                // Premium: one subscription product, two base plans (monthly, yearly).
                val prem = result.productDetailsList.firstOrNull { it.productId == PREMIUM }
                if (prem != null) {
                    val offers = prem.subscriptionOfferDetails ?: emptyList()
                    premium.value = PREMIUM_PLANS.mapNotNull { plan ->
                        val planOffers = offers.filter { it.basePlanId == plan }
                        // Prefers an offer with an offer id over the base-plan offer, whose id is
                        // null; either way the offer must belong to this plan.
                        val offer = planOffers.firstOrNull { it.offerId != null }
                            ?: planOffers.firstOrNull() ?: return@mapNotNull null
                        val phases = offer.pricingPhases.pricingPhaseList
                        // The charged price is the LAST phase (the first can be a
                        // free trial). Trial length comes from the first phase when
                        // it is free ("P7D" = 7 days).
                        val price = phases.lastOrNull()?.formattedPrice ?: return@mapNotNull null
                        val trialPhase = phases.firstOrNull()
                        // Only a first phase priced at zero counts as a trial; a paid first phase
                        // gives 0.
                        val trialDays = if (trialPhase != null && trialPhase.priceAmountMicros == 0L) {
                            trialPhase.billingPeriod?.let { iso ->
                                Regex("P(\\d+)([DWM])").find(iso)?.let {
                                    val n = it.groupValues[1].toInt()
                                    when (it.groupValues[2]) { "D" -> n; "W" -> n * 7; else -> n * 30 }
                                }
                            } ?: 0
                        } else 0
                        // The option id is the base-plan id, not the product id; the purchase
                        // itself is identified by offerToken.
                        GiveOption(plan, price, prem, offer.offerToken, trialDays)
                    }
                }
                // Monthly gift: one base-plan offer (no offer id) per amount.
                val m = result.productDetailsList.firstOrNull { it.productId == MONTHLY }
                // Only base-plan offers (null offer id) are kept, one per amount.
                val offers = (m?.subscriptionOfferDetails ?: emptyList()).filter { it.offerId == null }
                monthly.value = if (m == null) emptyList() else MONTHLY_PLANS.mapNotNull { plan ->
                    val offer = offers.firstOrNull { it.basePlanId == plan } ?: return@mapNotNull null
                    // Takes the first phase's price, unlike Premium, which takes the last.
                    val price = offer.pricingPhases.pricingPhaseList.firstOrNull()
                        ?.formattedPrice ?: return@mapNotNull null
                    GiveOption(plan, price, m, offer.offerToken)
                }
            }
            // With no subscription options, an undecided value is filled from oneTime; any
            // subscription option forces true.
            if (monthly.value.isEmpty() && premium.value.isEmpty()) {
                if (available.value == null) available.value = oneTime.value.isNotEmpty()
            } else {
                available.value = true
            }
        }
    }

    /** Re-read owned purchases: subscription state, and finish any left unacknowledged or unconsumed. */
    private fun restore(c: BillingClient) {
        // Two independent queries, one per product type, each finishing its own purchases.
        c.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
        ) { r, purchases ->
            if (r.responseCode == BillingClient.BillingResponseCode.OK) {
                // Recomputed from the current list, so a monthly gift no longer returned here
                // clears it.
                subscribed.value = purchases.any {
                    it.purchaseState == Purchase.PurchaseState.PURCHASED && MONTHLY in it.products
                }
                val active = purchases.firstOrNull {
                    it.purchaseState == Purchase.PurchaseState.PURCHASED && PREMIUM in it.products
                } ?: purchases.firstOrNull {
                    it.purchaseState == Purchase.PurchaseState.PURCHASED && MONTHLY in it.products
                }
                Paid.set(app, active != null && PREMIUM in active.products)
                // With announce false no thanks appear, and subscriptions that are already
                // acknowledged skip done entirely.
                purchases.forEach { finish(it, announce = false) }
            }
        }
        c.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
        ) { r, purchases ->
            if (r.responseCode == BillingClient.BillingResponseCode.OK)
                // One-time gifts still owned here are consumed now, which also records givenAt.
                purchases.forEach { finish(it, announce = false) }
        }
    }

    /** Start a purchase of [option]. */
    fun launch(activity: Activity, option: GiveOption) {
        // Does nothing until connect has built the client.
        val c = client ?: return
        val p = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(option.details)
        // Subscription options carry an offer token; one-time options have none.
        option.offerToken?.let { p.setOfferToken(it) }
        busy.value = true
        message.value = ""
        val r = c.launchBillingFlow(
            activity,
            BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(listOf(p.build()))
                .build()
        )
        // Only a failure to start the flow is handled here; the outcome of a flow that started
        // comes to onPurchases.
        if (r.responseCode != BillingClient.BillingResponseCode.OK) {
            busy.value = false
            message.value = "Google Play couldn't start the payment. Please try again."
        }
    }

    private fun onPurchases(r: BillingResult, purchases: List<Purchase>?) {
        // Every callback ends the busy state, cancellation included.
        busy.value = false
        when (r.responseCode) {
            BillingClient.BillingResponseCode.OK ->
                purchases?.forEach { finish(it, announce = true) }
            BillingClient.BillingResponseCode.USER_CANCELED -> {}
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                // Re-queries owned purchases so subscribed and any unfinished purchases catch up.
                client?.let { restore(it) }
                message.value = "You already have this subscription – restored."
            }
            else -> message.value = "The payment didn't go through. Please try again."
        }
    }

    private fun finish(p: Purchase, announce: Boolean) {
        val c = client ?: return
        // Pending purchases are not finished here; they are finished only when a later listener
        // call or restore sees them PURCHASED.
        if (p.purchaseState == Purchase.PurchaseState.PENDING) {
            if (announce) message.value = "Your payment is pending. We'll thank you once Google Play confirms it."
            return
        }
        if (p.purchaseState != Purchase.PurchaseState.PURCHASED) return
        // Premium is only acknowledged and unlocked; it is not recorded as a gift.
        if (PREMIUM in p.products) {
            val ack = { Paid.set(app, true) }
            // Premium purchases that are already acknowledged need no call.
            if (p.isAcknowledged) ack() else c.acknowledgePurchase(
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.purchaseToken).build()
            ) { ar -> if (ar.responseCode == BillingClient.BillingResponseCode.OK) ack() }
            return
        }
        // Every other purchase is a gift: the monthly subscription is acknowledged, and one-time
        // items are consumed so they can be bought again.
        val sub = MONTHLY in p.products
        val done = {
            // Remember WHEN, so the reminder stays quiet for a year after giving.
            prefs(app).edit()
                .putLong("givenAt", System.currentTimeMillis())
                .putBoolean("pending", false)
                .apply()
            if (sub) subscribed.value = true
            if (announce) thanks.value = true
        }
        if (sub) {
            // An already acknowledged subscription reruns done only for a listener purchase;
            // during restore it is skipped, so givenAt is not refreshed on every start.
            if (p.isAcknowledged) { if (announce) done() }
            else c.acknowledgePurchase(
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.purchaseToken).build()
            ) { ar -> if (ar.responseCode == BillingClient.BillingResponseCode.OK) done() }
        } else {
            // done runs only after Play confirms consumption, so a failed consume records nothing.
            c.consumeAsync(
                ConsumeParams.newBuilder().setPurchaseToken(p.purchaseToken).build()
            ) { cr, _ -> if (cr.responseCode == BillingClient.BillingResponseCode.OK) done() }
        }
    }

    // ── the gentle reminder ───────────────────────────────────────────────────

    /** Nag moments: openings 2, 20, 50, 75, then every 25th from 100 on. */
    fun milestone(n: Int) = n == 2 || n == 20 || n == 50 || n == 75 || (n >= 100 && n % 25 == 0)

    /**
     * Increments the open count and sets the reminder flag at milestones; the flag stays set until
     * dismiss or a completed gift clears it.
     */
    fun recordOpen(ctx: Context) {
        val p = prefs(ctx)
        // Example: a stored 124 becomes 125, a multiple of 25 at or above 100, so pending is set.
        val n = p.getInt("opens", 0) + 1
        p.edit().putInt("opens", n).apply()
        if (milestone(n)) p.edit().putBoolean("pending", true).apply()
    }

    /** When the customer last gave (absent = never). */
    fun givenAt(ctx: Context): Long = prefs(ctx).getLong("givenAt", 0L)

    /** Giving pauses the nagging for a year — an active subscription always does. */
    fun paused(ctx: Context): Boolean {
        val at = givenAt(ctx)
        // 365 days in milliseconds; at equal to 0 means never given, so only a subscription can
        // pause the reminder then.
        return subscribed.value || (at > 0 && System.currentTimeMillis() - at < 365L * 24 * 60 * 60 * 1000L)
    }

    /**
     * Both conditions are needed: a milestone must have set pending, and no pause may be active.
     */
    fun isDue(ctx: Context) = prefs(ctx).getBoolean("pending", false) && !paused(ctx)

    /**
     * Clears only the flag; the opens count keeps running toward the next milestone.
     */
    fun dismiss(ctx: Context) = prefs(ctx).edit().putBoolean("pending", false).apply()

    /** Remember the customer's name; blank names are ignored. */
    fun rememberName(ctx: Context, name: String) {
        if (name.isNotBlank()) prefs(ctx).edit().putString("name", name).apply()
    }
    /**
     * Returns an empty string when no name was stored.
     */
    fun name(ctx: Context) = prefs(ctx).getString("name", "").orEmpty()
}
