/*
 * Returns null as the key for any notification item.
 */
package com.ralvitec.fleet

private object NotificationsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
