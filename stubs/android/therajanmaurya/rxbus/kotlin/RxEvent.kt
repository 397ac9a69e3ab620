// Local stand-in for RxEvent of the therajanmaurya rxbus-kotlin library, which is not served on the
// registry: it holds the event classes this app publishes.
package therajanmaurya.rxbus.kotlin

class RxEvent {
    data class EventMainActivity(val code: Int, val key: String)
}
