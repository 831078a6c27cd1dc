package com.obbevia.privatechat

import java.lang.reflect.Method
import org.koin.core.context.stopKoin
import org.robolectric.TestLifecycleApplication

/**
 * Robolectric builds this in place of PrivateChatApp (same package, "Test" prefix): the real start,
 * and Koin stopped after each test, so the next test's Application can start it again.
 */
class TestPrivateChatApp : PrivateChatApp(), TestLifecycleApplication {
    override fun beforeTest(method: Method) = Unit
    override fun prepareTest(test: Any) = Unit
    override fun afterTest(method: Method) {
        stopKoin()
    }
}
