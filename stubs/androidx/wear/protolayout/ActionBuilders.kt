/*
 * Stands in for ProtoLayout's ActionBuilders (androidx.wear.protolayout): a click action that
 * launches an activity named by package and class.
 */
package androidx.wear.protolayout

object ActionBuilders {
    interface Action

    class LaunchAction private constructor(val androidActivity: AndroidActivity?) : Action {
        class Builder {
            private var androidActivity: AndroidActivity? = null
            fun setAndroidActivity(androidActivity: AndroidActivity) = apply { this.androidActivity = androidActivity }
            fun build() = LaunchAction(androidActivity)
        }
    }

    /**
     * Holds only package and class; the library's builder also takes launch extras, absent here.
     */
    class AndroidActivity private constructor(val packageName: String, val className: String) {
        class Builder {
            private var packageName = ""
            private var className = ""
            fun setPackageName(packageName: String) = apply { this.packageName = packageName }
            fun setClassName(className: String) = apply { this.className = className }
            fun build() = AndroidActivity(packageName, className)
        }
    }
}
