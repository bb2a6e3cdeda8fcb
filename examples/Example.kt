import com.brimelio.kmp.BrimeLio
import com.brimelio.kmp.BrimeLioConfig
import com.brimelio.kmp.BrimeLioContext
import com.brimelio.kmp.CaptureOptions

fun main(args: Array<String>) {
    BrimeLio.setup(BrimeLioConfig("example-key", args.getOrNull(0) ?: "http://127.0.0.1:8787"), BrimeLioContext())
    BrimeLio.register("app_version", "1.0.0")
    BrimeLio.capture("order_placed", mapOf("total" to 42.5), CaptureOptions(groups = mapOf("company" to "acme")))
    BrimeLio.identify("user-42", mapOf("plan" to "pro"))
    BrimeLio.screen("Checkout")
    println("new-dashboard: ${BrimeLio.getFeatureFlag("new-dashboard")}")
    println("checkout-flow: ${BrimeLio.getFeatureFlagResult("checkout-flow")}")
    BrimeLio.captureException(IllegalStateException("payment declined"))
    BrimeLio.close()
}
