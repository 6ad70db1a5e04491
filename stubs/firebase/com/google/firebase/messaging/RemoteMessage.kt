// Stand-in for Google's push message: the data the backend sent and who sent it.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>, val from: String? = null)
