/*
 * Runs each public BrimeLio call once, in order, against the host given as the first argument or a
 * local address when none is given. Setup comes first and close comes last.
 */
import com.brimelio.kmp.BrimeLio
import com.brimelio.kmp.BrimeLioConfig
import com.brimelio.kmp.BrimeLioContext
import com.brimelio.kmp.CaptureOptions

fun main(args: Array<String>) {
    BrimeLio.setup(BrimeLioConfig("example-key", args.getOrNull(0) ?: "http://127.0.0.1:8787"), BrimeLioContext())
    BrimeLio.register("app_version", "1.0.0")
    BrimeLio.capture("order_placed", mapOf("total" to 42.5), CaptureOptions(mapOf("company" to "acme")))
    BrimeLio.identify("user-42", mapOf("plan" to "pro"))
    BrimeLio.screen("Checkout")
    for (key in listOf("new-dashboard", "checkout-flow")) println("$key: ${BrimeLio.getFeatureFlagResult(key)}")
    BrimeLio.captureException(IllegalStateException("payment declined"))
    BrimeLio.close()
}
