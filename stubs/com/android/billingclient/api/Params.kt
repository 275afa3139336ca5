// Stands in for Play Billing's request parameter classes (com.android.billingclient.api):
// QueryProductDetailsParams, QueryPurchasesParams, BillingFlowParams, AcknowledgePurchaseParams,
// ConsumeParams and PendingPurchasesParams, each with the builder the callers use.
package com.android.billingclient.api

/** Pending purchases are always let through here, so the setting carries nothing. */
class PendingPurchasesParams private constructor() {
    class Builder internal constructor() {
        fun enableOneTimeProducts() = apply { }
        fun build() = PendingPurchasesParams()
    }
    companion object { fun newBuilder() = Builder() }
}

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Product private constructor(val productId: String, val productType: String) {
        class Builder internal constructor() {
            private var id = ""
            private var type = ""
            fun setProductId(id: String) = apply { this.id = id }
            fun setProductType(type: String) = apply { this.type = type }
            /**
             * A missing id or type builds as an empty string here, unlike Play Billing, which
             * throws.
             */
            fun build() = Product(id, type)
        }
        companion object { fun newBuilder() = Builder() }
    }

    class Builder internal constructor() {
        private var list = emptyList<Product>()
        fun setProductList(list: List<Product>) = apply { this.list = list }
        fun build() = QueryProductDetailsParams(list)
    }
    companion object { fun newBuilder() = Builder() }
}

class QueryPurchasesParams private constructor(val productType: String) {
    class Builder internal constructor() {
        private var type = ""
        fun setProductType(type: String) = apply { this.type = type }
        fun build() = QueryPurchasesParams(type)
    }
    companion object { fun newBuilder() = Builder() }
}

class BillingFlowParams private constructor(val productDetailsParamsList: List<ProductDetailsParams>) {
    class ProductDetailsParams private constructor(val productDetails: ProductDetails, val offerToken: String?) {
        class Builder internal constructor() {
            private var details: ProductDetails? = null
            private var token: String? = null
            fun setProductDetails(d: ProductDetails) = apply { details = d }
            fun setOfferToken(t: String) = apply { token = t }
            /**
             * No offer token is needed here, even for a subscription, unlike Play Billing, which
             * throws.
             */
            fun build() = ProductDetailsParams(requireNotNull(details) { "product details are required" }, token)
        }
        companion object { fun newBuilder() = Builder() }
    }

    class Builder internal constructor() {
        private var list = emptyList<ProductDetailsParams>()
        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { this.list = list }
        /**
         * An empty list builds here, unlike Play Billing, which throws.
         */
        fun build() = BillingFlowParams(list)
    }
    companion object { fun newBuilder() = Builder() }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var token = ""
        fun setPurchaseToken(t: String) = apply { token = t }
        /**
         * An unset token builds as an empty string here, unlike Play Billing, which throws.
         */
        fun build() = AcknowledgePurchaseParams(token)
    }
    companion object { fun newBuilder() = Builder() }
}

class ConsumeParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var token = ""
        fun setPurchaseToken(t: String) = apply { token = t }
        /**
         * An unset token builds as an empty string here, unlike Play Billing, which throws.
         */
        fun build() = ConsumeParams(token)
    }
    companion object { fun newBuilder() = Builder() }
}
