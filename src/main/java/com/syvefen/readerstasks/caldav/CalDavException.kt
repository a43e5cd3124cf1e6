/*
 * Signals a CalDAV failure as an IOException tagged with a Reason, which is OTHER unless given.
 */
package com.syvefen.readerstasks.caldav

import java.io.IOException

class CalDavException(message: String, val reason: Reason = Reason.OTHER) : IOException(message) {
    enum class Reason {
        WRONG_LOGIN, NO_TASK_LIST, NO_ACCOUNT, METHOD_UNSUPPORTED, OTHER
    }
}
