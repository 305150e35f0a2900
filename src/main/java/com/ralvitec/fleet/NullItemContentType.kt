/*
 * A content-type function that returns null for every item.
 */
package com.ralvitec.fleet

private object NullItemContentType : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}
