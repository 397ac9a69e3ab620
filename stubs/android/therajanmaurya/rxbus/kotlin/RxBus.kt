// Local stand-in for RxBus of the therajanmaurya rxbus-kotlin library, which is not served on the
// registry: events are handed on through an RxJava2 PublishSubject.
package therajanmaurya.rxbus.kotlin

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

object RxBus {

    private val publisher = PublishSubject.create<Any>()

    fun publish(event: Any) {
        publisher.onNext(event)
    }

    fun <T> listen(eventType: Class<T>): Observable<T> = publisher.ofType(eventType)
}
